/*
 * Room row for one speaking button, keyed by its number, that is also Parcelable so it can travel
 * in a Parcel. writeToParcel and Creator.createFromParcel must keep the same field order; each
 * nullable Int is written as a 0/1 presence flag, followed by the value only when present.
 */
package app.selralia.speakingbuttons.db

import android.os.Parcel
import android.os.Parcelable
import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import java.util.Locale

@Entity(tableName = "button_data")
data class ButtonData(
        @PrimaryKey @ColumnInfo(name = "number") var number: Int,
        @ColumnInfo(name = "color") var color: Int?,
        @ColumnInfo(name = "text") var text: String?,
        @ColumnInfo(name = "language") var language: String?,
        @ColumnInfo(name = "font_size") var fontSize: Int?
) : Parcelable {

    fun getLocale(): Locale {
        // A null language falls back to the default locale's language; "fr" gives Locale("fr")
        // with no country.
        return Locale(language ?: Locale.getDefault().language)
    }

    fun getSpeak(): String {
        return text ?: ""
    }

    companion object {
        /**
         * Parsed with Color.parseColor when the database seeds its default buttons.
         */
        const val DEFAULT_BUTTON_COLOR = "#CFD8DC"

        @JvmField
        val CREATOR: Parcelable.Creator<ButtonData> = Creator()
    }

    class Creator : Parcelable.Creator<ButtonData> {
        override fun createFromParcel(parcel: Parcel): ButtonData {
            return ButtonData(
                parcel.readInt(),
                when (parcel.readInt() != 0) {
                    true -> parcel.readInt()
                    else -> null
                },
                parcel.readString(),
                parcel.readString(),
                when (parcel.readInt() != 0) {
                    true -> parcel.readInt()
                    else -> null
                }
            )
        }

        override fun newArray(size: Int): Array<ButtonData?> {
            return arrayOfNulls(size)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(number)
        // A null color writes just 0; color 42 writes 1 then 42.
        when (color == null) {
            true -> parcel.writeInt(0)
            false -> {
                parcel.writeInt(1)
                parcel.writeInt(color!!)
            }
        }
        parcel.writeString(text)
        parcel.writeString(language)
        when (fontSize == null) {
            true -> parcel.writeInt(0)
            false -> {
                parcel.writeInt(1)
                parcel.writeInt(fontSize!!)
            }
        }
    }
}
