/*
 * Pairs a displayed title with a value; both must be given.
 */
package com.mivabex.reimu.repo.bean

data class ArticleTag(
    var title: String,
    var value: String
)
