package com.mivabex.reimu.utils

import android.content.Context
import com.bumptech.glide.Glide
import java.io.File
import java.util.Locale

object CacheUtil {
    // Cached pages and images above this size are cleared at start.
    private const val AUTO_CLEAR_SIZE = 200L * 1024 * 1024

    fun autoClearCache(context: Context) {
        // For example, 210 MB of cached files clears everything, while 190 MB leaves it all.
        if (cacheSize(context) > AUTO_CLEAR_SIZE) clearImageAllCache(context)
    }

    /**
     * Glide's memory cache is cleared at once; the files are deleted on a worker thread.
     */
    fun clearImageAllCache(context: Context) {
        Glide.get(context).clearMemory()
        Thread {
            Glide.get(context).clearDiskCache()
            // Only the contents go, and the cache dirs themselves stay. listFiles gives null for a
            // dir that can't be listed, which is skipped.
            cacheDirs(context).forEach { dir -> dir.listFiles()?.forEach { it.deleteRecursively() } }
        }.start()
    }

    fun getCacheSize(context: Context): String {
        val size = cacheSize(context).toDouble()
        return when {
            // For example, 1536 bytes gives 1.5KB. Locale.US keeps the dot as the decimal mark.
            size < 1024 -> "${size.toLong()}B"
            size < 1024 * 1024 -> String.format(Locale.US, "%.1fKB", size / 1024)
            else -> String.format(Locale.US, "%.1fMB", size / 1024 / 1024)
        }
    }

    private fun cacheSize(context: Context) =
        cacheDirs(context).sumOf { dir -> dir.walkTopDown().filter { it.isFile }.sumOf { it.length() } }

    /**
     * externalCacheDir is null when shared storage is unavailable, so it drops out.
     */
    private fun cacheDirs(context: Context): List<File> = listOfNotNull(context.cacheDir, context.externalCacheDir)
}
