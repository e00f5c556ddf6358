/*
 * Drives LgCatalogActivity through its start-up under Robolectric and checks what it leaves
 * behind: preferences, files in the LG folder on external storage, the page loaded in its web view
 * and the screens it starts. Each test first seeds SharedPreferences and that folder, then builds
 * the activity with setup(). Where the app works in the background, the test polls with
 * Support.waitFor before asserting. StubServer is started before and stopped after every test, so
 * the addresses that the app and issuedToken request can be served while a test runs.
 */
package ru.lg.seller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.webkit.WebView;

import java.io.InputStream;
import java.net.URL;
import java.util.Scanner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stub.StubServer;

@RunWith(RobolectricTestRunner.class)
public class StartupTest {

    @Before
    public void startServer() {
        StubServer.start();
    }

    @After
    public void stopServer() {
        StubServer.stop();
    }

    @Test
    public void firstRunCopiesTheCacheShowsTheSplashAndOpensTheCatalog() {
        // An LG/old folder, state=true and the older version 1.6.10 imitate an earlier install.
        // The asserts below expect the folder removed, state reset to false and version raised to
        // 1.6.11.
        Support.lg("old").mkdirs();
        Support.prefs().edit().putString("version", "1.6.10").putBoolean("state", true).commit();
        LgCatalogActivity splash = Robolectric.buildActivity(LgCatalogActivity.class).setup().get();

        // The update service must already have been requested by setup(), before any waiting
        // happens.
        assertEquals(UpdateService.class.getName(), shadowOf(splash).getNextStartedService().getComponent().getClassName());
        // devicecache turning true marks the end of the background cache preparation, and every
        // check below is made only after it.
        assertTrue(Support.waitFor(() -> Support.prefs().getBoolean("devicecache", false)));
        WebView web = (WebView) splash.findViewById(R.id.webView1);
        assertEquals("file:///" + Support.lg("start.htm").getAbsolutePath(), shadowOf(web).getLastLoadedUrl());
        assertFalse(Support.lg("old").exists());
        assertFalse(Support.prefs().getBoolean("state", false));
        assertTrue(Support.lg("news/news.htm").exists());
        assertTrue(Support.lg("device/alpha_bw.png").exists());
        SharedPreferences prefs = Support.prefs();
        assertEquals("1.6.11", prefs.getString("version", ""));
        assertEquals("http://catalog.example/phones/contacts-1.zip", prefs.getString("contactscache", ""));
        assertEquals("http://catalog.example/phones/news-1.zip", prefs.getString("newscache", ""));
        // Only the presence of the quoted name Gamma is checked in devicecachedata, not the layout
        // of that text.
        assertTrue(prefs.getString("devicecachedata", "").contains("\"Gamma\""));
        // Each device archive address is used as a boolean key: alpha's must be true, and beta's
        // must be false or absent, since the false default covers both.
        assertTrue(prefs.getBoolean("http://catalog.example/phones/alpha.zip", false));
        assertFalse(prefs.getBoolean("http://catalog.example/phones/beta.zip", false));

        // Support.nextStarted waits, so DeviceActivity may start some time after setup. By then
        // the splash must be finishing and must have written start-2.png.
        assertEquals(DeviceActivity.class.getName(), Support.nextStarted(splash).getComponent().getClassName());
        assertTrue(splash.isFinishing());
        assertTrue(Support.lg("start-2.png").exists());
    }

    @Test
    public void aCacheThatCannotBeUnpackedIsReportedAndPreparedAnewOnTheNextStart() throws Exception {
        // A plain file named news sits where the news folder belongs, so the cache cannot be
        // unpacked. The app must show the low-disk-space message, load no page and drop the
        // version key so that the next start prepares the cache again.
        Support.lg("").mkdirs();
        Support.lg("news").createNewFile();
        Support.prefs().edit().putString("version", "1.6.11").commit();
        LgCatalogActivity splash = Robolectric.buildActivity(LgCatalogActivity.class).setup().get();
        assertEquals("Недостаточно свободного места. Освободите хотя бы 50 мегабайт дискового пространства.",
                Support.dialogMessage());
        assertNull(shadowOf((WebView) splash.findViewById(R.id.webView1)).getLastLoadedUrl());
        assertFalse(Support.prefs().contains("version"));
    }

    @Test
    public void aLaterRunRefreshesTheSessionByItsToken() throws Exception {
        // The token comes from the server's own login, so the refresh on launch can succeed. A
        // successful refresh must turn the seeded accept_rule of 7 into 1, keep state true and
        // leave the token unchanged.
        String token = issuedToken("seller", "secret");
        launchLoggedIn(token);
        assertTrue(Support.waitFor(() -> Support.prefs().getInt("accept_rule", 0) == 1));
        assertTrue(Support.prefs().getBoolean("state", false));
        assertEquals(token, Support.prefs().getString("access_token", ""));

        // With an unknown token, state must become explicitly false. A removed key reads as the
        // true default here and would not satisfy the wait.
        launchLoggedIn("unknown-token");
        assertTrue(Support.waitFor(() -> !Support.prefs().getBoolean("state", true)));
    }

    private static void launchLoggedIn(String token) {
        // accept_rule is set to 7 so that a later value of 1 can only have come from the app.
        // commit() writes synchronously, so the values are in place before the activity is built.
        Support.prefs().edit().putString("version", "1.6.11").putBoolean("state", true)
                .putString("access_token", token).putInt("accept_rule", 7).commit();
        Robolectric.buildActivity(LgCatalogActivity.class).setup();
    }

    /** A token that the server issued, asked for as the login screen does. */
    static String issuedToken(String login, String password) throws Exception {
        // The login and password are appended without URL encoding, so callers must pass values
        // that are already URL-safe.
        try (InputStream in = new URL("http://api-host.example/api/v1/user/auth/pass.json?typeId=2&login=" + login
                + "&pass=" + password).openStream()) {
            // The \A delimiter makes next() return the whole reply as one token. An empty reply
            // makes next() throw NoSuchElementException.
            String answer = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
            // Keeps only the access_token string value. If the pattern does not match, replaceAll
            // leaves the reply unchanged and the whole reply is returned, trimmed.
            return answer.replaceAll(".*\"access_token\":\"([^\"]*)\".*", "$1").trim();
        }
    }
}
