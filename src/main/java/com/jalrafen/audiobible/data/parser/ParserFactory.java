package com.jalrafen.audiobible.data.parser;

import com.jalrafen.audiobible.data.parser.item.MediaItem;

/**
 * Picks the parser for a feed type. Media feeds get the MediaFeedParser with the type's media
 * type as default; category types use the CategoryFeedParser; schedules the ScheduleFeedParser.
 * Types with no parser in the app (STORE, UNKNOWN) give null.
 */
public final class ParserFactory {

    private ParserFactory() {
    }

    public static Parser create(FeedType feedType) {
        // A null feedType makes the switch throw a NullPointerException.
        switch (feedType) {
            case MEDIA_AUDIO: {
                MediaFeedParser parser = new MediaFeedParser();
                parser.setDefaultType(MediaItem.MediaType.AUDIO);
                return parser;
            }
            case MEDIA_VIDEO: {
                MediaFeedParser parser = new MediaFeedParser();
                parser.setDefaultType(MediaItem.MediaType.VIDEO);
                return parser;
            }
            case MEDIA_STREAM:
                // Streams may be audio or video; the feed itself says which.
                return new MediaFeedParser();
            case NEWS:
                return new NewsFeedParser();
            case SCHEDULE:
                return new ScheduleFeedParser();
            case DAILY_READINGS:
                return new DailyReadingsFeedParser();
            case MEDIA_AUDIO_CATEGORY:
            case MEDIA_VIDEO_CATEGORY:
            case MEDIA_STREAM_CATEGORY:
            case NEWS_CATEGORY:
            case SCHEDULE_CATEGORY:
            case SUB_CATEGORIES:
                return new CategoryFeedParser();
            // Callers must handle null here: STORE, UNKNOWN and any FeedType constant without a
            // case above.
            default:
                return null;
        }
    }
}
