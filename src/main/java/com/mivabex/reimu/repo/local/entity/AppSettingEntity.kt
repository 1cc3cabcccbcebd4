package com.mivabex.reimu.repo.local.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Single-row settings table keyed by a caller-chosen id; every flag is stored as a nullable
 * String, so callers must parse and treat null as unset.
 */
@Entity(tableName = "app_setting")
data class AppSettingEntity(
    @PrimaryKey
    var id: Int,
    var name: String?, // 名字
    var email: String?, // 邮箱
    var subscribeComment: String?, // 评论邮件订阅
    var subscribeBlog: String?, // 订阅博客
    var useTail: String?, // 使用尾巴
    var tail: String?, // 尾巴内容
    var oldDriver: String?,
    var usePassword: String?, // 使用密码
    var password: String?, // 密码
    var useProxy: String?, // 代理
    var usePaging: String?, // 上一页下一页按钮
    var useFinger: String? // 指纹解锁
)
