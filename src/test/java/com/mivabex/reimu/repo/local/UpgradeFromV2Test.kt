/*
 * Checks that a version 2 file, with proxy and paging switched on, opens migrated with both kept.
 */
package com.mivabex.reimu.repo.local

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UpgradeFromV2Test {

    @Test
    fun aVersion2DatabaseOpensWithItsDataKept() = OldDatabase.upgrade(2)
}
