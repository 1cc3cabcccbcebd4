/*
 * Holds the name, size and two hash strings of a Baidu file so the object can be passed through an
 * Android Parcel. writeToParcel writes the four strings and the Parcel constructor reads them back
 * in the same order.
 */
package com.mivabex.reimu.repo.bean

import android.os.Parcel
import android.os.Parcelable

data class BaiduFileInfo(
    val md5: String?,
    val md5s: String?,
    val size: String?,
    val name: String?
) : Parcelable {
    
    /**
     * Reads the four strings in the same order writeToParcel writes them; changing either order
     * alone would swap fields.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString()
    )
    
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(md5)
        parcel.writeString(md5s)
        parcel.writeString(size)
        parcel.writeString(name)
    }
    
    override fun describeContents(): Int {
        return 0
    }
    
    /**
     * Naming the companion CREATOR makes Kotlin emit the static CREATOR field that Parcelable
     * lookup expects.
     */
    companion object CREATOR : Parcelable.Creator<BaiduFileInfo> {
        override fun createFromParcel(parcel: Parcel): BaiduFileInfo {
            return BaiduFileInfo(parcel)
        }
        
        override fun newArray(size: Int): Array<BaiduFileInfo?> {
            return arrayOfNulls(size)
        }
    }
    
}
