/*
 * Runs against the stub server and prints what each reached screen shows instead of asserting on
 * it. The splash screen is launched and given time to finish. Its next intent, if any, is launched
 * as the device catalog once the catalog grid has items. show prints the screen class, the web
 * view address, the message of any showing alert and, for the catalog, the device names.
 */
package ru.lg.seller;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.GridView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import stub.StubServer;

/** Starts the app as the host would: the launcher activity, then each screen it opens. Run with mvn -B test -Dtest=Start. */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        StubServer.start();
        try {
            Intent intent = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("ru.lg.seller");
            Activity splash = launch(intent);
            // The result of each wait is ignored, so a timeout still prints the screen as it
            // stands.
            Support.waitFor(() -> splash.isFinishing());
            show(splash);
            Intent next = shadowOf(splash).getNextStartedActivity();
            if (next != null) {
                DeviceActivity catalog = (DeviceActivity) launch(next);
                Support.waitFor(() -> catalog.grid.getAdapter() != null && catalog.grid.getAdapter().getCount() > 0);
                show(catalog);
            }
        } finally {
            StubServer.stop();
        }
    }

    private static Activity launch(Intent intent) throws ClassNotFoundException {
        // Resolves the activity class from the intent's component name, so any started screen can
        // be built with that same intent.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static void show(Activity activity) {
        System.out.println("Screen: " + activity.getClass().getName());
        WebView web = (WebView) activity.findViewById(R.id.webView1);
        if (web != null)
            System.out.println("  web view: " + shadowOf(web).getLastLoadedUrl());
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog instanceof AlertDialog && dialog.isShowing())
            System.out.println("  dialog: " + shadowOf((AlertDialog) dialog).getMessage());
        GridView grid = (GridView) activity.findViewById(R.id.setka);
        // The instanceof check comes first, so screens without the setka grid never dereference a
        // null grid.
        if (activity instanceof DeviceActivity && grid.getAdapter() != null) {
            StringBuilder names = new StringBuilder();
            for (ru.lg.seller.models.DeviceModel device : ((DeviceActivity) activity).dm)
                names.append(' ').append(device.getName());
            System.out.println("  grid: " + grid.getAdapter().getCount() + " devices:" + names);
        }
    }
}
