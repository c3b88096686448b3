// Stand-in for the YouTube Android Player API, which no registry serves. The standalone player is
// the YouTube app itself, a host that this machine does not have: the video intent is made only when
// an app answers YouTube's player action, else null, as the real API does without the service.
package com.google.android.youtube.player;

import android.app.Activity;
import android.content.Intent;

public final class YouTubeStandalonePlayer {
    private static final String ACTION = "com.google.android.youtube.api.StandalonePlayerActivity.START";
    private static final String RESULT = "initialization_result";

    private YouTubeStandalonePlayer() {
    }

    public static Intent createVideoIntent(Activity activity, String developerKey, String videoId,
                                           int timeMillis, boolean autoplay, boolean lightboxMode) {
        Intent intent = new Intent(ACTION)
                .putExtra("developer_key", developerKey)
                .putExtra("video_id", videoId)
                .putExtra("start_time_millis", timeMillis)
                .putExtra("autoplay", autoplay)
                .putExtra("lightbox_mode", lightboxMode);
        return intent.resolveActivity(activity.getPackageManager()) != null ? intent : null;
    }

    public static YouTubeInitializationResult getReturnedInitializationResult(Intent data) {
        String name = data != null ? data.getStringExtra(RESULT) : null;
        return name != null ? YouTubeInitializationResult.valueOf(name) : YouTubeInitializationResult.SERVICE_MISSING;
    }
}
