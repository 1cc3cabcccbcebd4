/*
 * Carries one page of marks from the view model to the activity.
 */
package com.mivabex.reimu.ui.mark

import com.mivabex.reimu.repo.local.entity.MarkEntity

data class MarkListWrapper(val list: List<MarkEntity>)
