/*
 * Maps the app configuration JSON onto nested data classes through Gson's SerializedName keys. The
 * top level carries a status code and message, and result holds the network details plus the
 * optional splash and update sections. Nothing here fetches or checks the data, so callers must
 * read code before trusting result.
 */
package com.mivabex.reimu.repo.bean

import com.google.gson.annotations.SerializedName

/**
 * 有关应用程序信息的配置。
 */
data class ReimuConfig(

        /**
         * 状态码。
         */
        @SerializedName("code")
        val code: Int,

        /**
         * 信息文本。
         */
        @SerializedName("msg")
        val msg: String?,

        /**
         * 数据结果。
         */
        @SerializedName("result")
        val result: ReimuConfig.Result
) {
    /**
     * Groups the IP and proxy settings with the splash and update sections; either section may be
     * null when the JSON leaves it out.
     */
    data class Result(

            /**
             * 当前IP地址。
             */
            @SerializedName("ip")
            val ip: String,

            /**
             * 反向代理地址。
             */
            @SerializedName("proxyAddress")
            val proxyAddress: String?,

            /**
             * 反代地址绑定的端口。
             */
            @SerializedName("proxyPort")
            val proxyPort: Int,

            /**
             * 启动画面之类。
             */
            @SerializedName("splash")
            val splash: ReimuConfig.Result.Splash?,

            /**
             * 更新信息。
             */
            @SerializedName("updateInfo")
            val updateInfo: ReimuConfig.Result.UpdateInfo?

    ) {
        /**
         * Every parameter has a default, so Kotlin emits a no-argument constructor and Gson starts
         * from these defaults, overwriting only keys present in the JSON. For example, {"src":"a"}
         * yields link "", statusBarDarkFont false, countDown 3, startTime 0 and endTime 0.
         */
        data class Splash(

                /**
                 * 启动画面的图片链接。
                 */
                @SerializedName("src")
                val src: String? = null,

                /**
                 * 启动画面的点击跳转链接。
                 */
                @SerializedName("link")
                val link: String? = "",

                /**
                 * 状态栏字体是否是深色的，默认为浅色。
                 */
                @SerializedName("statusBarDarkFont")
                val statusBarDarkFont: Boolean = false,

                /**
                 * 启动页停留时间（秒）。默认为3。
                 */
                @SerializedName("countDown")
                val countDown: Int = 3,

                /**
                 * 启动页出现时间，默认为0。
                 */
                @SerializedName("startTime")
                val startTime: Long = 0L,

                /**
                 * 启动页结束时间，默认为0。
                 */
                @SerializedName("endTime")
                val endTime: Long = 0L

        )

        /**
         * 更新信息。
         */
        data class UpdateInfo(

                /**
                 * 版本码。
                 */

                @SerializedName("code")
                val code: Int = 13,

                /**
                 * 版本描述。
                 */
                @SerializedName("content")
                val content: String?,

                /**
                 * 下载地址。
                 */
                @SerializedName("url")
                val url: String? = ""
        )
    }

}
