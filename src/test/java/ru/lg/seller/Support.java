package ru.lg.seller;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Looper;

import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** What the tests share: the waiting loop and a few looks at the app's state. */
final class Support {

    private Support() {}

    /** Runs the main looper in small steps, with short sleeps for background work, until the condition holds (8 s at most). */
    static boolean waitFor(BooleanSupplier condition) {
        // 8 s bounds every wait. Work that takes longer gives false, not an exception.
        long end = System.currentTimeMillis() + 8000;
        while (System.currentTimeMillis() < end) {
            // Advancing the paused main looper by 100 ms runs posted and delayed tasks. The sleep
            // gives background threads time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (condition.getAsBoolean())
                return true;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        // A last check, so a condition met during the final sleep still counts.
        return condition.getAsBoolean();
    }

    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences(Constants.SHARED_PREFERENCES, Context.MODE_PRIVATE);
    }

    static File lg(String path) {
        // Paths are relative to LG on external storage, and lg("") is that folder itself.
        return new File(Environment.getExternalStorageDirectory(), "LG/" + path);
    }

    /** Waits for the activity to start another one, and returns that intent (null if none). */
    static Intent nextStarted(Activity activity) {
        // getNextStartedActivity removes the intent it returns, so the one found inside the loop
        // is kept here rather than asked for again.
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return next[0];
    }

    /** Waits for an alert dialog to show, and returns its message (null if none). */
    static String dialogMessage() {
        waitFor(() -> isQuestion(ShadowDialog.getLatestDialog()));
        Dialog dialog = ShadowDialog.getLatestDialog();
        return isQuestion(dialog) ? shadowOf((AlertDialog) dialog).getMessage().toString() : null;
    }

    private static boolean isQuestion(Dialog dialog) {
        // ProgressDialog is an AlertDialog too, so it is excluded. A dismissed dialog does not
        // count.
        return dialog instanceof AlertDialog && !(dialog instanceof ProgressDialog) && dialog.isShowing();
    }
}
