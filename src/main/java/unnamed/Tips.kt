package unnamed

import android.content.Context
import android.content.SharedPreferences
import app.selralia.speakingbuttons.R
import org.json.JSONArray
import org.json.JSONException

/** One tip of the tips card; [url] is its Learn more / Watch video link. */
class TipItem(val id: String, val title: String, val message: String, val url: String?)

/** A tips catalog: a JSON array of `{"id","title","message","url"?}`. */
object TipCatalog {
    /** The tips in [json]; null for null, blank or invalid text. */
    @JvmStatic
    fun parse(json: String?): List<TipItem>? {
        if (json.isNullOrBlank()) return null
        return try {
            val array = JSONArray(json)
            (0 until array.length()).map { i ->
                val tip = array.getJSONObject(i)
                TipItem(
                    tip.getString("id"),
                    tip.getString("title"),
                    tip.getString("message"),
                    if (tip.isNull("url")) null else tip.getString("url")
                )
            }
        } catch (e: JSONException) {
            null
        }
    }
}

/** Where the tips keep their settings ([prefs], the WidgetPrefs file) and the built-in catalog. */
class TipsStore(context: Context) {
    val prefs: SharedPreferences = WidgetPrefs.get(context)

    /** The built-in English catalog. */
    val defaultCatalogJson: String =
        context.resources.openRawResource(R.raw.tips_default).bufferedReader().use { it.readText() }
}

/** The tips card's state for one visit of the app; it starts with a tip requested. */
class TipVisitState {
    var dismissed = false
    var currentTipId: String? = null
    var newTipRequested = true
}
