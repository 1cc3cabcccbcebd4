/*
 * Carries a notice, two lists of Link and an explanation text between Android components by
 * writing them into a Parcel and reading them back.
 */
package com.mivabex.reimu.repo.bean

import android.os.Parcel
import android.os.Parcelable

data class SlideBarData(val notice: String?, val doorList: List<Link>?, val friendships: List<Link>?, val explain: String?) : Parcelable {
    /**
     * Reads the fields in the order writeToParcel writes them: notice, doorList, friendships,
     * explain. Changing one order without the other shifts every later field. A list written as
     * null comes back as null.
     */
    constructor(source: Parcel) : this(
        source.readString(),
        source.createTypedArrayList(Link.CREATOR),
        source.createTypedArrayList(Link.CREATOR),
        source.readString()
    )

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(notice)
        dest.writeTypedList(doorList)
        dest.writeTypedList(friendships)
        dest.writeString(explain)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<SlideBarData> = object : Parcelable.Creator<SlideBarData> {
            override fun createFromParcel(source: Parcel): SlideBarData {
                return SlideBarData(source)
            }

            override fun newArray(size: Int): Array<SlideBarData?> {
                return arrayOfNulls(size)
            }
        }
    }
}
