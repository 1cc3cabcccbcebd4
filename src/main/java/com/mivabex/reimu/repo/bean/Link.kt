/*
 * Wraps a link title and URL as a Parcelable, so the pair can be passed through an Android Parcel
 * and rebuilt by CREATOR.
 */
package com.mivabex.reimu.repo.bean

import android.os.Parcel
import android.os.Parcelable

/**
 * 链接数据模型。
 *
 * 这相当于一个简单的数据包装。
 */
data class Link(
        val title: String?,
        val url: String?
) : Parcelable {

    /**
     * 从 Parcel 中恢复该类时会用到的构造器。
     *
     * 不需要手动调用此构造器。
     */
    constructor(source: Parcel) : this(
            source.readString(),
            source.readString()
    )

    override fun describeContents() = 0
    /**
     * Writes title then url, matching the read order of the Parcel constructor, so the two values
     * stay in their fields.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        with(dest) {
            writeString(title)
            writeString(url)
        }
    }

    companion object {

        /**
         * 同构造器，不要手动调用此方法。
         */
        @JvmField
        val CREATOR: Parcelable.Creator<Link> = object : Parcelable.Creator<Link> {

            override fun createFromParcel(source: Parcel) = Link(source)

            override fun newArray(size: Int) = arrayOfNulls<Link>(size)
        }
    }
}
