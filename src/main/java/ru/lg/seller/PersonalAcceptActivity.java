/*
 * Shows a consent screen. The click handler opens a web page in an external viewer through
 * ACTION_VIEW. The back key ends the whole process instead of returning to a previous screen.
 */
package ru.lg.seller;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

public class PersonalAcceptActivity extends Activity{
    private static final String TAG = "LGClubActivity";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_personal_accept);
    }

    /**
     * Any view wired to this handler opens the same fixed page.
     */
    public void onClick(View v){
        Intent i = new Intent(Intent.ACTION_VIEW );
        i.setData(Uri.parse("http://seller-training.example/personal_accept/index.php"));
        startActivity(i);
    }



    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning true after System.exit(0) consumes the back key; every other key goes to the
        // default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Выходим из приложения
            System.exit(0);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }


}
