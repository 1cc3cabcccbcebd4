/*
 * Downloads an image at its original size through Glide on the JobIntentService worker thread. It
 * then hands the file to FileUtil.saveImage, named after the URL's last path segment; callers
 * queue work with startDownload.
 */
package com.mivabex.reimu.service

import android.content.Context
import android.content.Intent
import androidx.core.app.JobIntentService
import com.mivabex.reimu.R
import com.mivabex.reimu.ext.toast
import com.mivabex.reimu.utils.FileUtil
import com.mivabex.reimu.utils.glide.GlideApp
import com.bumptech.glide.request.target.Target

class ImageDownloadService : JobIntentService() {

    override fun onHandleWork(intent: Intent) {
        // A missing data URI shows a toast and ends the work.
        val imgUrl = intent.data ?: return toast(R.string.invalid_img_url)
        val fileName = imgUrl.lastPathSegment
        val file = GlideApp.with(applicationContext)
                .load(intent.data)
                .downloadOnly(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL).get()
        FileUtil.saveImage(applicationContext, file, fileName!!)
    }

    companion object {
        /**
         * 下载图片
         */
        fun startDownload(context: Context, work: Intent) {
            enqueueWork(context, ImageDownloadService::class.java, id, work)
        }

        /**
         * The same job id is passed to enqueueWork for every download.
         */
        private const val id = 798
    }

}
