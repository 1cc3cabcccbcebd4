/*
 * Pairs an optional title with an optional list of Link entries.
 */
package com.mivabex.reimu.ui.home.entity

import com.mivabex.reimu.repo.bean.Link

data class DrawerDoorList(val title: String?, val list: List<Link>?)
