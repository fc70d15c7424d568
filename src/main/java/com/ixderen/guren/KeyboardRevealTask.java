package com.ixderen.guren;

import K.P0_2;
import K.Z_2;
import K.e0;

import A.d_2;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Build;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;

import java.util.WeakHashMap;

/**
 * Mode 0 applies the status bar style to an activity. Mode 1 shows the soft keyboard for a view.
 * The view constructor always sets forced to false, so in that mode run goes straight to
 * InputMethodManager.
 */
public final class KeyboardRevealTask implements Runnable {
    public final int mode;
    public final KeyEvent.Callback target;
    public final boolean forced;

    public KeyboardRevealTask(MainActivity mainActivity, boolean forced) {
        this.mode = 0;
        this.target = mainActivity;
        this.forced = forced;
    }

    public KeyboardRevealTask(View view) {
        this.mode = 1;
        this.target = view;
        this.forced = false;
    }

    @Override
    public final void run() {
        KeyEvent.Callback callback = this.target;
        boolean forced = this.forced;
        switch (this.mode) {
            case 0:
                MainActivity.AndroidBridge.applyStatusBarStyle((MainActivity) callback, forced);
                return;
            default:
                View view = (View) callback;
                if (forced) {
                    WeakHashMap weakHashMap = e0.a;
                    P0_2 controller;
                    // Below API 30 the controller is built from the hosting activity's window.
                    // From 30 on it comes from the view itself.
                    if (Build.VERSION.SDK_INT < 30) {
                        // Walk the context chain up to the hosting activity to get its window
                        Context context = view.getContext();
                        // Unwraps ContextWrapper layers until an Activity is found.
                        while (true) {
                            if (context instanceof ContextWrapper) {
                                if (!(context instanceof Activity)) {
                                    context = ((ContextWrapper) context).getBaseContext();
                                    continue;
                                }
                                Window window = ((Activity) context).getWindow();
                                if (window != null) {
                                    controller = new P0_2(window, view);
                                    break;
                                }
                            }
                            // Reached when the chain ends in a context that is not a wrapper, or
                            // when the activity has no window. A null controller falls through to
                            // the InputMethodManager call below.
                            controller = null;
                            break;
                        }
                    } else {
                        controller = Z_2.c(view);
                    }
                    if (controller != null) {
                        controller.a.s();
                        return;
                    }
                }
                // Used when forced is false or no controller was found. Flag 1 is
                // InputMethodManager.SHOW_IMPLICIT.
                d_2.b(view.getContext(), InputMethodManager.class).showSoftInput(view, 1);
                return;
        }
    }
}
