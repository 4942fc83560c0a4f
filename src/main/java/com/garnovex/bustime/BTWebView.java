/*
 * Extends WebView with four constructors that only delegate to WebView, plus a touch override that
 * hands every event to WebView after a scroll adjustment on press.
 */
package com.garnovex.bustime;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebView;

public class BTWebView extends WebView
{
    public BTWebView(Context context) {
        super(context);
    }

    public BTWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BTWebView (Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public BTWebView(Context context, AttributeSet attrs, int defStyleRes, boolean privateBrowsing) {
        super(context, attrs, defStyleRes, privateBrowsing);
    }

    /**
     * On touch down, nudges the scroll position by one pixel and back again
     * before handling the event.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // The offset is saved before the first scrollTo because getScrollY() would read the
            // moved position afterwards; restoring it leaves the net offset unchanged.
            int scrollY = getScrollY();
            scrollTo(getScrollX(), getScrollY() + 1);
            scrollTo(getScrollX(), scrollY);
        }
        return super.onTouchEvent(event);
    }
}
