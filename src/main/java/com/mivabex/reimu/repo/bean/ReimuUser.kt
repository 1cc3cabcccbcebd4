/*
 * Maps a site user's JSON onto a name and its avatar URLs through Gson.
 */
package com.mivabex.reimu.repo.bean

import com.google.gson.annotations.SerializedName

/**
 * 网站用户。
 */
data class ReimuUser(

    /**
     * 用户名。
     */
    @SerializedName("name")
    var name: String?,

    /**
     * 头像。
     */
    @SerializedName("avatar_urls")
    var avatarUrls: AvatarUrls
) {

    /**
     * Gson maps only the "96" key of avatar_urls.
     */
    data class AvatarUrls(

        /**
         * 头像链接。
         */
        @SerializedName("96")
        var x96: String
    )
}
