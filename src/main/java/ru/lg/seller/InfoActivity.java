/*
 * Shows HTML pages from a folder on external storage, chosen by the "name" extra, behind five
 * tab-like buttons. The first two buttons load local pages into the embedded WebView. The third
 * and fourth start HtmlInfoActivity with a local file URL. The fifth starts PortHtmlInfoActivity
 * with a test or certificate URL, but only when the user is signed in; otherwise it shows an error
 * dialog. Each handler resets every button's background so only the pressed one shows its
 * highlighted drawable, and WebView pause and resume follow the activity lifecycle.
 */
package ru.lg.seller;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;

import java.io.File;
import java.lang.reflect.InvocationTargetException;

import ru.lg.seller.base.UserPreference;
import ru.lg.seller.helpers.UrlManager;

public class InfoActivity extends Activity {

    Button btn1, btn2, btn3, btn4, btn5;
    WebView vv;
    /**
     * Content folder, built once in onCreate; every handler and getVideoFileName derive their file
     * paths from it.
     */
    File dir;
    String name;
    /**
     * Launch mode from the extras: 1 makes the fifth button open the certificate URL, and any
     * other value, including the default 0, opens the UrlManager test URL.
     */
    int tp = 0;
    String id;

    /**
     * Message read by onCreateDialog; it is assigned right before showDialog so the dialog shows
     * the current text.
     */
    String errorText;
    private static final int IDD_ERROR = 4;

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.info);

        btn1 = (Button) findViewById(R.id.button1);
        btn2 = (Button) findViewById(R.id.button2);
        btn3 = (Button) findViewById(R.id.button3);
        btn4 = (Button) findViewById(R.id.button4);
        btn5 = (Button) findViewById(R.id.button_login);

        Bundle extras = getIntent().getExtras();
        name=extras.getString("name");
        // tp and id are optional; any exception while reading them is swallowed, so tp keeps 0
        // unless the read succeeded.
        try {
            tp = extras.getInt("tp");
            id = extras.getString("id");
        } catch (Exception ignored) {}

        vv = (WebView) findViewById(R.id.webView1);

        // Folder named after the extra, so name "abc" resolves to a directory ending in /abc/
        // under external storage.
        dir = new File(Environment.getExternalStorageDirectory()+"/LG/"+name+"/");
        // The first tab starts highlighted to match the page loaded on the next line.
        btn1.setBackgroundResource(R.drawable.menu1p);
        vv.loadUrl("file:///"+dir.getAbsolutePath()+"/phone.htm");


        WebSettings settings = vv.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setSupportZoom(false);
        settings.setAllowFileAccess(true);
        settings.setLoadsImagesAutomatically(true);
        settings.setSavePassword(false);
        settings.setSaveFormData(false);
        settings.setJavaScriptEnabled(true);
        // Cached copies of resources are used when present, and the network only otherwise.
        settings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        vv.setWebChromeClient(new WebChromeClient());
        btn1.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                vv.loadUrl("file:///"+dir.getAbsolutePath()+"/phone.htm");
                btn1.setBackgroundResource(R.drawable.menu1p);
                btn2.setBackgroundResource(R.drawable.menu2);
                btn3.setBackgroundResource(R.drawable.menu3);
                btn4.setBackgroundResource(R.drawable.menu4);
                btn5.setBackgroundResource(R.drawable.menu5);
            }
        });
        btn2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                vv.loadUrl("file:///"+dir.getAbsolutePath()+"/phone-2.htm");
                btn1.setBackgroundResource(R.drawable.menu1);
                btn2.setBackgroundResource(R.drawable.menu2p);
                btn3.setBackgroundResource(R.drawable.menu3);
                btn4.setBackgroundResource(R.drawable.menu4);
                btn5.setBackgroundResource(R.drawable.menu5);
            }
        });
        btn3.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent myIntent = new Intent(InfoActivity.this, HtmlInfoActivity.class);
                // getVideoFileName picks the video page from the OS version and which files exist.
                myIntent.putExtra("name", "file:///" + getVideoFileName());
                startActivity(myIntent);
                btn1.setBackgroundResource(R.drawable.menu1);
                btn2.setBackgroundResource(R.drawable.menu2);
                btn3.setBackgroundResource(R.drawable.menu3p);
                btn4.setBackgroundResource(R.drawable.menu4);
                btn5.setBackgroundResource(R.drawable.menu5);
            }
        });
        btn4.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent myIntent = new Intent(InfoActivity.this, HtmlInfoActivity.class);
                myIntent.putExtra("name", "file:///"+dir.getAbsolutePath()+"/movie.htm");
                startActivity(myIntent);
                btn1.setBackgroundResource(R.drawable.menu1);
                btn2.setBackgroundResource(R.drawable.menu2);
                btn3.setBackgroundResource(R.drawable.menu3);
                btn4.setBackgroundResource(R.drawable.menu4p);
                btn5.setBackgroundResource(R.drawable.menu5);
            }
        });
        btn5.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent myIntent = new Intent(InfoActivity.this, PortHtmlInfoActivity.class);
                // Credentials come from the private "lg" preferences under "login" and "pass";
                // absent entries become empty strings.
                SharedPreferences sharedPreferences = getSharedPreferences("lg", Context.MODE_PRIVATE);
                if (UserPreference.isAuth()) {
                    // tp 1 builds a remote certificate URL carrying the test id and the stored
                    // credentials; otherwise UrlManager derives the URL from the content folder
                    // path.
                    if (tp == 1) {
                        // Credentials are URL-encoded so characters like '&' or '#' don't break the query
                        myIntent.putExtra("name", "http://training.example/private/education_sertificate.php?TEST_ID="+id+"&SMALL=Y&user="+Uri.encode(sharedPreferences.getString("login", ""))+"&password="+Uri.encode(sharedPreferences.getString("pass", "")));
                        InfoActivity.this.startActivity(myIntent);
                    } else {
                        myIntent.putExtra("name", UrlManager.getTestUrl(dir.getAbsolutePath().toString()));
                        InfoActivity.this.startActivity(myIntent);
                    }
                    // Highlighting happens only after a launch; on the signed-out path the button
                    // states stay as they were.
                    btn1.setBackgroundResource(R.drawable.menu1);
                    btn2.setBackgroundResource(R.drawable.menu2);
                    btn3.setBackgroundResource(R.drawable.menu3);
                    btn4.setBackgroundResource(R.drawable.menu4);
                    btn5.setBackgroundResource(R.drawable.menu5p);
                } else {
                    errorText = "Введите логин и пароль для доступа к сайту training.example в разделе Настройки";
                    showDialog(IDD_ERROR);
                }
            }
        });
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Only IDD_ERROR is built here; any other id yields null.
        if (id != IDD_ERROR)
            return null;

        AlertDialog.Builder adb = new AlertDialog.Builder(this);
        adb.setTitle("Ошибка");
        adb.setMessage(errorText);
        adb.setNegativeButton("Да", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // removeDialog discards the cached dialog, so the next showDialog rebuilds it and
                // reads the then-current errorText instead of reusing the first message.
                InfoActivity.this.removeDialog(IDD_ERROR);
            }
        });
        adb.setCancelable(true);
        return adb.create();
    }

    /**
     * Up to API 15 (ICE_CREAM_SANDWICH_MR1) this always returns video.htm. On newer versions it
     * returns video_html5.htm if that file exists, or else video.htm. For example, on API 19 with
     * no video_html5.htm in dir, the result is .../video.htm.
     */
    private String getVideoFileName() {
        String videoFileName1 = dir.getAbsolutePath() + "/video.htm";
        String videoFileName2 = dir.getAbsolutePath() + "/video_html5.htm";
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            return videoFileName1;
        } else {
            if (new File(videoFileName2).exists()) return videoFileName2;
            else return videoFileName1;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        callHiddenWebViewMethod("onPause");
    }

    @Override
    protected void onResume() {
        super.onResume();
        callHiddenWebViewMethod("onResume");
    }

    /**
     * Calls a public no-argument WebView method by name through reflection. If the method is
     * absent or inaccessible, or if it throws, the call is skipped silently, and a null vv skips
     * it entirely.
     */
    private void callHiddenWebViewMethod(String name){
        if (vv != null) {
            try {
                WebView.class.getMethod(name).invoke(vv);
            } catch (NoSuchMethodException e) {
                // No such method.
            } catch (IllegalAccessException e) {
                // Method not accessible.
            } catch (InvocationTargetException e) {
                // The method itself threw.
            }
        }
    }

}
