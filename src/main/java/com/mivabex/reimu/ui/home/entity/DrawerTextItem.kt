/*
 * Pairs an optional title with optional text content as one value.
 */
package com.mivabex.reimu.ui.home.entity

data class DrawerTextItem(val title: String?, val content: String?)
