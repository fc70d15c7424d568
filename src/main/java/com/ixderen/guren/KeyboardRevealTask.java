/*
 * Runnable with two jobs, picked by which constructor built it. Built with a MainActivity, it
 * passes the activity and the forced flag to MainActivity.AndroidBridge.applyStatusBarStyle. Built
 * with a View, it asks for the on-screen keyboard for that view. On the keyboard path it first
 * tries a WindowInsetsControllerCompat when forced is set, and otherwise falls back to
 * InputMethodManager.showSoftInput.
 */
package com.ixderen.guren;

import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Build;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;

public final class KeyboardRevealTask implements Runnable {
    public final int mode;
    /**
     * Typed as KeyEvent.Callback because both Activity and View implement it; run casts it back
     * according to mode.
     */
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
                    WindowInsetsControllerCompat controller;
                    // Below API 30 the controller is built from the hosting activity's window;
                    // from API 30 on, ViewCompat supplies it directly.
                    if (Build.VERSION.SDK_INT < 30) {
                        // Walk the context chain up to the hosting activity to get its window
                        Context context = view.getContext();
                        while (true) {
                            // Unwraps ContextWrapper layers until an Activity appears; a context
                            // that is not a wrapper, or an Activity whose window is null, leaves
                            // controller null.
                            if (context instanceof ContextWrapper) {
                                if (!(context instanceof Activity)) {
                                    context = ((ContextWrapper) context).getBaseContext();
                                    continue;
                                }
                                Window window = ((Activity) context).getWindow();
                                if (window != null) {
                                    controller = new WindowInsetsControllerCompat(window, view);
                                    break;
                                }
                            }
                            controller = null;
                            break;
                        }
                    } else {
                        controller = ViewCompat.getWindowInsetsController(view);
                    }
                    // A null controller falls through to the InputMethodManager request below
                    // instead of returning.
                    if (controller != null) {
                        controller.show(WindowInsetsCompat.Type.ime());
                        return;
                    }
                }
                // The flag 1 equals InputMethodManager.SHOW_IMPLICIT.
                ContextCompat.getSystemService(view.getContext(), InputMethodManager.class).showSoftInput(view, 1);
                return;
        }
    }
}
