/*
 * Robolectric tests of the device catalog and test screens against the stub server: listing, the
 * Wifi and size questions before a download, marking and opening downloaded archives, refreshing
 * the news and contacts archives, and the login and rule checks for tests. Several tests loop over
 * DeviceActivity and TestActivity because both share the grid, the refresh button and the download
 * flow. A downloaded archive is recorded as a boolean preference keyed by its URL.
 */
package ru.lg.seller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Button;
import android.widget.GridView;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import ru.lg.seller.models.DeviceModel;

import stub.StubServer;

@RunWith(RobolectricTestRunner.class)
public class CatalogTest {
    /**
     * Archive URLs from the stub catalog; each also serves as the preference key that marks that
     * archive downloaded.
     */
    static final String ALPHA = "http://catalog.example/phones/alpha.zip";
    static final String BETA = "http://catalog.example/phones/beta.zip";

    @Before
    public void startServer() {
        StubServer.start();
        // Creates the root download directory that each test writes into.
        Support.lg("").mkdirs();
    }

    @After
    public void stopServer() {
        StubServer.stop();
    }

    @Test
    public void aDeviceIsDownloadedAfterBothQuestionsAndThenOpensItsGuide() {
        DeviceActivity catalog = Robolectric.buildActivity(DeviceActivity.class).setup().get();
        // Waits for the asynchronous catalog fetch to fill the grid; the stub lists three devices,
        // with Gamma third.
        assertTrue(Support.waitFor(() -> catalog.grid.getAdapter() != null));
        assertEquals(3, catalog.grid.getAdapter().getCount());
        assertEquals("Gamma", catalog.dm.get(2).getName());

        tap(catalog.grid, 0);
        // Without Wifi the first tap asks about Wifi, and the second question shows the size, 2 MB
        // for this archive. Only a yes to both starts the download.
        assertTrue(Support.dialogMessage().contains("Wifi"));
        answerYes();
        assertEquals("Вы действительно хотите загрузить 2 мб?", Support.dialogMessage());
        answerYes();
        assertTrue(Support.waitFor(() -> Support.prefs().getBoolean(ALPHA, false)));
        assertTrue(Support.lg("Alpha/phone.htm").exists());
        assertTrue(Support.lg("Start/test.htm").exists());

        // A new screen sees the archive marked downloaded, so the same tap opens the guide at once
        // with name Alpha, type 0 and test id 101.
        DeviceActivity cached = Robolectric.buildActivity(DeviceActivity.class).setup().get();
        tap(cached.grid, 0);
        Intent guide = shadowOf(cached).getNextStartedActivity();
        assertEquals(InfoActivity.class.getName(), guide.getComponent().getClassName());
        assertEquals("Alpha", guide.getStringExtra("name"));
        assertEquals(0, guide.getIntExtra("tp", -1));
        assertEquals("101", guide.getStringExtra("id"));
    }

    @Test
    public void theRefreshButtonFetchesTheNewArchivesAndClearsTheUpdateMark() throws Exception {
        // Both screens offer the same refresh, so each runs the same scenario with a freshly set
        // update mark.
        for (Class<? extends Activity> screen : new Class[]{DeviceActivity.class, TestActivity.class}) {
            Support.prefs().edit().putBoolean("update", true)
                    .putString("newsar", "http://catalog.example/phones/news-2.zip")
                    .putString("contsar", "http://catalog.example/phones/contacts-2.zip").commit();
            // Deleting the unpacked news page proves that the refresh really unpacks the archive
            // again.
            Support.lg("news/news.htm").delete();
            Activity activity = Robolectric.buildActivity(screen).setup().get();
            List<DeviceModel> shown = activity instanceof DeviceActivity ? ((DeviceActivity) activity).dm : ((TestActivity) activity).dm;
            assertTrue(Support.waitFor(() -> shown.size() == 3));
            DeviceModel first = shown.get(0);
            Button refresh = (Button) activity.findViewById(R.id.button_login);
            assertTrue(refresh.isEnabled());

            refresh.performClick();
            // Sleeping before the main looper runs lets background work finish; the first item
            // must still be the same object, so the list is swapped only on the main thread.
            Thread.sleep(1000);
            assertSame("the grid's list changes on the main thread only", first, shown.get(0));
            // After the refresh the update flag clears, both pages are unpacked, newscache holds
            // the news-2 URL, the catalog cache is fetched again and the button is disabled.
            assertTrue(Support.waitFor(() -> !Support.prefs().getBoolean("update", true)));
            assertTrue(Support.lg("news/news.htm").exists());
            assertTrue(Support.lg("contacts/contacts.htm").exists());
            assertEquals("http://catalog.example/phones/news-2.zip", Support.prefs().getString("newscache", ""));
            assertTrue(Support.prefs().getString("devicecachedata", "").contains("beta.zip"));
            assertFalse(refresh.isEnabled());
        }
    }

    @Test
    public void aRefreshWithoutConnectionKeepsTheUpdateOffered() {
        // With the server down, the refresh's progress dialog closes, but the update flag stays
        // true and the button stays enabled for a retry.
        StubServer.stop();
        for (Class<? extends Activity> screen : new Class[]{DeviceActivity.class, TestActivity.class}) {
            Support.prefs().edit().putBoolean("update", true)
                    .putString("newsar", "http://catalog.example/phones/news-2.zip")
                    .putString("contsar", "http://catalog.example/phones/contacts-2.zip").commit();
            Activity activity = Robolectric.buildActivity(screen).setup().get();
            Button refresh = (Button) activity.findViewById(R.id.button_login);
            refresh.performClick();
            Dialog progress = ShadowDialog.getLatestDialog();
            assertTrue(Support.waitFor(() -> !progress.isShowing()));
            assertTrue(Support.prefs().getBoolean("update", false));
            assertTrue(refresh.isEnabled());
        }
    }

    @Test
    public void anArchiveThatCannotBeUnpackedIsNotMarkedAsDownloaded() {
        loginAs("seller", "secret", 1);
        // A directory in place of the guide file makes unpacking fail; the screen then reports the
        // no-connection message and leaves the archive unmarked.
        Support.lg("Alpha/phone.htm").mkdirs();
        for (Class<? extends Activity> screen : new Class[]{DeviceActivity.class, TestActivity.class}) {
            GridView grid = (GridView) Robolectric.buildActivity(screen).setup().get().findViewById(R.id.setka);
            assertTrue(Support.waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 3));
            tap(grid, 0);
            answerYes();
            answerYes();
            assertEquals("Нет соединения с интернетом", Support.dialogMessage());
            assertFalse(Support.prefs().getBoolean(ALPHA, false));
        }
    }

    @Test
    public void aSmallArchiveAsksForItsSizeWithOrWithoutWifi() {
        // Seeds a one-device catalog cache whose archive is 409600 bytes, which the size question
        // shows as 0.5 MB.
        Support.prefs().edit().putBoolean("devicecache", true).putString("devicecachedata", "{\"mobiles\":[{\"name\":\"Mini\","
                + "\"picture\":\"http://catalog.example/phones/img/alpha.png\",\"picture_bw\":\"http://catalog.example/phones/img/alpha_bw.png\","
                + "\"archive\":\"" + ALPHA + "\",\"archive_size\":\"409600\",\"test_id\":\"101\"}]}").commit();
        tap(Robolectric.buildActivity(DeviceActivity.class).setup().get().grid, 0);
        answerYes();
        // The text without Wifi has two spaces before the size and the text on Wifi has one; both
        // are pinned exactly as shown.
        assertEquals("Вы действительно хотите загрузить  0.5 мб?", Support.dialogMessage());

        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With Wifi connected, the Wifi question is skipped and the first tap asks about the size.
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        tap(Robolectric.buildActivity(DeviceActivity.class).setup().get().grid, 0);
        assertEquals("Вы действительно хотите загрузить 0.5 мб?", Support.dialogMessage());
    }

    @Test
    public void aLoggedInSellerSeesThePassedTestAndOpensADownloadedTest() {
        loginAs("seller", "secret", 1);
        Support.prefs().edit().putBoolean(BETA, true).commit();
        TestActivity tests = Robolectric.buildActivity(TestActivity.class).setup().get();
        assertTrue(Support.waitFor(() -> tests.grid.getAdapter() != null));
        // For a logged-in seller the second test shows as passed: tp 1, with its own passed-state
        // picture.
        assertEquals(0, tests.dm.get(0).getTp());
        assertEquals(1, tests.dm.get(1).getTp());
        assertEquals("http://catalog.example/phones/img/beta_tp.png", tests.dm.get(1).getPictureTp());

        tap(tests.grid, 1);
        Intent test = shadowOf(tests).getNextStartedActivity();
        assertEquals(PortHtmlInfoActivity.class.getName(), test.getComponent().getClassName());
        assertEquals("file:///" + Support.lg("Beta").getPath() + "/test.htm", test.getStringExtra("name"));
    }

    @Test
    public void eachTestDownloadAsksForItsOwnSize() {
        loginAs("seller", "secret", 1);
        TestActivity tests = Robolectric.buildActivity(TestActivity.class).setup().get();
        assertTrue(Support.waitFor(() -> tests.grid.getAdapter() != null && tests.dm.size() == 3));
        tap(tests.grid, 0);
        answerYes();
        // Each archive states its own size: 2 MB for the first and 1 MB for the second.
        assertEquals("Вы действительно хотите загрузить 2 мб?", Support.dialogMessage());
        answerYes();
        assertTrue(Support.waitFor(() -> Support.prefs().getBoolean(ALPHA, false)));
        assertTrue(Support.lg("Alpha/test.htm").exists());

        tap(tests.grid, 1);
        answerYes();
        assertEquals("Вы действительно хотите загрузить 1 мб?", Support.dialogMessage());
    }

    @Test
    public void theCachedTestListIsReplacedOnTheMainThreadAndKeptWhenTheFetchFails() throws Exception {
        loginAs("seller", "secret", 1);
        // The stub's export file seeds both caches, so the screen starts with the full list before
        // any fetch.
        String catalog = new String(Files.readAllBytes(Paths.get("stubs/server/www/phones/export.js")), StandardCharsets.UTF_8);
        Support.prefs().edit().putBoolean("testcache", true).putString("testcachedata", catalog).putString("appcache", catalog).commit();
        // Only create() runs here. The first item must survive a second of background work
        // unchanged, and the passed state arrives later on the main thread.
        TestActivity tests = Robolectric.buildActivity(TestActivity.class).create().get();
        DeviceModel first = tests.dm.get(0);
        Thread.sleep(1000);
        assertSame("the grid's list changes on the main thread only", first, tests.dm.get(0));
        assertTrue(Support.waitFor(() -> tests.dm.get(1).getTp() == 1));

        // With the server down, a new screen keeps the three cached tests once the failed fetch is
        // over and the main looper is drained.
        StubServer.stop();
        TestActivity offline = Robolectric.buildActivity(TestActivity.class).setup().get();
        Thread.sleep(1000);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(3, offline.dm.size());
    }

    @Test
    public void testsNeedALoginAndAnAcceptedRule() {
        TestActivity tests = Robolectric.buildActivity(TestActivity.class).setup().get();
        assertTrue(Support.waitFor(() -> tests.grid.getAdapter() != null && tests.dm.size() == 3));
        tap(tests.grid, 0);
        // A guest is asked for a login and password before a test opens.
        assertTrue(Support.dialogMessage().startsWith("Введите логин и пароль"));

        // accept_rule 0 sends a signed-in user to the acceptance screen and finishes the test
        // screen.
        loginAs("newcomer", "welcome", 0);
        TestActivity refused = Robolectric.buildActivity(TestActivity.class).setup().get();
        assertEquals(PersonalAcceptActivity.class.getName(),
                shadowOf(refused).getNextStartedActivity().getComponent().getClassName());
        assertTrue(refused.isFinishing());
    }

    /**
     * Writes a signed-in session straight into preferences, with a token made from the login, so
     * tests skip the network login.
     */
    static void loginAs(String login, String password, int acceptRule) {
        Support.prefs().edit().putBoolean("state", true).putString("login", login).putString("pass", password)
                .putInt("accept_rule", acceptRule).putString("access_token", "token-of-" + login).commit();
    }

    private static void tap(GridView grid, int position) {
        // Passes no view and uses the position as the row id.
        grid.performItemClick(null, position, position);
    }

    /**
     * Idling the main looper after the click runs whatever the click posted, so the next dialog is
     * showing before the caller reads it.
     */
    private static void answerYes() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }
}
