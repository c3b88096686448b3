/*
 * Carries a remote playlist's title, section count, description, image and file URLs across
 * Android Parcels; the Parcel constructor must read fields in the order writeToParcel writes them.
 */
package com.jalrafen.audiobible.data.playlist

import android.os.Parcel
import android.os.Parcelable

class RemotePlaylist(
    val title: String?,
    val sections: Int,
    val description: String?,
    val thumbnailURL: String?,
    val thumbnailDarkURL: String?,
    val bannerURL: String?,
    val fileURL: String?
): Parcelable {
    constructor(parcel: Parcel) : this(
        parcel.readString(),
        parcel.readInt(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString()
    )

    /**
     * A null destination writes nothing, since each call is skipped by the safe call.
     */
    override fun writeToParcel(dest: Parcel?, flags: Int) {
        dest?.writeString(title)
        dest?.writeInt(sections)
        dest?.writeString(description)
        dest?.writeString(thumbnailURL)
        dest?.writeString(thumbnailDarkURL)
        dest?.writeString(bannerURL)
        dest?.writeString(fileURL)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Named CREATOR so Android's Parcelable lookup finds it; newArray returns an all-null array of
     * the given size.
     */
    companion object CREATOR : Parcelable.Creator<RemotePlaylist> {
        override fun createFromParcel(parcel: Parcel): RemotePlaylist {
            return RemotePlaylist(parcel)
        }

        override fun newArray(size: Int): Array<RemotePlaylist?> {
            return arrayOfNulls(size)
        }
    }
}
