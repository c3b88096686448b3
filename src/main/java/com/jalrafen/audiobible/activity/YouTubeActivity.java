/*
 * Opens a YouTube video in the standalone YouTube player and finishes once the player returns. The
 * video id comes from an intent extra, or is pulled from a URL extra with a regular expression.
 * The start time comes from a user setting, or from an extra when that setting is zero. If the
 * player cannot be created, a service-missing dialog is shown; if an exception is thrown, the URL
 * is handed to the system browser instead.
 */
package com.jalrafen.audiobible.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.data.settings.UserSettings;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubeStandalonePlayer;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class YouTubeActivity extends Activity
{
    public static final String URL = "url";
    public static final String VIDEO_END = "video_end";
    public static final String VIDEO_ID = "video_id";
    public static final String VIDEO_START = "video_start";
    public static final String VIDEO_START_TIME_KEY = "video_end";

    private static final int REQ_START_STANDALONE_PLAYER = 1;
    private static final int REQ_RESOLVE_SERVICE_MISSING = 2;


    /**
     * Null-safe, case-insensitive substring test, so any URL containing youtube anywhere counts.
     */
    public static boolean isYouTubeVideo(String url)
    {
        return url != null && url.toLowerCase().contains("youtube");
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.youtube_player);

        Intent intent = getIntent();
        String videoId = intent.getStringExtra(VIDEO_ID);
        // The extra holds the name of a setting, not a time; the stored value is used first, and
        // the VIDEO_START extra is used only when that value is 0.
        long videoStartTime = UserSettings.getLong(intent.getStringExtra(VIDEO_START_TIME_KEY), 0);
        if (videoStartTime == 0)
        {
            videoStartTime = intent.getLongExtra(VIDEO_START, 0);
        }

        if (videoId == null || videoId.isEmpty())
        {
            String url = intent.getStringExtra(URL);
            // The lookbehind needs one of the known URL prefixes, and the match takes characters
            // up to #, &, ? or a newline. For example, a URL ending watch?v=abc123&t=10 gives
            // abc123.
            String pattern = "(?<=watch\\?v=|/videos/|embed/|youtu.be/|/v/|/e/|watch\\?v%3D|watch\\?feature=player_embedded&v=|%2Fvideos%2F|embed%\u200c\u200B2F|youtu.be%2F|%2Fv%2F)[^#&?\\n]*";

            Pattern compiledPattern = Pattern.compile(pattern);
            Matcher matcher = compiledPattern.matcher(url);
            if (matcher.find())
            {
                videoId = matcher.group();
            }
        }

        // The URL fallback may also find nothing, so there is no video to play.
        if (videoId == null || videoId.isEmpty())
        {
            finish();
            return;
        }

        try
        {
            // The start time is a long but is cast to int for the player call.
            Intent playerIntent = YouTubeStandalonePlayer.createVideoIntent(this, "YOUR_YOUTUBE_API_KEY", videoId, (int) videoStartTime, true, false);
            if (playerIntent != null)
            {
                startActivityForResult(playerIntent, REQ_START_STANDALONE_PLAYER);
            }
            else
            {
                YouTubeInitializationResult result = YouTubeInitializationResult.SERVICE_MISSING;
                result.getErrorDialog(this, REQ_RESOLVE_SERVICE_MISSING).show();
            }
        }
        catch (Exception e)
        {
            // Any failure in creating or starting the player falls back to opening the URL extra
            // with ACTION_VIEW.
            String url = intent.getStringExtra(URL);
            Intent webIntent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(webIntent);
            finish();
            return;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a failed player launch is examined; a user-recoverable reason shows its dialog and
        // returns, so the activity stays open behind it.
        if (requestCode == REQ_START_STANDALONE_PLAYER && resultCode != RESULT_OK)
        {
            try
            {
                YouTubeInitializationResult errorReason =
                        YouTubeStandalonePlayer.getReturnedInitializationResult(data);
                if (errorReason.isUserRecoverableError())
                {
                    errorReason.getErrorDialog(this, 0).show();
                    return;
                }
            }
            catch (Exception e) {}
        }
        // This activity only launches the player, so it closes once a result comes back, unless a
        // recovery dialog is being shown.
        if (!isFinishing())
        {
            finish();
        }
    }
}
