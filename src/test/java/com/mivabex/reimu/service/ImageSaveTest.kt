/*
 * A Robolectric test of saving an image against the blog server. ActionManager.saveImage must
 * queue exactly one job for ImageDownloadService. The test then runs the service's onHandleWork
 * itself, off the main thread. Given a URL, the file appears in Pictures/Reimu under the URL's
 * last path segment, begins with the PNG signature, and a toast names its path. Given no URL, the
 * toast shows the invalid-address string.
 */
package com.mivabex.reimu.service

import android.app.job.JobScheduler
import android.content.Context
import android.content.Intent
import android.os.Environment
import androidx.core.net.toUri
import com.mivabex.reimu.BlogStandIn
import com.mivabex.reimu.Host
import com.mivabex.reimu.R
import com.mivabex.reimu.ext.getStr
import com.mivabex.reimu.utils.ActionManager
import com.mivabex.reimu.utils.AppConfig
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.ClassRule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ImageSaveTest {

    companion object {
        @get:ClassRule
        @JvmStatic
        val blog = BlogStandIn()
    }

    @Test
    fun imageIsDownloadedIntoPictures() {
        AppConfig.reimuIp = "127.0.0.1"
        val url = "https://blog.reimu.net/wp-content/uploads/2021/07/5025-cover.png"
        ActionManager.saveImage(url)
        val scheduler = Host.app.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler
        // single() fails if no job or more than one job is pending.
        assertEquals(ImageDownloadService::class.java.name, scheduler.allPendingJobs.single().service.className)

        // the system runs the queued work on a worker thread
        val service = Robolectric.setupService(ImageDownloadService::class.java)
        val work = ImageDownloadService::class.java.getDeclaredMethod("onHandleWork", Intent::class.java)
        // Host.io runs the work off the main thread and rethrows any failure here.
        Host.io { work.invoke(service, Intent().apply { data = url.toUri() }) }
        val saved = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Reimu/5025-cover.png")
        // Only the first four bytes are compared: 0x89 followed by "PNG" begins every PNG file.
        assertArrayEquals(byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte()), saved.readBytes().copyOf(4))
        // The toast may only appear once the main looper runs, so the test waits for it.
        Host.waitUntil { ShadowToast.getTextOfLatestToast() == "图片已保存到 ${saved.absolutePath}" }

        // without an image address nothing is saved
        Host.io { work.invoke(service, Intent()) }
        Host.waitUntil { ShadowToast.getTextOfLatestToast() == getStr(R.string.invalid_img_url) }
    }
}
