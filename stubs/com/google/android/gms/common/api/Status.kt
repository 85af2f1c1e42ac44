// Stand-in for Google Play services' Status (a device service): the status code that travels
// in the SMS_RETRIEVED broadcast's extras: 0 success, 15 timeout.
package com.google.android.gms.common.api

import android.os.Parcel
import android.os.Parcelable

/**
 * Holds only the code; Play services' Status also carries message and resolution.
 */
class Status(val statusCode: Int) : Parcelable {
    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) = dest.writeInt(statusCode)

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<Status> {
            override fun createFromParcel(source: Parcel) = Status(source.readInt())

            override fun newArray(size: Int) = arrayOfNulls<Status>(size)
        }
    }
}
