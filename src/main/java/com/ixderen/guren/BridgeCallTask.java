/*
 * Runnable that carries a bridge, an activity and a text to one of two static
 * MainActivity.AndroidBridge methods, chosen by which constructor built it.
 */
package com.ixderen.guren;

public final class BridgeCallTask implements Runnable {
    public final int mode;
    public final MainActivity activity;
    public final MainActivity.AndroidBridge bridge;
    public final String text;

    /**
     * Argument order (bridge, text, activity) sets mode 0, which makes run call applyTextOnUi.
     */
    public BridgeCallTask(MainActivity.AndroidBridge bridge, String text, MainActivity mainActivity) {
        this.mode = 0;
        this.bridge = bridge;
        this.text = text;
        this.activity = mainActivity;
    }

    /**
     * Argument order (bridge, activity, text) sets mode 1; any mode other than 0 makes run call
     * showTextOnUi.
     */
    public BridgeCallTask(MainActivity.AndroidBridge bridge, MainActivity mainActivity, String text) {
        this.mode = 1;
        this.bridge = bridge;
        this.activity = mainActivity;
        this.text = text;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                MainActivity.AndroidBridge.applyTextOnUi(this.bridge, this.activity, this.text);
                return;
            default:
                MainActivity.AndroidBridge.showTextOnUi(this.bridge, this.activity, this.text);
                return;
        }
    }
}
