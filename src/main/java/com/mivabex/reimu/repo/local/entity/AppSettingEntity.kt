package com.mivabex.reimu.repo.local.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Ignore
import androidx.room.PrimaryKey

/**
 * Single-row settings table keyed by a caller-chosen id; every flag is stored as the String
 * "true" or "false", so callers must parse it.
 */
@Entity(tableName = "setting_info")
data class AppSettingEntity(
    @PrimaryKey
    @ColumnInfo(name = "_id")
    var id: Int,
    var name: String, // 名字
    var email: String, // 邮箱
    @ColumnInfo(name = "subscribe_comment")
    var subscribeComment: String, // 评论邮件订阅
    @ColumnInfo(name = "subscribe_blog")
    var subscribeBlog: String, // 订阅博客
    @ColumnInfo(name = "use_tail")
    var useTail: String, // 使用尾巴
    var tail: String, // 尾巴内容
    @ColumnInfo(name = "old_driver")
    var oldDriver: String,
    @ColumnInfo(name = "use_password")
    var usePassword: String, // 使用密码
    var password: String, // 密码
    @ColumnInfo(name = "use_proxy")
    var useProxy: String, // 代理
    @ColumnInfo(name = "use_paging")
    var usePaging: String, // 上一页下一页按钮
    @ColumnInfo(name = "use_finger")
    var useFinger: String // 指纹解锁
)
{
    // The avatar bitmap of the current email as Base64; kept in memory only, it has no column.
    @Ignore
    var key: String = ""
}
