/*
 * Adapts an activity-result callback for a Uri by forwarding the stored PhotoPickerActivity and
 * the received Uri to the static onPhotoPicked method.
 */
package com.ixderen.guren;

import android.net.Uri;

import androidx.activity.result.ActivityResultCallback;

public final class PhotoPickCallback implements ActivityResultCallback<Uri> {
    public final PhotoPickerActivity activity;

    public PhotoPickCallback(PhotoPickerActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onActivityResult(Uri uri) {
        PhotoPickerActivity.onPhotoPicked(this.activity, uri);
    }
}
