/*
 * Copies files, replacing any file already at the target path.
 */
package com.mivabex.reimu.utils

import android.content.Context
import android.os.Environment
import com.mivabex.reimu.R
import com.mivabex.reimu.ext.toast
import java.io.File

object FileUtil {

    fun copyFile(src: String, dst: String) {
        File(src).copyTo(File(dst), overwrite = true)
    }

    /**
     * Copies a downloaded image into the pictures folder of the shared storage.
     */
    fun saveImage(context: Context, file: File, fileName: String) {
        // A folder named after the app inside the public Pictures directory.
        val dir = File(
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
            context.getString(R.string.app_name)
        )
        // copyTo creates the missing parent folders and replaces a file of the same name.
        val target = file.copyTo(File(dir, fileName), overwrite = true)
        // toast posts to the main thread when called from another thread.
        toast("图片已保存到 ${target.absolutePath}")
    }
}
