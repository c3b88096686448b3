/*
 * Names the feed and category kinds, groups them with boolean checks, and maps each category kind
 * to the kind of item it lists.
 */
package com.jalrafen.audiobible.data.parser;

public enum FeedType {
    MEDIA_AUDIO,
    MEDIA_AUDIO_CATEGORY,
    MEDIA_VIDEO,
    MEDIA_VIDEO_CATEGORY,
    MEDIA_STREAM,
    MEDIA_STREAM_CATEGORY,
    NEWS,
    NEWS_CATEGORY,
    SCHEDULE,
    SCHEDULE_CATEGORY,
    DAILY_READINGS,
    SUB_CATEGORIES,
    STORE,
    UNKNOWN;

    /**
     * SUB_CATEGORIES counts as a category, while STORE, DAILY_READINGS and UNKNOWN do not.
     */
    public boolean isCategoryType() {
        return (this == MEDIA_AUDIO_CATEGORY || this == MEDIA_VIDEO_CATEGORY ||
                this == MEDIA_STREAM_CATEGORY || this == NEWS_CATEGORY || this == SCHEDULE_CATEGORY ||
                this == SUB_CATEGORIES);
    }

    public boolean isMediaType() {
        return (this == MEDIA_AUDIO || this == MEDIA_VIDEO || this == MEDIA_STREAM);
    }

    public boolean isNewsType() {
        return this == NEWS;
    }

    public boolean isScheduleType() {
        return this == SCHEDULE;
    }

    public boolean isDailyReadingsType() {
        return this == DAILY_READINGS;
    }

    /**
     * Each *_CATEGORY value maps to its item kind: for example, NEWS_CATEGORY gives NEWS. Every
     * other value, including SUB_CATEGORIES, maps to itself.
     */
    public FeedType getCategoryItemType() {
        switch (this) {
            case MEDIA_AUDIO_CATEGORY:
                return MEDIA_AUDIO;
            case MEDIA_VIDEO_CATEGORY:
                return MEDIA_VIDEO;
            case MEDIA_STREAM_CATEGORY:
                return MEDIA_STREAM;
            case NEWS_CATEGORY:
                return NEWS;
            case SCHEDULE_CATEGORY:
                return SCHEDULE;
            default:
                return this;
        }
    }
}
