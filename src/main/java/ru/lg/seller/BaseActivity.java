/*
 * Activity subclass that adds nothing yet; its onCreate only defers to the platform Activity.
 */
package ru.lg.seller;

import android.app.Activity;
import android.os.Bundle;

public class BaseActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
