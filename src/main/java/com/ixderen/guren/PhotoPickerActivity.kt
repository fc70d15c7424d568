package com.ixderen.guren

import android.appwidget.AppWidgetManager
import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import java.io.File

/**
 * 照片小组件点击后打开：用系统照片选择器选一张，存到 App 内部，再刷新该小组件。
 */
class PhotoPickerActivity : ComponentActivity() {

    var widgetId = AppWidgetManager.INVALID_APPWIDGET_ID

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        widgetId = intent.getIntExtra("widget_id", AppWidgetManager.INVALID_APPWIDGET_ID)
        val picker = registerForActivityResult(ActivityResultContracts.PickVisualMedia(), PhotoPickCallback(this))
        // 重建时选择器已经打开，结果仍会送回这里
        if (savedInstanceState == null) {
            picker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
        }
    }

    companion object {
        /** 选择结果：null 表示取消，什么也不改。 */
        @JvmStatic
        fun onPhotoPicked(activity: PhotoPickerActivity, uri: Uri?) {
            val id = activity.widgetId
            if (uri != null && id != AppWidgetManager.INVALID_APPWIDGET_ID) {
                try {
                    val file = File(activity.filesDir, "widget_photo_$id.jpg")
                    activity.contentResolver.openInputStream(uri)?.use { input ->
                        file.outputStream().use { input.copyTo(it) }
                    }
                    activity.getSharedPreferences("widget_cfg", Context.MODE_PRIVATE).edit()
                        .putString("photo_$id", file.absolutePath).apply()
                    AppWidgetManager.getInstance(activity)
                        .updateAppWidget(id, GurenWidgetProvider().buildPhotoViews(activity, id))
                } catch (e: Exception) {
                    Log.e("故人", "保存照片失败", e)
                }
            }
            activity.finish()
        }
    }
}
