package com.ixderen.guren;

import android.net.Uri;

import c.b_2;
import L.d_2;

public final class PhotoPickCallback implements b_2, d_2 {
    public final Object value;

    public PhotoPickCallback() {
        this.value = j2.b_2.d;
    }

    public PhotoPickCallback(Object obj) {
        this.value = obj;
    }

    /**
     * value is cast to PhotoPickerActivity with no check, so this works only on instances built
     * with one.
     */
    @Override
    public void a(Object obj) {
        PhotoPickerActivity.onPhotoPicked((PhotoPickerActivity) this.value, (Uri) obj);
    }
}
