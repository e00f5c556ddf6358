/*
 * Robolectric tests of the app's web screens: the club page, the news and contacts pages built
 * from downloaded archives, and the native news list. Screens are driven through the WebViewClient
 * and WebChromeClient they register, through results fed back by shadowOf(activity), and through
 * key presses and clicks. Tests that need the network start StubServer themselves and stop it in
 * finally, so any step after that runs with no server. MediaStoreProvider and PhotoRequest imitate
 * the media store and a page's camera request for the photo-upload path.
 */
package ru.lg.seller;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ru.lg.seller.features.news.NewsListActivity;
import stub.StubServer;

@RunWith(RobolectricTestRunner.class)
public class WebPagesTest {

    @Test
    public void theClubPageShowsProgressTakesAPhotoAndGoesBackToSettings() {
        // The club page reads access_token, and t0k is expected as the token parameter of the
        // address loaded below.
        Support.prefs().edit().putString("access_token", "t0k").commit();
        LGClubActivity club = Robolectric.buildActivity(LGClubActivity.class).setup().get();
        WebView page = (WebView) club.findViewById(R.id.xwalkWebView);
        View progress = club.findViewById(R.id.progress);
        assertEquals("http://training.example/private/imei/mobile/new_add.php?token=t0k", shadowOf(page).getLastLoadedUrl());

        // The screen's own WebViewClient callbacks drive the progress view: it becomes visible
        // when a load starts and GONE once the load finishes.
        shadowOf(page).getWebViewClient().onPageStarted(page, "http://training.example/", null);
        assertEquals(View.VISIBLE, progress.getVisibility());
        shadowOf(page).getWebViewClient().onPageFinished(page, "http://training.example/");
        assertEquals(View.GONE, progress.getVisibility());

        // Registers the provider under the media store authority. Any call the screen makes to it
        // then returns a file: Uri of the argument it passed.
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        Uri[][] chosen = new Uri[1][];
        // A one-element array lets the lambda store whatever Uri array the screen delivers.
        shadowOf(page).getWebChromeClient().onShowFileChooser(page, uris -> chosen[0] = uris, new PhotoRequest());
        Intent chooser = shadowOf(club).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Uri photo = Uri.parse("file:///sdcard/photo.jpg");
        shadowOf(club).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(photo));
        assertArrayEquals(new Uri[]{photo}, chosen[0]);

        shadowOf(page).getWebChromeClient().onShowFileChooser(page, uris -> chosen[0] = uris, new PhotoRequest());
        chooser = shadowOf(club).getNextStartedActivityForResult().intent;
        // Second case: the chooser wraps a camera intent under EXTRA_INTENT, and that intent's
        // EXTRA_OUTPUT names the photo file. With no result data, the screen must answer with
        // file: plus that file's path.
        Uri output = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        shadowOf(club).receiveResult(chooser, Activity.RESULT_OK, null);
        assertArrayEquals(new Uri[]{Uri.parse("file:" + output.getPath())}, chosen[0]);

        // Back on the club screen must open SettingsActivity.
        club.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(SettingsActivity.class.getName(), shadowOf(club).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void newsAndContactsCheckForNewArchivesOnEachLaunchOrSayThereIsNoConnection() throws Exception {
        // start.htm already exists and version is current, with both cache flags set. Launching is
        // expected to record news-2 and contacts-2 as the archive addresses, and each screen then
        // shows the page unpacked into its own folder.
        Support.lg("").mkdirs();
        Support.lg("start.htm").createNewFile();
        Support.prefs().edit().putString("version", "1.6.11").putBoolean("newscachebool", true)
                .putBoolean("contactcachebool", true).commit();
        StubServer.start();
        try {
            Robolectric.buildActivity(LgCatalogActivity.class).setup();
            assertEquals(Support.lg("news/news.htm"), shownBy(NewsActivity.class));
            assertEquals(Support.lg("contacts/contacts.htm"), shownBy(ContactActivity.class));
            assertEquals("http://catalog.example/phones/news-2.zip", Support.prefs().getString("newscache", ""));
            assertEquals("http://catalog.example/phones/contacts-2.zip", Support.prefs().getString("contactscache", ""));
        } finally {
            StubServer.stop();
        }
        // The second half runs with preferences cleared, both pages deleted and the server
        // stopped. Each screen can neither find its page nor fetch it, so it must show the
        // no-connection dialog.
        Support.prefs().edit().clear().commit();
        Support.lg("news/news.htm").delete();
        Support.lg("contacts/contacts.htm").delete();
        for (Class<? extends Activity> screen : new Class[]{NewsActivity.class, ContactActivity.class}) {
            Robolectric.buildActivity(screen).setup();
            assertEquals("Нет соединения с интернетом", Support.dialogMessage());
        }
    }

    @Test
    public void anArchiveThatCannotBeUnpackedIsFetchedAgainNextTime() {
        // mkdirs turns news.htm and contacts.htm into folders, so the downloaded archive cannot be
        // unpacked over them. Each screen must report this with the no-connection message.
        Support.lg("news/news.htm").mkdirs();
        Support.lg("contacts/contacts.htm").mkdirs();
        StubServer.start();
        try {
            for (Class<? extends Activity> screen : new Class[]{NewsActivity.class, ContactActivity.class}) {
                Robolectric.buildActivity(screen).setup();
                assertEquals("Нет соединения с интернетом", Support.dialogMessage());
            }
        } finally {
            StubServer.stop();
        }
        // After a failed unpack, no archive address may be recorded. A missing key also reads as
        // the "" default, so either state passes.
        assertEquals("", Support.prefs().getString("newscache", ""));
        assertEquals("", Support.prefs().getString("contactscache", ""));
    }

    @Test
    public void theNewsListShowsTheLauncherUpdateAndOpensAnItem() {
        StubServer.start();
        try {
            // A full catalog start against the server has to finish first. The news list is opened
            // only after the server has been stopped.
            Robolectric.buildActivity(LgCatalogActivity.class).setup();
            assertTrue(Support.waitFor(() -> Support.prefs().getBoolean("devicecache", false)));
        } finally {
            StubServer.stop();
        }
        NewsListActivity news = Robolectric.buildActivity(NewsListActivity.class).setup().get();
        ListView list = (ListView) news.findViewById(R.id.list);
        assertEquals(2, list.getAdapter().getCount());
        View first = list.getAdapter().getView(0, null, list);
        assertEquals("Новая модель", ((TextView) first.findViewById(android.R.id.text1)).getText().toString());
        assertEquals("01.03.2024", ((TextView) first.findViewById(android.R.id.text2)).getText().toString());

        // The click passes row 0's view but reports position 1 and id 1, the second entry.
        list.performItemClick(first, 1, 1);
        Intent item = shadowOf(news).getNextStartedActivity();
        assertEquals(HtmlInfoActivity.class.getName(), item.getComponent().getClassName());
        assertEquals("http://retail-training.example/api/mobile/news.php?id=12", item.getStringExtra("name"));
        // button4 on the news list must open SettingsActivity.
        news.findViewById(R.id.button4).performClick();
        assertEquals(SettingsActivity.class.getName(), shadowOf(news).getNextStartedActivity().getComponent().getClassName());
    }

    /** Downloads the screen's archive and returns the page its web view shows. */
    private static java.io.File shownBy(Class<? extends Activity> screen) {
        // setup() starts the screen's download. The wait ends once the web view has loaded any
        // address, and the file behind that address must exist.
        Activity activity = Robolectric.buildActivity(screen).setup().get();
        WebView web = (WebView) activity.findViewById(R.id.webView1);
        assertTrue(Support.waitFor(() -> shadowOf(web).getLastLoadedUrl() != null));
        java.io.File page = new java.io.File(Uri.parse(shadowOf(web).getLastLoadedUrl()).getPath());
        assertTrue(page.exists());
        return page;
    }

    /** The phone's media store, asked for the address of the file that the camera writes the photo to. */
    public static class MediaStoreProvider extends ContentProvider {
        /**
         * Answers every method the same way: a Bundle whose EXTRA_STREAM is a file: Uri of arg. A
         * null arg would make new File throw NullPointerException.
         */
        @Override public Bundle call(String method, String arg, Bundle extras) {
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new java.io.File(arg)));
            return out;
        }
        /**
         * The remaining operations change nothing and return true, null or 0.
         */
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /** The page's request for a photo from the camera. */
    private static class PhotoRequest extends WebChromeClient.FileChooserParams {
        /**
         * A single-file open request for images with capture enabled. createIntent returns null,
         * so the chooser intent checked in the club test is built by the screen itself.
         */
        @Override public int getMode() { return MODE_OPEN; }
        @Override public String[] getAcceptTypes() { return new String[]{"image/*"}; }
        @Override public boolean isCaptureEnabled() { return true; }
        @Override public CharSequence getTitle() { return null; }
        @Override public String getFilenameHint() { return null; }
        @Override public Intent createIntent() { return null; }
    }
}
