/*
 * Tests the device guide screen. Its tabs load pages from the downloaded folder, either into its
 * own web view or into a started screen. Its test button needs a login, and then opens the local
 * test for tp 0 or the remote certificate page for tp 1.
 */
package ru.lg.seller;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GuideTest {

    @Test
    public void eachTabShowsItsPageAndTheTestNeedsALogin() {
        InfoActivity guide = open(0);
        String dir = "file:///" + Support.lg("Alpha").getAbsolutePath();
        WebView web = (WebView) guide.findViewById(R.id.webView1);
        assertEquals(dir + "/phone.htm", shadowOf(web).getLastLoadedUrl());

        guide.findViewById(R.id.button2).performClick();
        assertEquals(dir + "/phone-2.htm", shadowOf(web).getLastLoadedUrl());
        guide.findViewById(R.id.button1).performClick();
        assertEquals(dir + "/phone.htm", shadowOf(web).getLastLoadedUrl());
        assertEquals(dir + "/video.htm", startedBy(guide, R.id.button3, HtmlInfoActivity.class));
        assertEquals(dir + "/movie.htm", startedBy(guide, R.id.button4, HtmlInfoActivity.class));

        guide.findViewById(R.id.button_login).performClick();
        assertEquals("Введите логин и пароль для доступа к сайту training.example в разделе Настройки", Support.dialogMessage());

        // The password p&ss checks encoding: it reaches the certificate URL as p%26ss, next to
        // TEST_ID 101 from the id extra and the login.
        CatalogTest.loginAs("seller", "p&ss", 1);
        assertEquals(dir + "/test.htm", startedBy(open(0), R.id.button_login, PortHtmlInfoActivity.class));
        assertEquals("http://training.example/private/education_sertificate.php?TEST_ID=101&SMALL=Y&user=seller&password=p%26ss",
                startedBy(open(1), R.id.button_login, PortHtmlInfoActivity.class));
    }

    /**
     * Opens the guide for Alpha with test id 101; tp selects which page the test button leads to.
     */
    private static InfoActivity open(int tp) {
        Intent intent = new Intent().putExtra("name", "Alpha").putExtra("tp", tp).putExtra("id", "101");
        return Robolectric.buildActivity(InfoActivity.class, intent).setup().get();
    }

    /** Taps the tab and returns the page that the started screen is given. */
    private static String startedBy(InfoActivity guide, int tab, Class<?> screen) {
        guide.findViewById(tab).performClick();
        Intent started = shadowOf(guide).getNextStartedActivity();
        assertEquals(screen.getName(), started.getComponent().getClassName());
        String page = started.getStringExtra("name");
        // Building the started screen checks that it starts without error from that intent.
        Robolectric.buildActivity(screen.asSubclass(android.app.Activity.class), started).setup();
        return page;
    }
}
