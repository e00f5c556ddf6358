/*
 * Crosswalk view subclass offering the code constructor and the one layout inflation uses.
 */
package ru.lg.seller.base.webview;

import android.content.Context;
import android.util.AttributeSet;

import org.xwalk.core.XWalkView;

public class BaseXWalkView extends XWalkView {

    public BaseXWalkView(Context context) {
        super(context);
    }

    public BaseXWalkView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
