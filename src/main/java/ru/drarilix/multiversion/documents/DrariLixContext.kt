package ru.drarilix.multiversion.documents

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.os.Parcel
import android.os.Parcelable
import android.widget.Toast
import java.util.Currency
import java.util.Locale
import ru.drarilix.common.CommonAppPreferences
import ru.drarilix.multiversion.Globals
import ru.drarilix.multiversion.database.DatabaseParams
import ru.drarilix.multiversion.database.DbModel
import ru.drarilix.multiversion.preferences.UserSettings

/**
 * The Android context together with the open database (its parameters and connection) that
 * documents, dbobjects and widgets work with.
 */
open class DrariLixContext(
    val context: Context,
    val dbParams: DatabaseParams,
    val db: SQLiteDatabase
) : Parcelable {

    /**
     * Version-specific data model: 5.5 databases get the 5.5 model (ru.belrorex), all others the
     * 5.4 one (ru.pelsatro). Found by name, as DBManager finds the document list, so the shared
     * code does not depend on the version packages.
     */
    val dbModel: DbModel by lazy {
        val name = if (dbParams.version == "5.5") "ru.belrorex.database.DbModel" else "ru.pelsatro.database.DbModel"
        Class.forName(name).getConstructor(DrariLixContext::class.java).newInstance(this) as DbModel
    }

    /** The interface locale chosen in the application settings. */
    val locale: Locale
        get() = CommonAppPreferences(context, false).getLocale()

    /** The currency from the database settings, else the currency of the default locale. */
    val currency: Currency
        get() = UserSettings.getCurrency(db) ?: Currency.getInstance(Locale.getDefault())

    fun getString(resId: Int): String = context.getString(resId)

    /** Shows a short message to the user. */
    fun message(text: String) {
        Toast.makeText(context, text, Toast.LENGTH_LONG).show()
    }

    /**
     * Checked when a goods line is saved with the rest check in force: when the settings demand
     * that the rests of goods at the client be taken (КонтролироватьСборОстатков), the message
     * that they must be taken; null when saving may go on.
     */
    fun checkGoodsRemainedInDocument(): String? =
        if (UserSettings.isRestsMustBeTaken(db)) getString(ru.drarilix.resources.R.string.msgMustTakeGoodRests)
        else null

    override fun describeContents() = 0

    // Nothing travels in the parcel: a Context and an SQLiteDatabase cannot be parcelled, so the
    // reader attaches to the application context and the current database.
    override fun writeToParcel(dest: Parcel, flags: Int) {
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<DrariLixContext> = object : Parcelable.Creator<DrariLixContext> {
            override fun createFromParcel(source: Parcel): DrariLixContext {
                val params = Globals.CurrentDatabase!!
                return DrariLixContext(Globals.context, params, params.Database!!)
            }

            override fun newArray(size: Int): Array<DrariLixContext?> = arrayOfNulls(size)
        }
    }
}
