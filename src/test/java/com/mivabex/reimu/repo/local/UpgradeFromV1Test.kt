/*
 * Checks that a version 1 file, with setting_info and mark_info only, opens migrated with its data
 * kept.
 */
package com.mivabex.reimu.repo.local

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UpgradeFromV1Test {

    @Test
    fun aVersion1DatabaseOpensWithItsDataKept() = OldDatabase.upgrade(1)
}
