/*
 * Keeps process-wide mutable state in memory only, unlike AppConfig, so it resets when the process
 * restarts.
 */
package com.mivabex.reimu.utils

import com.mivabex.reimu.repo.bean.ReimuConfig

object AppHolder {
    var useProxy = false
    var slideBarInitialized = false
    var recordPaging = false
    var isPassed = 0

    var reimuConfig: ReimuConfig? = null
}
