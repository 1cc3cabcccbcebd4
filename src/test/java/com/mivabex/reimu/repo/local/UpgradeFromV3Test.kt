/*
 * Checks that a version 3 file, with its extra tables and duplicate history, opens migrated with
 * data kept.
 */
package com.mivabex.reimu.repo.local

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UpgradeFromV3Test {

    @Test
    fun aVersion3DatabaseOpensWithItsDataKept() = OldDatabase.upgrade(3)
}
