/*
 * Holds one board and converts it to and from the org.json form used by the boards file and
 * backups. toJson writes every field, using JSON null for absent values. fromJson fills defaults
 * for missing keys, and the list helpers wrap the boards in a layouts array.
 */
package unnamed

import app.selralia.speakingbuttons.db.ButtonData
import org.json.JSONArray
import org.json.JSONObject

/** One board ("layout"): its buttons, in a grid of at most maxRows x maxCols. */
class LayoutModel(
    @JvmField var id: Long,
    @JvmField var name: String,
    @JvmField var importSource: String?,
    @JvmField var isTopLevel: Boolean,
    @JvmField var maxRows: Int,
    @JvmField var maxCols: Int,
    @JvmField var buttons: List<ButtonData>
) {
    /**
     * Writes the same keys that fromJson reads, so a board keeps its fields and its button order
     * through a round trip.
     */
    fun toJson(): JSONObject = JSONObject()
        .put("id", id)
        .put("name", name)
        .put("topLevel", isTopLevel)
        .put("maxRows", maxRows)
        .put("maxCols", maxCols)
        .put("importSource", importSource ?: JSONObject.NULL)
        .put("buttons", JSONArray(buttons.map { button ->
            JSONObject()
                .put("number", button.number)
                .put("text", button.text ?: JSONObject.NULL)
                .put("color", button.color ?: JSONObject.NULL)
                .put("language", button.language ?: JSONObject.NULL)
                .put("fontSize", button.fontSize ?: JSONObject.NULL)
        }))

    companion object {
        @JvmStatic
        fun fromJson(json: JSONObject): LayoutModel {
            // A missing buttons array gives a board with no buttons rather than an error.
            val array = json.optJSONArray("buttons") ?: JSONArray()
            val buttons = (0 until array.length()).map { i ->
                val button = array.getJSONObject(i)
                // number defaults to the 1-based position, so the third entry without one gets 3.
                // The other fields become null when missing or JSON null; a value that cannot be
                // read as a number makes getInt throw JSONException.
                ButtonData(
                    button.optInt("number", i + 1),
                    if (button.isNull("color")) null else button.getInt("color"),
                    if (button.isNull("text")) null else button.getString("text"),
                    if (button.isNull("language")) null else button.getString("language"),
                    if (button.isNull("fontSize")) null else button.getInt("fontSize")
                )
            }
            // A missing id becomes 0, which LayoutRepository.add replaces with a new id. topLevel
            // defaults to true and the grid size to 1 x 1.
            return LayoutModel(
                json.optLong("id", 0L),
                json.optString("name", ""),
                if (json.isNull("importSource")) null else json.getString("importSource"),
                json.optBoolean("topLevel", true),
                json.optInt("maxRows", 1),
                json.optInt("maxCols", 1),
                buttons
            )
        }

        /** Reads `{"layouts":[board, ...]}`, the form of the boards file and of a backup. */
        @JvmStatic
        fun listFromJson(json: JSONObject): List<LayoutModel> {
            // A missing layouts array reads as an empty list; one malformed board entry throws and
            // fails the whole list.
            val array = json.optJSONArray("layouts") ?: JSONArray()
            return (0 until array.length()).map { fromJson(array.getJSONObject(it)) }
        }

        @JvmStatic
        fun listToJson(layouts: List<LayoutModel>): JSONObject =
            JSONObject().put("layouts", JSONArray(layouts.map { it.toJson() }))
    }
}
