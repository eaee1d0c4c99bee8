/*
 * Dims a view to 20% opacity while a finger is down and restores full opacity on release or
 * cancel, without consuming the event.
 */
package com.alsano.podcasts.audioplayer.views;

import android.view.MotionEvent;
import android.view.View;

public class OpacityTouchListener implements View.OnTouchListener {

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
            view.setAlpha(0.2f);
        } else if (motionEvent.getAction() == MotionEvent.ACTION_UP
                || motionEvent.getAction() == MotionEvent.ACTION_CANCEL) {
            view.setAlpha(1);
        }

        // Returning false lets click listeners and other handlers still receive every event.
        return false;
    }
}
