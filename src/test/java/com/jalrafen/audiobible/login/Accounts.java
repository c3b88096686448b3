package com.jalrafen.audiobible.login;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalrafen.audiobible.manager.ManagerHelper;

import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** Steps the account tests share: an account signed in through the app's own calls, waiting on the server. */
public final class Accounts {
    private Accounts() {
    }

    /** Creates the account on the sign-in server and signs it in, as LoginActivity's calls do. */
    public static void signIn(String email, String password, String firstName, String lastName) throws Exception {
        signIn(email, password, firstName, lastName, null);
    }

    /** The same, with the account made in the organisation orgID. */
    public static void signIn(String email, String password, String firstName, String lastName, String orgID) throws Exception {
        create(email, password, firstName, lastName, orgID);
        logIn(email, password);
    }

    /** Creates the account (in the organisation orgID, or none) on the sign-in server, without signing in. */
    public static void create(String email, String password, String firstName, String lastName, String orgID) throws Exception {
        CompletableFuture<Object> created = new CompletableFuture<>();
        // The user name is the first name lower-cased, e.g. "Demas" gives "demas".
        LoginManager.manager().createAccount(email, password, firstName.toLowerCase(), firstName, lastName, null, orgID, callback(created));
        // Waits up to 30 seconds; a server error arrives as an ExecutionException around the
        // AssertionError, a timeout as TimeoutException.
        created.get(30, TimeUnit.SECONDS);
    }

    /** Signs an existing account in, as LoginActivity's call does. */
    public static void logIn(String email, String password) throws Exception {
        CompletableFuture<Object> signedIn = new CompletableFuture<>();
        LoginManager.manager().login(email, password, callback(signedIn));
        signedIn.get(30, TimeUnit.SECONDS);
        // Runs what the login posted to the main thread before the caller looks at the UI.
        ShadowLooper.idleMainLooper();
    }

    /**
     * Adapts the app's callback to a future; the type parameter lets one helper serve calls of any
     * result type.
     */
    private static <T> ManagerHelper.CallbackWithResult<T> callback(CompletableFuture<Object> done) {
        return new ManagerHelper.CallbackWithResult<T>() {
            @Override
            public void onSuccess(T result) {
                done.complete(result);
            }

            @Override
            public void onError(int code, String error) {
                // Keeps the server's code and text so a failed call shows them in the test
                // failure.
                done.completeExceptionally(new AssertionError(code + " " + error));
            }
        };
    }

    /** Runs the main looper while the server calls go on, until the condition holds. */
    public static void until(String what, BooleanSupplier done) throws InterruptedException {
        // 400 rounds of 50 ms sleeps give about 20 seconds, plus the time spent idling and
        // checking.
        for (int i = 0; i < 400; i++) {
            ShadowLooper.idleMainLooper();
            if (done.getAsBoolean()) {
                return;
            }
            // The sleep lets server calls on other threads move on between idles.
            Thread.sleep(50);
        }
        throw new AssertionError("not reached: " + what);
    }

    /** Waits for a dialog showing the message. */
    static AlertDialog message(String text) throws InterruptedException {
        until("a dialog \"" + text + "\" (last: " + lastMessage() + ")", () -> text.equals(lastMessage()));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static String lastMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Null when there is no dialog or it is hidden, so a closed dialog never matches.
        return dialog != null && dialog.isShowing() ? String.valueOf(shadowOf(dialog).getMessage()) : null;
    }

    /** Clicks what shows the text, as a finger would: the nearest view that takes clicks. */
    public static void click(View screen, String text) {
        View view = withText(screen, text);
        if (view == null) {
            throw new AssertionError("nothing shows \"" + text + "\" in " + com.jalrafen.audiobible.TestApp.visibleTexts(screen));
        }
        // Climbs to the first ancestor with a click listener, e.g. a label inside a clickable row;
        // with none, the topmost view reached is clicked.
        while (!view.hasOnClickListeners() && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        view.performClick();
    }

    /** The shown view whose text is the given one, e.g. a button. */
    static View withText(View view, String text) {
        // Hidden subtrees are skipped, so texts in GONE or INVISIBLE views are never found.
        if (!view.isShown()) {
            return null;
        }
        // The whole text must match; a label holding more than the text does not.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = withText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
