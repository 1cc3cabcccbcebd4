/*
 * Pairs an optional title with an optional Link list as one value.
 */
package com.mivabex.reimu.ui.home.entity

import com.mivabex.reimu.repo.bean.Link

data class DrawerListItem(val title: String?, val list: List<Link>?)
