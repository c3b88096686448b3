/*
 * Shows one page of a guide, built entirely from the fragment's arguments. The page is either raw
 * HTML in a web view, or titles and text above one of three things: a video, an image, or a
 * tappable image that runs an action. For a video, onViewCreated only records the settings.
 * onResume then builds or resumes an ExoPlayer through startPlayback, onPause pauses it and
 * onDestroyView releases it. The player's callbacks keep the play/pause button current and seek to
 * the requested start offset once the media is ready. Image drawables and raw video files are
 * found by field name through reflection on the generated R classes.
 */
package com.jalrafen.audiobible.fragment;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;

import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.activity.LoginActivity;
import com.jalrafen.audiobible.activity.MediaPlayerActivity;
import com.jalrafen.audiobible.data.billing.BillingManager;
import com.jalrafen.audiobible.login.LoginManager;
import com.jalrafen.audiobible.widget.FSImageView;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.dash.DashMediaSource;
import com.google.android.exoplayer2.source.dash.DefaultDashChunkSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.source.smoothstreaming.DefaultSsChunkSource;
import com.google.android.exoplayer2.source.smoothstreaming.SsMediaSource;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSource;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.upstream.RawResourceDataSource;
import com.google.android.exoplayer2.util.Util;
import com.google.android.exoplayer2.video.VideoSize;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.lang.reflect.Field;

public class GuidePageFragment extends Fragment implements Player.Listener {

    /**
     * Argument keys read in onViewCreated; VIDEO_START_POISTION holds seconds, since it is
     * multiplied by 1000 before seeking.
     */
    public static final String TITLE = "title";
    public static final String TEXT = "text";
    public static final String LARGE_TOP_TEXT = "large_top_text";
    public static final String SMALL_TOP_TEXT = "small_top_text";
    public static final String IMAGE_NAME = "imageName";
    public static final String VIDEO_NAME = "videoName";
    public static final String ACTION = "action";
    public static final String LINK = "link";
    public static final String SKU = "sku";
    public static final String REQUIRE_LOGIN = "require_login";
    public static final String AUTO_PLAY = "auto_play_media";
    public static final String VIDEO_START_POISTION = "video_start_poistion";
    public static final String HTML ="html";

    private final Logger _logger = LoggerFactory.getLogger(GuidePageFragment.class);

    /**
     * Created lazily by the first startPlayback and set back to null in onDestroyView, so it is
     * non-null only while a view with a video exists.
     */
    private ExoPlayer _player;
    private String _videoName;
    /**
     * Set only when VIDEO_NAME is non-empty; onResume uses it to decide whether to touch the
     * player at all.
     */
    private boolean _hasVideo;
    private SurfaceView _surfaceView;
    private AspectRatioFrameLayout _surfaceFrame;
    private ImageButton _playButton;
    private boolean _requireLogin;
    private String _action;
    private String _link;
    private String _sku;
    private boolean _autoPlay;
    private int _videoStartPosition;
    private String _title;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.guide_page, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // With no arguments nothing is configured, _hasVideo stays false and no player is ever
        // built.
        Bundle args = getArguments();
        if (args != null) {
            FrameLayout topLayout = view.findViewById(R.id.guide_top_view);
            LinearLayout bottomLayout = view.findViewById(R.id.guide_bottom_view);
            TextView titleTextView = view.findViewById(R.id.guide_page_title_text_view);
            TextView descriptionTextView = view.findViewById(R.id.guide_page_description_text_view);
            FSImageView imageView = view.findViewById(R.id.guide_page_image_view);
            WebView webView = view.findViewById(R.id.guide_webview);
            _surfaceFrame = view.findViewById(R.id.guide_page_video_surface_frame);
            _surfaceView = view.findViewById(R.id.guide_page_video_surface);
            _playButton = view.findViewById(R.id.guide_page_video_play_button);
            String html = args.getString(HTML);
            // HTML replaces the whole native layout, so the video, image and action fields keep
            // their defaults and none of them run.
            if(html != null && !html.isEmpty()) {
                topLayout.setVisibility(View.GONE);
                bottomLayout.setVisibility(View.GONE);
                webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);

            } else {
                webView.setVisibility(View.GONE);
                _title = args.getString(TITLE);
                if (titleTextView != null) {
                    titleTextView.setText(_title);
                    titleTextView.setContentDescription(_title);
                }
                String text = args.getString(TEXT);
                if (descriptionTextView != null) {
                    descriptionTextView.setText(text);
                    descriptionTextView.setContentDescription(text);
                }

                String topText = args.getString(LARGE_TOP_TEXT);
                if (topText != null && !topText.isEmpty()) {
                    TextView textView = view.findViewById(R.id.guide_page_text_view_top_text);
                    if (textView != null) {
                        textView.setText(topText);
                        textView.setContentDescription(topText);
                    }
                }

                String smallTopText = args.getString(SMALL_TOP_TEXT);
                if (smallTopText != null && !smallTopText.isEmpty()) {
                    TextView textView = view.findViewById(R.id.guide_page_text_view_bottom_text);
                    if (textView != null) {
                        textView.setText(smallTopText);
                        textView.setContentDescription(smallTopText);
                    }
                }

                // Only when both top texts are null or empty is their container hidden; INVISIBLE
                // keeps its space in the layout, unlike GONE.
                if ((smallTopText == null || smallTopText.isEmpty()) && (topText == null || topText.isEmpty())) {
                    // Hide the top layout, because there is no text there
                    ConstraintLayout topText1 = view.findViewById(R.id.guide_page_text_view);
                    topText1.setVisibility(View.INVISIBLE);
                }

                _videoName = args.getString(VIDEO_NAME);
                // TextUtils.isEmpty treats null and "" alike, so either one selects the image
                // branch.
                if (!TextUtils.isEmpty(_videoName)) {
                    // There is a video
                    imageView.setVisibility(View.GONE);
                    // Auto-play defaults to true and the start offset to 0 seconds when the keys
                    // are absent.
                    _autoPlay = args.getBoolean(AUTO_PLAY, true);
                    _videoStartPosition = args.getInt(VIDEO_START_POISTION, 0);
                    _hasVideo = true;
                    _playButton.setOnClickListener(v -> onPlayButtonPressed());
                } else {
                    // Hide the video controls
                    _surfaceFrame.setVisibility(View.GONE);
                    _playButton.setVisibility(View.GONE);

                    String imageName = args.getString(IMAGE_NAME);
                    if (!TextUtils.isEmpty(imageName)) {
                        // There is an image
                        if (imageName.toLowerCase().startsWith("http")) {
                            imageView.setImageURL(imageName);
                        } else {
                            imageView.setImageBitmap(getBitmap(imageName));
                        }
                        // The image reuses the page text as its accessibility description.
                        imageView.setContentDescription(text);
                    }
                    _action = args.getString(ACTION);
                    // The link, sku and login flag are read only when an action is set; otherwise
                    // they stay null/false and the image has no click listener.
                    if (_action != null && !_action.isEmpty()) {
                        // Set the click listener for the image
                        _link = args.getString(LINK);
                        _sku = args.getString(SKU);
                        _requireLogin = args.getBoolean(REQUIRE_LOGIN);
                        imageView.setOnClickListener(v -> {
                            // Login is checked on each tap rather than when the page is built, so
                            // it reflects the state at the moment of the tap.
                            if (_requireLogin && !LoginManager.manager().isLoggedIn()) {
                                showLoginActivity();
                            } else {
                                performAction();
                            }
                        });
                    }
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Every resume reapplies _autoPlay. For example, with auto-play on, a video paused by the
        // user starts playing again after the app returns to the foreground.
        if(_hasVideo) {
            startPlayback(_autoPlay);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pauses without releasing, so the position and loaded media survive until the view is
        // destroyed.
        if(_player != null) {
            _player.setPlayWhenReady(false);
        }
    }

    @Override
    public void onDestroyView() {
        // The listener is detached before release, and the field is cleared so the next
        // startPlayback builds a fresh player for the new view.
        if (_player != null) {
            _player.removeListener(this);
            _player.release();
            _player = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {

    }

    @Override
    public void onPlaybackStateChanged(int playbackState) {
        String stateString;
        switch (playbackState) {
            case ExoPlayer.STATE_IDLE:
                stateString = "idle";
                break;
            case ExoPlayer.STATE_BUFFERING:
                stateString = "buffering";
                break;
            // After each READY the start offset is enforced. With _videoStartPosition = 30, a
            // position of 0 ms seeks to 30000 ms. The seek rebuffers and reaches READY again at
            // 30000, where the test is false, so the seek does not repeat. Seeking back below the
            // offset is pushed forward again on the next READY.
            case ExoPlayer.STATE_READY:
                updatePlayButtonImage();
                stateString = "ready";
                if(_player.getCurrentPosition() < _videoStartPosition * 1000L) {
                    _player.seekTo(_videoStartPosition * 1000L);
                }
                break;
            case ExoPlayer.STATE_ENDED:
                updatePlayButtonImage();
                stateString = "ended";
                break;
            default:
                stateString = "unknown";
                break;
        }
        _logger.info("Player onStateChanged: " + stateString);
    }

    @Override
    public void onVideoSizeChanged(@NonNull VideoSize videoSize) {
        // Display ratio is width × pixel aspect ÷ height; 1920×1080 with square pixels gives
        // 1920/1080 ≈ 1.78. A zero height falls back to 1 to avoid dividing by zero.
        float videoAspectRatio = videoSize.height == 0 ? 1 : (videoSize.width * videoSize.pixelWidthHeightRatio) / videoSize.height;
        _surfaceFrame.setAspectRatio(videoAspectRatio);
    }

    private void onPlayButtonPressed() {
        // Acts as a toggle: with no player, or a paused one, this passes true; while playing it
        // passes false. The button image is refreshed afterwards, when a player is guaranteed to
        // exist.
        startPlayback(_player == null || !_player.getPlayWhenReady());
        updatePlayButtonImage();
    }

    /**
     * Dereferences _player, so it must only run after startPlayback or from a player callback.
     */
    private void updatePlayButtonImage() {
        if (_player.getPlayWhenReady()) {
            _playButton.setImageResource(R.drawable.ic_media_pause_states);
        } else {
            _playButton.setImageResource(R.drawable.ic_media_play_states);
        }
    }

    /**
     * An existing player only has its play-when-ready flag changed. Otherwise a player is built,
     * given a media source, started loading and made to auto-play or wait. In both cases the
     * surface is re-bound afterwards.
     */
    private void startPlayback(boolean autoplay) {
        if (_player != null) {
            _player.setPlayWhenReady(autoplay);
        } else {
            DefaultTrackSelector trackSelector = new DefaultTrackSelector(requireContext(), new AdaptiveTrackSelection.Factory());
            DefaultRenderersFactory renderersFactory = new DefaultRenderersFactory(requireActivity());
            _player = new ExoPlayer.Builder(requireContext(), renderersFactory)
                    .setTrackSelector(trackSelector)
                    .build();
            MediaSource encodedMediaSource;
            // Names starting with "http" (case-sensitive here) are streamed through
            // buildMediaSource; anything else is treated as an R.raw field name.
            if (_videoName.startsWith("http")) {
                encodedMediaSource = buildMediaSource(Uri.parse(_videoName));
            } else {
                // DefaultDataSource reads the rawresource URI built below; the HTTP factory only
                // serves network URIs.
                DefaultDataSource.Factory encodedDataSourceFactory = new DefaultDataSource.Factory(requireActivity(), new DefaultHttpDataSource.Factory().setUserAgent(Util.getUserAgent(requireActivity(), "")));
                // getRawResourceID yields -1 when the name is not an R.raw field, and that id is
                // still turned into a URI here.
                MediaItem mediaItem = new MediaItem.Builder().setUri(RawResourceDataSource.buildRawResourceUri(getRawResourceID(_videoName))).build();
                ProgressiveMediaSource progressiveMediaSource = new ProgressiveMediaSource.Factory(encodedDataSourceFactory).createMediaSource(mediaItem);
                encodedMediaSource = progressiveMediaSource;
            }
            // The listener is registered before prepare so the first state changes, including the
            // READY that applies the start offset, reach onPlaybackStateChanged.
            _player.addListener(this);
            _player.setPlayWhenReady(autoplay);
            _player.setMediaSource(encodedMediaSource);
            _player.prepare();
        }
        updatePlayerSurface();
    }

    /**
     * Infers the stream type from the last path segment's extension. If that gives TYPE_OTHER but
     * the full URI contains "m3u" in any case, it is treated as HLS. For example,
     * ".../playlist?f=m3u8" has segment "playlist" (OTHER) but contains "m3u", so it becomes HLS.
     */
    private int inferContentType(Uri uri) {
        int type = Util.inferContentType(uri.getLastPathSegment());
        if(type == C.TYPE_OTHER && uri.toString().toLowerCase().contains("m3u")) {
            type = C.TYPE_HLS;
        }
        return type;
    }

    @NonNull
    private MediaSource buildMediaSource(Uri uri) {
        MediaSource mediaSource;
        // SmoothStreaming and DASH use a metered factory for media chunks and an unmetered one for
        // the manifest. HLS and progressive sources use only a metered factory. Any other inferred
        // type throws, and inferContentType runs a second time just to build the message.
        switch(inferContentType(uri)) {
            case C.TYPE_SS:
                DefaultSsChunkSource.Factory ssChunkSourceFactory = new DefaultSsChunkSource.Factory(buildDataSourceFactory(true));
                mediaSource = new SsMediaSource.Factory(ssChunkSourceFactory, buildDataSourceFactory(false)).createMediaSource(new MediaItem.Builder().setUri(uri).build());
                break;
            case C.TYPE_DASH:
                DefaultDashChunkSource.Factory dashChunkSourceFactory = new DefaultDashChunkSource.Factory(buildDataSourceFactory(true));
                mediaSource = new DashMediaSource.Factory(dashChunkSourceFactory, buildDataSourceFactory(false)).createMediaSource(new MediaItem.Builder().setUri(uri).build());
                break;
            case C.TYPE_HLS:
                mediaSource = new HlsMediaSource.Factory(buildDataSourceFactory(true)).createMediaSource(new MediaItem.Builder().setUri(uri).build());
                break;
            case C.TYPE_OTHER:
                ProgressiveMediaSource encodedMediaSource = new ProgressiveMediaSource.Factory(buildDataSourceFactory(true), new DefaultExtractorsFactory()).createMediaSource(new MediaItem.Builder().setUri(uri).build());

                mediaSource = encodedMediaSource;
                break;
            default:
                throw new IllegalStateException("Unsupported type: " + inferContentType(uri));
        }
        return mediaSource;
    }

    private DataSource.Factory buildDataSourceFactory(boolean useBandwidthMeter) {
        // Each call with metering builds its own bandwidth meter, while false passes a null
        // transfer listener. Every factory uses 8-second connect and read timeouts and follows
        // redirects between http and https.
        DefaultBandwidthMeter BANDWIDTH_METER = useBandwidthMeter ? new DefaultBandwidthMeter.Builder(requireContext()).build() : null;
        return new DefaultDataSource.Factory(requireContext(), new DefaultHttpDataSource.Factory().setUserAgent(Util.getUserAgent(requireContext(), "AudioBible"))
                                                                                                  .setConnectTimeoutMs(8000)
                                                                                                  .setReadTimeoutMs(8000)
                                                                                                  .setAllowCrossProtocolRedirects(true)
                                                                                                  .setTransferListener(BANDWIDTH_METER));

    }

    /**
     * Binds video output to the layout's SurfaceView; if either the player or the view is missing,
     * nothing happens.
     */
    private void updatePlayerSurface() {
        if (_player != null) {
            if (_surfaceView != null) {
                // Set new surface from view layout
                _player.setVideoSurfaceView(_surfaceView);
            }
        }
    }

    /**
     * Show the LoginActivity
     */
    private void showLoginActivity() {
        // Show the login activity
        getActivity().finish();
        // The hosting activity is finished before LoginActivity starts, so leaving the login
        // screen does not return to this guide.
        startActivity(new Intent(getActivity(), LoginActivity.class));
    }

    /**
     * Performs the specific action
     **/
    private void performAction() {
        // _action is non-empty here because the listener is only set in that case; values other
        // than the four listed do nothing.
        switch (_action) {
            case "login":
                showLoginActivity();
                break;
            case "externalbuy":
                doExternalBuy();
                break;
            case "internalbuy":
                doInternalBuy();
                break;
            case "video":
                playVideo();
                break;
        }
    }

    private void playVideo() {
        // Play the video
        Intent intent = new Intent(getActivity(), MediaPlayerActivity.class);
        // The action's link is the video source handed to MediaPlayerActivity, with the page title
        // as its media title.
        intent.putExtra("videoURL", _link);
        intent.putExtra("mediaTitle", _title);
        startActivity(intent);
    }

    /**
     * Perform the buy action inside the app
     **/
    private void doInternalBuy() {
        // Nothing happens when no sku is set or the product is already owned; otherwise the
        // purchase flow is started from the hosting activity.
        if (_sku != null && !_sku.isEmpty()) {
            BillingManager billingManager = BillingManager.manager();
            if (!billingManager.isOwned(_sku)) {
                billingManager.requestPurchase(_sku, getActivity());
            }
        }
    }

    /**
     * Perform the buy action outside the app
     **/
    private void doExternalBuy() {
        // Only https links are opened, after login details are added as URL parameters. The result
        // replaces _link, so each later tap passes the already-extended link through
        // addLoginDetailsToUrlParams again.
        if (_link != null && !_link.isEmpty() && _link.startsWith("https://")) {
            _link = LoginManager.manager().addLoginDetailsToUrlParams(_link);
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(_link)));
        }
    }

    /**
     * Get a bitmap from the drawable resource
     *
     * @param resourceId name of the field in R.drawable
     * @return The bitmap from the resource, or null if it can't be found.
     */
    public Bitmap getBitmap(String resourceId) {
        Bitmap bitmap = null;
        try {
            // Reads the static int field named resourceId from R.drawable. Any lookup or decode
            // exception is logged, and null is returned.
            Field field = R.drawable.class.getDeclaredField(resourceId);
            int drawableId = field.getInt(null);

            BitmapFactory.Options options = new BitmapFactory.Options();
            // BitmapFactory also returns null when the drawable is not a decodable bitmap image.
            bitmap = BitmapFactory.decodeResource(getResources(), drawableId, options);
        } catch (Exception e) {
            _logger.error("Failed to get drawable resource id for " + resourceId + ".", e);
        }

        return bitmap;
    }

    /**
     * Get the resource id from the resource name, or -1 if it can't be found
     */
    public int getRawResourceID(String fileName){
        int fileID = -1;
        try {
            // Same reflection lookup on R.raw; a missing field leaves the -1 default.
            Field field = R.raw.class.getDeclaredField(fileName);
            fileID = field.getInt(null);

        } catch (Exception e) {
            _logger.error("Failed to get raw resource id for " + fileName + ".", e);
        }
        return fileID;
    }
}
