package com.jalrafen.audiobible.cast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.Presentation;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.display.DisplayManager;
import android.os.Bundle;
import android.os.IBinder;
import android.view.Display;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.mediarouter.media.MediaRouteDescriptor;
import androidx.mediarouter.media.MediaRouteProvider;
import androidx.mediarouter.media.MediaRouteProviderDescriptor;
import androidx.mediarouter.media.MediaRouter;

import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.CastMediaControlIntent;
import com.google.android.gms.cast.CastRemoteDisplayClient;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.TestApp;
import com.jalrafen.audiobible.activity.FeedScreens;
import com.jalrafen.audiobible.activity.MainActivity;
import com.jalrafen.audiobible.activity.MediaCastControllerActivity;
import com.jalrafen.audiobible.activity.MediaPlayerActivity;
import com.jalrafen.audiobible.app.MediaPlayerService;
import com.jalrafen.audiobible.manager.Managers;
import com.jalrafen.standin.FeedStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.annotation.ClassName;

import java.util.ArrayList;
import java.util.List;

/**
 * From the media player a user picks a cast device; the item plays on the cast display under the cast
 * controller, and leaving the device hands playback back to the phone's player. The Cast device and Play
 * services are hosts: a route provider publishes the device, and the shadows below stand in for Play services.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {CastTest.PlayServices.class, CastTest.RemoteDisplayHost.class},
        instrumentedPackages = {"com.google.android.gms.common.GoogleApiAvailability", "com.google.android.gms.cast.CastRemoteDisplayClient"})
public class CastTest {
    // The order matters: the services are bound and the route is published before any screen
    // starts, and every Robolectric screen is driven through its own lifecycle.
    @Test
    public void aPickedCastDeviceShowsTheMediaAndLeavingItReturnsToThePhone() throws Exception {
        String sermon = "https://feeds.example/media/sermon.mp3";
        // The bytes are not real audio; the test only checks that the phone's player asks for this
        // URL.
        FeedStandIn feeds = new FeedStandIn().put(sermon, "audio/mpeg", "not really sound");
        FeedScreens.homeMenu("Sermon on the Mount", "audio", sermon);
        MainActivity main = FeedScreens.startWithMenu("Sermon on the Mount");
        Application app = RuntimeEnvironment.getApplication();
        // As on a device, unbinding a service does not call the connection's onServiceDisconnected.
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
        // Both services are registered before any screen binds, so the player and the cast
        // controller connect to these instances.
        bind(MediaPlayerService.class);
        bind(PresentationService.class);
        MediaRouter router = MediaRouter.getInstance(app);
        // Adding the provider publishes the "Living room" route; route() idles the main looper
        // before the route list is read.
        router.addProvider(new CastDeviceProvider(app, castDevice("Living room")));

        // The Home menu's audio button opens the media player, which plays the sermon on the phone.
        FeedScreens.click(TestApp.layout(main), "Sermon on the Mount");
        // The player is built from the intent MainActivity started, so it gets the same extras the
        // app passed.
        ActivityController<MediaPlayerActivity> player = Robolectric.buildActivity(MediaPlayerActivity.class,
                shadowOf(main).getNextStartedActivity()).setup();
        FeedScreens.until("the phone's player asks for the file", () -> feeds.requested().contains("feeds.example/media/sermon.mp3"));

        // The user picks the cast device in the route chooser.
        route(router, "Living room").select();
        // Selecting the cast route makes the player start the cast controller and finish itself.
        Intent controller = TestApp.waitForStart(player.get());
        assertEquals(MediaCastControllerActivity.class.getName(), controller.getComponent().getClassName());
        assertTrue(player.get().isFinishing());
        // The finished player is taken through pause, stop and destroy, as the system would do,
        // before the controller is set up.
        player.pause().stop().destroy();
        ActivityController<MediaCastControllerActivity> cast = Robolectric.buildActivity(MediaCastControllerActivity.class, controller).setup();
        // Queued main-looper work must run before the casting state and the presentations are
        // checked.
        ShadowLooper.idleMainLooper();
        assertTrue(Managers.get(CastManager.class).isCasting());

        List<String> onTheCastDisplay = onTheCastDisplay();
        assertTrue(onTheCastDisplay.toString(), onTheCastDisplay.containsAll(List.of("TextPresentation", "MediaPresentation", "Sermon on the Mount")));

        // Back on the Bible tab, the cast display's text shows the selected verse under its title, then the next one.
        main.findViewById(R.id.main_tab_bible).performClick();
        View bible = main.getBibleTabFragment().requireView();
        TextView title = bible.findViewById(R.id.player_position_text_view);
        // The title comes from the Bible tab, and the cast page must show it in bold together with
        // the verse text.
        assertTrue(castText(), castText().contains("<b>" + title.getText() + "</b>") && castText().contains("In the beginning God created"));
        bible.findViewById(R.id.player_fast_forward_button).performClick();
        // Idling lets the WebView receive the next verse's page.
        ShadowLooper.idleMainLooper();
        assertTrue(castText(), castText().contains("<b>" + title.getText() + "</b>") && castText().contains("And the earth was without form"));

        // Leaving the cast device hands the item back to the phone's player.
        router.getDefaultRoute().select();
        Intent back = TestApp.waitForStart(cast.get());
        assertEquals(MediaPlayerActivity.class.getName(), back.getComponent().getClassName());
        assertTrue(cast.get().isFinishing());
        cast.pause().stop().destroy();
        assertFalse(Managers.get(CastManager.class).isCasting());
        // An empty list means no presentation is still showing on the cast display.
        assertEquals(new ArrayList<>(), onTheCastDisplay());
        MediaPlayerActivity phone = Robolectric.buildActivity(MediaPlayerActivity.class, back).setup().get();
        assertTrue(TestApp.visibleTexts(TestApp.layout(phone)).contains("Sermon on the Mount"));
        // The service and its ExoPlayer come up asynchronously, so each link is null-checked while
        // polling.
        FeedScreens.until("the phone's player plays the sermon", () -> phone.getService() != null
                && phone.getService().getExoPlayerInstance() != null && phone.getService().getExoPlayerInstance().getCurrentMediaItem() != null
                && sermon.equals(phone.getService().getExoPlayerInstance().getCurrentMediaItem().localConfiguration.uri.toString()));
    }

    /** The presentations showing on the cast display, each named and followed by the texts it shows. */
    private static List<String> onTheCastDisplay() {
        List<String> shown = new ArrayList<>();
        for (Dialog presentation : ShadowDialog.getShownDialogs()) {
            // A listed dialog may have been dismissed since, so only dialogs still showing are
            // counted.
            if (presentation instanceof Presentation && presentation.isShowing()) {
                shown.add(presentation.getClass().getSimpleName());
                shown.addAll(TestApp.visibleTexts(presentation.getWindow().getDecorView()));
            }
        }
        return shown;
    }

    /** The page the cast display's TextPresentation shows last. */
    private static String castText() {
        // An empty string is returned when no TextPresentation shows, so the contains checks fail
        // and print it.
        for (Dialog presentation : ShadowDialog.getShownDialogs()) {
            if (presentation instanceof TextPresentation && presentation.isShowing()) {
                return shadowOf(TestApp.find(presentation.getWindow().getDecorView(), WebView.class)).getLastLoadDataWithBaseURL().data;
            }
        }
        return "";
    }

    private static MediaRouter.RouteInfo route(MediaRouter router, String name) {
        // Routes from an added provider register on the main looper, so it is idled first.
        ShadowLooper.idleMainLooper();
        for (MediaRouter.RouteInfo route : router.getRoutes()) {
            if (name.equals(route.getName())) {
                return route;
            }
        }
        throw new AssertionError("no route " + name);
    }

    /** Robolectric, the host, binds no service by itself: hand over the service's binder. */
    private static void bind(Class<? extends Service> type) {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, type);
        // The service is created here, and its onBind binder is registered for the intent, so
        // bindService connects to this instance.
        IBinder binder = Robolectric.buildService(type, intent).create().get().onBind(intent);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, type), binder);
    }

    /** A Cast device as Play services describes it; its constructor is the library's own. */
    private static CastDevice castDevice(String name) {
        // The constructor is not public, so reflection calls it. The argument types and order must
        // match it exactly, or callConstructor fails. The device id becomes the route id, and the
        // name becomes the route's name.
        return ReflectionHelpers.callConstructor(CastDevice.class,
                ClassParameter.from(String.class, "device-1"), ClassParameter.from(String.class, ""),
                ClassParameter.from(String.class, name), ClassParameter.from(String.class, "Chromecast"),
                ClassParameter.from(String.class, "1"), ClassParameter.from(int.class, 8009),
                ClassParameter.from(List.class, new ArrayList<>()), ClassParameter.from(int.class, CastDevice.CAPABILITY_VIDEO_OUT),
                ClassParameter.from(int.class, -1), ClassParameter.from(String.class, null),
                ClassParameter.from(String.class, null), ClassParameter.from(int.class, -1),
                ClassParameter.from(String.class, null), ClassParameter.from(byte[].class, null),
                ClassParameter.from(String.class, null), ClassParameter.from(boolean.class, false),
                ClassParameter.from(ReflectionHelpers.loadClass(CastDevice.class.getClassLoader(), "com.google.android.gms.cast.internal.zzz"), null));
    }

    /** The Cast device on the network, as the Cast route provider of Play services would publish it. */
    private static class CastDeviceProvider extends MediaRouteProvider {
        CastDeviceProvider(Context context, CastDevice device) {
            super(context);
            Bundle extras = new Bundle();
            // The device goes into the route extras, so CastDevice.getFromBundle can read it back
            // from the selected route.
            device.putInBundle(extras);
            IntentFilter cast = new IntentFilter();
            // The app's route selector matches routes by this control category; a route without it
            // is not offered.
            cast.addCategory(CastMediaControlIntent.categoryForCast("CC1AD845"));
            MediaRouteDescriptor route = new MediaRouteDescriptor.Builder(device.getDeviceId(), device.getFriendlyName())
                    .addControlFilter(cast)
                    .setPlaybackType(MediaRouter.RouteInfo.PLAYBACK_TYPE_REMOTE)
                    .setExtras(extras)
                    .build();
            // MediaRouter picks up the descriptor on the main looper.
            setDescriptor(new MediaRouteProviderDescriptor.Builder().addRoute(route).build());
        }
    }

    /** Play services, a host: present. */
    @Implements(value = GoogleApiAvailability.class, isInAndroidSdk = false)
    public static class PlayServices {
        @Implementation
        public int isGooglePlayServicesAvailable(Context context) {
            // The check always passes, so the app takes its Cast path.
            return ConnectionResult.SUCCESS;
        }
    }

    /** The Cast device's remote display, a host: Play services hands the library a display for it. */
    @Implements(value = CastRemoteDisplayClient.class, isInAndroidSdk = false)
    public static class RemoteDisplayHost {
        /**
         * The task is already complete, so the library gets the display without waiting.
         */
        @Implementation
        public Task<Display> zze(CastDevice device, String appId, int configPreset, PendingIntent pendingIntent,
                @ClassName("com.google.android.gms.cast.zzal") Object callbacks) {
            // A private virtual display, as the library makes for the Cast device's screen.
            DisplayManager displays = (DisplayManager) RuntimeEnvironment.getApplication().getSystemService(Context.DISPLAY_SERVICE);
            // This is a 1280×720 virtual display at 320 dpi with no surface, named after the
            // device.
            return Tasks.forResult(displays.createVirtualDisplay(device.getFriendlyName(), 1280, 720, 320, null, 0).getDisplay());
        }
    }
}
