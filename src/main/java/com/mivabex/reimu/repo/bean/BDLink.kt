/*
 * Groups six string fields; none has a default, so all are required.
 */
package com.mivabex.reimu.repo.bean

data class BDLink(
    val bdsToken: String,
    val logId: String,
    val md5: String,
    val md5s: String,
    val size: String,
    val name: String
)
