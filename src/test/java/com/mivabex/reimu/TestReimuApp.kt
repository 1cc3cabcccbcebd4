package com.mivabex.reimu

import com.mivabex.reimu.shadows.ApkPath

/**
 * ReimuApp as Robolectric hosts it: the APK path a device gives is set before ARouter reads it.
 */
class TestReimuApp : ReimuApp() {
    /**
     * Has to run before super.onCreate(), where ARouter's init reads sourceDir.
     */
    override fun onCreate() {
        ApkPath.ensureSourceDir(this)
        super.onCreate()
    }
}
