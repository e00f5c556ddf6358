package ru.lg.seller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Button;
import android.widget.GridView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stub.StubServer;

@RunWith(RobolectricTestRunner.class)
public class CatalogTest {
    static final String ALPHA = "http://catalog.example/phones/alpha.zip";
    static final String BETA = "http://catalog.example/phones/beta.zip";

    @Before
    public void startServer() {
        StubServer.start();
        Support.lg("").mkdirs();
    }

    @After
    public void stopServer() {
        StubServer.stop();
    }

    @Test
    public void aDeviceIsDownloadedAfterBothQuestionsAndThenOpensItsGuide() {
        DeviceActivity catalog = Robolectric.buildActivity(DeviceActivity.class).setup().get();
        assertTrue(Support.waitFor(() -> catalog.grid.getAdapter() != null));
        assertEquals(3, catalog.grid.getAdapter().getCount());
        assertEquals("Gamma", catalog.dm.get(2).getName());

        tap(catalog.grid, 0);
        assertTrue(Support.dialogMessage().contains("Wifi"));
        answerYes();
        assertEquals("Вы действительно хотите загрузить 2 мб?", Support.dialogMessage());
        answerYes();
        assertTrue(Support.waitFor(() -> Support.prefs().getBoolean(ALPHA, false)));
        assertTrue(Support.lg("Alpha/phone.htm").exists());
        assertTrue(Support.lg("Start/test.htm").exists());

        DeviceActivity cached = Robolectric.buildActivity(DeviceActivity.class).setup().get();
        tap(cached.grid, 0);
        Intent guide = shadowOf(cached).getNextStartedActivity();
        assertEquals(InfoActivity.class.getName(), guide.getComponent().getClassName());
        assertEquals("Alpha", guide.getStringExtra("name"));
        assertEquals(0, guide.getIntExtra("tp", -1));
        assertEquals("101", guide.getStringExtra("id"));
    }

    @Test
    public void theRefreshButtonFetchesTheNewArchivesAndClearsTheUpdateMark() {
        for (Class<? extends Activity> screen : new Class[]{DeviceActivity.class, TestActivity.class}) {
            Support.prefs().edit().putBoolean("update", true)
                    .putString("newsar", "http://catalog.example/phones/news-2.zip")
                    .putString("contsar", "http://catalog.example/phones/contacts-2.zip").commit();
            Support.lg("news/news.htm").delete();
            Activity activity = Robolectric.buildActivity(screen).setup().get();
            Button refresh = (Button) activity.findViewById(R.id.button_login);
            assertTrue(refresh.isEnabled());

            refresh.performClick();
            assertTrue(Support.waitFor(() -> !Support.prefs().getBoolean("update", true)));
            assertTrue(Support.lg("news/news.htm").exists());
            assertTrue(Support.lg("contacts/contacts.htm").exists());
            assertEquals("http://catalog.example/phones/news-2.zip", Support.prefs().getString("newscache", ""));
            assertTrue(Support.prefs().getString("devicecachedata", "").contains("beta.zip"));
            assertFalse(refresh.isEnabled());
        }
    }

    @Test
    public void aLoggedInSellerSeesThePassedTestAndOpensADownloadedTest() {
        loginAs("seller", "secret", 1);
        Support.prefs().edit().putBoolean(BETA, true).commit();
        TestActivity tests = Robolectric.buildActivity(TestActivity.class).setup().get();
        assertTrue(Support.waitFor(() -> tests.grid.getAdapter() != null));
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
        assertEquals("Вы действительно хотите загрузить 2 мб?", Support.dialogMessage());
        answerYes();
        assertTrue(Support.waitFor(() -> Support.prefs().getBoolean(ALPHA, false)));
        assertTrue(Support.lg("Alpha/test.htm").exists());

        tap(tests.grid, 1);
        answerYes();
        assertEquals("Вы действительно хотите загрузить 1 мб?", Support.dialogMessage());
    }

    @Test
    public void testsNeedALoginAndAnAcceptedRule() {
        TestActivity tests = Robolectric.buildActivity(TestActivity.class).setup().get();
        assertTrue(Support.waitFor(() -> tests.grid.getAdapter() != null && tests.dm.size() == 3));
        tap(tests.grid, 0);
        assertTrue(Support.dialogMessage().startsWith("Введите логин и пароль"));

        loginAs("newcomer", "welcome", 0);
        TestActivity refused = Robolectric.buildActivity(TestActivity.class).setup().get();
        assertEquals(PersonalAcceptActivity.class.getName(),
                shadowOf(refused).getNextStartedActivity().getComponent().getClassName());
        assertTrue(refused.isFinishing());
    }

    static void loginAs(String login, String password, int acceptRule) {
        Support.prefs().edit().putBoolean("state", true).putString("login", login).putString("pass", password)
                .putInt("accept_rule", acceptRule).putString("access_token", "token-of-" + login).commit();
    }

    private static void tap(GridView grid, int position) {
        grid.performItemClick(null, position, position);
    }

    private static void answerYes() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }
}
