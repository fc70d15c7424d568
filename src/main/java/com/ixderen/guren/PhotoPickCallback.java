package com.ixderen.guren;

import android.net.Uri;

import androidx.activity.result.ActivityResultCallback;

public final class PhotoPickCallback implements ActivityResultCallback<Uri> {
    public final Object value;

    public PhotoPickCallback(Object obj) {
        this.value = obj;
    }

    /**
     * value is cast to PhotoPickerActivity with no check, so this works only on instances built
     * with one.
     */
    @Override
    public void onActivityResult(Uri obj) {
        PhotoPickerActivity.onPhotoPicked((PhotoPickerActivity) this.value, obj);
    }
}
