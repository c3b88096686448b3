/*
 * Serves a schedule index and one Radio schedule through FeedStandIn, then walks the Schedules tab
 * to the Radio schedule and on to one programme's details. The schedule holds two days, with
 * Morning Psalms on both, so the list must show programmes and episodes from each day. The details
 * for Psalm 1 must show that programme's title, its episode and both of its summaries.
 */
package com.jalrafen.audiobible.activity;

import static org.junit.Assert.assertTrue;

import com.jalrafen.audiobible.TestApp;
import com.jalrafen.standin.FeedStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

/**
 * The Schedules tab lists the broadcaster's schedules; one lists its programmes by day, and a
 * programme opens its details with its other airings.
 */
@RunWith(RobolectricTestRunner.class)
public class SchedulesTest {
    @Test
    public void scheduleAndProgrammeDetails() throws Exception {
        // Each put answers a URL with a content type and a body. The index's category link must
        // match the second URL for the Radio schedule to load.
        new FeedStandIn()
                .put("https://broadcaster.example/live/externalapps/schedule.xml", "application/xml",
                        "<categories><category><title>Radio</title><link>https://broadcaster.example/live/externalapps/radio.xml</link></category></categories>")
                .put("https://broadcaster.example/live/externalapps/radio.xml", "application/xml", "<schedule><day date=\"2024-06-03\">"
                        + "<program><title>Morning Psalms</title><summary>Psalms read at dawn</summary><episode>Psalm 1</episode>"
                        + "<episodeSummary>The two ways</episodeSummary><start>06:00</start><end>06:30</end></program>"
                        + "<program><title>Evening Gospel</title><summary>A Gospel reading to end the day</summary><episode>John 1</episode>"
                        + "<episodeSummary>In the beginning was the Word</episodeSummary><start>21:00</start><end>21:45</end></program>"
                        + "</day><day date=\"2024-06-04\"><program><title>Morning Psalms</title><episode>Psalm 2</episode><start>06:00</start><end>06:30</end></program>"
                        + "</day></schedule>");
        MainActivity main = TestApp.startMain();

        FeedScreens.click(TestApp.layout(main), "Schedules");
        // The feeds are fetched in the background, so the test polls until the category title
        // shows before clicking it.
        FeedScreens.until("the schedules", () -> TestApp.visibleTexts(TestApp.layout(main)).contains("Radio"));
        FeedScreens.click(TestApp.layout(main), "Radio");
        ScheduleActivity schedule = FeedScreens.opened(main, ScheduleActivity.class);
        FeedScreens.until("the programmes", () -> TestApp.visibleTexts(TestApp.layout(schedule)).contains("Evening Gospel"));
        assertTrue(TestApp.visibleTexts(TestApp.layout(schedule)).containsAll(Arrays.asList("Morning Psalms", "Psalm 1", "John 1", "Psalm 2")));

        // Psalm 1 is the episode of the first day's Morning Psalms; clicking it opens that
        // airing's details rather than the second day's.
        FeedScreens.click(TestApp.layout(schedule), "Psalm 1");
        ScheduleItemDetailsActivity details = FeedScreens.opened(schedule, ScheduleItemDetailsActivity.class);
        List<String> shown = TestApp.visibleTexts(TestApp.layout(details));
        System.out.println("Programme details show: " + shown);
        // Both the episode summary and the programme summary must appear alongside the titles.
        assertTrue(shown.containsAll(Arrays.asList("Morning Psalms", "Psalm 1", "The two ways", "Psalms read at dawn")));
    }
}
