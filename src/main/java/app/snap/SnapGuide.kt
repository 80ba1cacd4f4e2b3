/*
 * Describes one snap guide by axis, start position, kind and length, and writes it to and rebuilds
 * it from a Parcel in the same field order.
 */
package app.snap

import android.os.Parcel
import android.os.Parcelable
import com.prinovo.app.motion.scene.Vector2D

data class SnapGuide(
        val axis: Axis,
        val pos: Vector2D,
        val type : SnapType,
        val length: Float
) : Parcelable {
        /**
         * Places pos on the axis at the given length, e.g. X with 5 gives (5, 0), and also stores
         * that value as the length.
         */
        constructor(axis: Axis, length: Float, type: SnapType)
                : this(axis,
                if (axis.equals(Axis.X)) Vector2D(length, 0f) else Vector2D(0f, length),
                type,
                length
        )

        override fun describeContents(): Int {
                return 0
        }

        override fun writeToParcel(out: Parcel, flags: Int) {
                out.writeString(axis.name)
                pos.writeToParcel(out, flags)
                out.writeString(type.name)
                out.writeFloat(length)
        }

        companion object CREATOR : Parcelable.Creator<SnapGuide> {
                override fun createFromParcel(parcel: Parcel): SnapGuide {
                        // Reads the fields in writeToParcel's order: axis name, Vector2D, type
                        // name, then length; a null name string fails the !! check.
                        return SnapGuide(Axis.valueOf(parcel.readString()!!), Vector2D.CREATOR.createFromParcel(parcel), SnapType.valueOf(parcel.readString()!!), parcel.readFloat())
                }

                override fun newArray(size: Int): Array<SnapGuide?> {
                        return arrayOfNulls(size)
                }
        }
}
