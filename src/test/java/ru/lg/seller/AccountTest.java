/*
 * Robolectric tests of the account flows against the stub server: password login, token capture
 * from the social login page, the settings screen for guests, members and users with accept_rule
 * 0, and the acceptance page. Each test checks the preferences the app writes, the dialogs and
 * toasts it shows, and the activity it starts next.
 */
package ru.lg.seller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stub.StubServer;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    @Test
    public void passwordLoginSavesTheSessionOrSaysWhyNot() {
        // Collects OkHttp's log messages so the test can check that the typed password never
        // appears in them; finally removes the handler so it does not outlive the test.
        List<String> logged = new ArrayList<>();
        Logger okHttp = Logger.getLogger("okhttp3.OkHttpClient");
        Handler handler = new Handler() {
            @Override public void publish(LogRecord record) { logged.add(record.getMessage()); }
            @Override public void flush() {}
            @Override public void close() {}
        };
        okHttp.addHandler(handler);
        StubServer.start();
        try {
            LoginActivity login = logIn("seller", "secret");
            // A good password saves the session: auth state true, a 32-character token from the
            // stub, accept_rule 1, and the login and password as typed.
            assertEquals("Данные успешно сохранены!", Support.dialogMessage());
            assertTrue(Support.prefs().getBoolean("state", false));
            assertEquals(32, Support.prefs().getString("access_token", "").length());
            assertEquals(1, Support.prefs().getInt("accept_rule", 0));
            assertEquals("seller", Support.prefs().getString("login", ""));
            assertEquals("secret", Support.prefs().getString("pass", ""));
            assertFalse("the password is not logged", logged.toString().contains("secret"));
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            // The negative button of the success dialog leads on to the settings screen.
            assertEquals(SettingsActivity.class.getName(), Support.nextStarted(login).getComponent().getClassName());

            // A wrong password shows the error dialog and keeps auth state false. Correcting the
            // field on that same screen and tapping again then succeeds, so a failed attempt does
            // not block a retry.
            LoginActivity retry = logIn("seller", "wrong");
            assertEquals("Неверный логин и/или пароль", Support.dialogMessage());
            assertFalse(Support.prefs().getBoolean("state", true));
            ShadowDialog.getLatestDialog().cancel();
            ((EditText) retry.findViewById(R.id.editText2)).setText("secret");
            retry.findViewById(R.id.button_login).performClick();
            assertEquals("Данные успешно сохранены!", Support.dialogMessage());
        } finally {
            StubServer.stop();
            okHttp.removeHandler(handler);
        }
        // Runs after the stub server has stopped, so the same good credentials now bring the
        // no-connection message.
        logIn("seller", "secret");
        assertEquals("Нет соединения с интернетом", Support.dialogMessage());
    }

    @Test
    public void socialLoginTakesTheTokenFromTheFinishedPage() {
        SocialNetworkActivity social = Robolectric.buildActivity(SocialNetworkActivity.class,
                new Intent().putExtra("url", "http://seller-training.example/sn/auth/auth_vk.php")).setup().get();
        WebView web = (WebView) social.findViewById(R.id.webView);
        assertEquals("http://seller-training.example/sn/auth/auth_vk.php", shadowOf(web).getLastLoadedUrl());

        // A finished page with an empty access_token parameter shows the binding-error toast and
        // signs nobody in.
        shadowOf(web).getWebViewClient().onPageFinished(web, "http://seller-training.example/sn/auth/done.php?access_token=");
        assertEquals("Ошибка привязки аккаунта, пожалуйста попробуйте снова", ShadowToast.getTextOfLatestToast());
        assertFalse(Support.prefs().getBoolean("state", false));

        // With a token, the part after access_token= is saved, auth state turns true, auth type 5
        // is stored and settings opens.
        shadowOf(web).getWebViewClient().onPageFinished(web, "http://seller-training.example/sn/auth/done.php?access_token=abc42");
        assertEquals("abc42", Support.prefs().getString("access_token", ""));
        assertTrue(Support.prefs().getBoolean("state", false));
        assertEquals(5, Support.prefs().getInt("typeId", 0));
        assertEquals(SettingsActivity.class.getName(), shadowOf(social).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void settingsOfferLoginOrExitAndTheClubOnlyToMembers() {
        // A guest sees login instead of exit, and the club button only shows a toast and starts
        // nothing.
        SettingsActivity guest = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertEquals(View.VISIBLE, guest.findViewById(R.id.button_login).getVisibility());
        assertEquals(View.GONE, guest.findViewById(R.id.button_exit).getVisibility());
        guest.findViewById(R.id.button_add_sale).performClick();
        assertEquals("Для участия вам нужно авторизоваться", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(guest).getNextStartedActivity());
        assertEquals(LoginActivity.class.getName(), startedBy(guest, R.id.button_login));
        assertEquals(ContactActivity.class.getName(), startedBy(guest, R.id.button_contacts));

        // accept_rule 1 lets a member reach the club. Exit clears auth state and leaves an empty
        // token rather than a missing one.
        CatalogTest.loginAs("seller", "secret", 1);
        SettingsActivity member = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertEquals(View.VISIBLE, member.findViewById(R.id.button_exit).getVisibility());
        assertEquals(LGClubActivity.class.getName(), startedBy(member, R.id.button_add_sale));
        member.findViewById(R.id.button_exit).performClick();
        assertFalse(Support.prefs().getBoolean("state", true));
        assertEquals("", Support.prefs().getString("access_token", null));

        // A signed-in user with accept_rule 0 is sent straight to the acceptance screen when
        // settings opens.
        CatalogTest.loginAs("newcomer", "welcome", 0);
        SettingsActivity refused = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertEquals(PersonalAcceptActivity.class.getName(), shadowOf(refused).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void acceptingOpensTheAcceptancePageInTheBrowser() {
        // The first child of the content view is clicked; it must open the acceptance page as an
        // ACTION_VIEW intent.
        PersonalAcceptActivity accept = Robolectric.buildActivity(PersonalAcceptActivity.class).setup().get();
        ((android.view.ViewGroup) accept.findViewById(android.R.id.content)).getChildAt(0).performClick();
        Intent view = shadowOf(accept).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://seller-training.example/personal_accept/index.php", view.getDataString());
    }

    /**
     * Builds a fresh login screen, fills both fields and taps login, leaving the checks to the
     * caller.
     */
    private static LoginActivity logIn(String name, String password) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.editText1)).setText(name);
        ((EditText) login.findViewById(R.id.editText2)).setText(password);
        login.findViewById(R.id.button_login).performClick();
        return login;
    }

    /**
     * Returns the class name of the activity the button started; a button that starts nothing
     * makes this throw.
     */
    private static String startedBy(SettingsActivity settings, int button) {
        settings.findViewById(button).performClick();
        return shadowOf(settings).getNextStartedActivity().getComponent().getClassName();
    }
}
