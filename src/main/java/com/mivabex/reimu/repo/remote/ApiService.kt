/*
 * Declares the site's HTTP endpoints as Retrofit suspend calls, so each must run inside a
 * coroutine. Paged listings put the page number in the path and return the response body as a raw
 * String for the caller to parse. Only the category and user lookups go through the WordPress REST
 * API and come back as deserialized beans. getDataWithFullUrl bypasses the base URL, so callers
 * build the whole address, paging included.
 */
package com.mivabex.reimu.repo.remote

import com.mivabex.reimu.repo.bean.ArticleCate
import com.mivabex.reimu.repo.bean.ReimuUser
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.Url

/**
 * search and getTagArticleList pass their text with encoded = true, so callers must percent-encode
 * it first, because Retrofit inserts it unchanged.
 */
interface ApiService {

    /**
     * 搜索结果
     */
    @GET("search/{key}/page/{index}")
    suspend fun search(@Path("key", encoded = true) key: String, @Path("index") index: Int): String

    /**
     * 提交评论
     */
    @FormUrlEncoded
    @POST("wp-comments-post.php")
    suspend fun summitComment(@FieldMap args: Map<String, String>): String

    /**
     * Get请求，参数是完整路径
     * @param url 完整地址，分页什么的自己拼接
     */
    @GET
    suspend fun getDataWithFullUrl(@Url url: String): String

    /**
     * 获取首页文章
     */
    @GET("page/{index}")
    suspend fun getArticle(@Path("index") index: Int): String

    /**
     * 按目录获取文章
     * @param categoryName 目录名
     * @param index 显示的页码
     */
    @GET("archives/category/{category}/page/{index}")
    suspend fun getCategoryArticleList(@Path("category") categoryName: String, @Path("index") index: Int): String

    /**
     * 按作者获取文章
     * @param authorAccount 作者用户名，注意不是完整名字
     * @param index 显示的页码
     */
    @GET("archives/author/{author}/page/{index}")
    suspend fun getAuthorArticleList(@Path("author") authorAccount: String, @Path("index") index: Int): String

    /**
     * 按标签获取文章
     * @param tag 标签名，可用于搜索
     * @param index 显示的页码
     */
    @GET("archives/tag/{tag}/page/{index}")
    suspend fun getTagArticleList(@Path("tag", encoded = true) tag: String, @Path("index") index: Int): String

    /**
     * 获取所有目录
     */
    @GET("wp-json/wp/v2/categories?per_page=100")
    suspend fun getCategoryList(): MutableList<ArticleCate>

    /**
     * 获取用户信息
     */
    @GET("wp-json/wp/v2/users")
    suspend fun getUserInfo(@Query("search") key: String): List<ReimuUser>
}
