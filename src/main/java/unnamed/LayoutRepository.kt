package unnamed

import android.content.Context
import android.net.Uri
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import org.json.JSONObject
import java.io.File
import java.net.URL
import java.util.Locale

/**
 * Keeps the boards in one JSON file, `layouts.json` in the app's files dir. Order in the file is
 * the order on screen. Every write publishes the new list through [layouts].
 */
class LayoutRepository(context: Context) {
    private val appContext = context.applicationContext
    private val file = File(appContext.filesDir, "layouts.json")
    private val _layouts = MutableLiveData(getAll())
    val layouts: LiveData<List<LayoutModel>> get() = _layouts

    @Synchronized
    fun getAll(): List<LayoutModel> =
        if (file.exists()) LayoutModel.listFromJson(JSONObject(file.readText())) else emptyList()

    fun findById(id: Long): LayoutModel? = getAll().firstOrNull { it.id == id }

    /** Stores [layout] at the end; a board without an id, or whose id is taken, gets a new one. */
    @Synchronized
    fun add(layout: LayoutModel): LayoutModel {
        val all = getAll()
        if (layout.id <= 0L || all.any { it.id == layout.id }) {
            layout.id = (all.maxOfOrNull { it.id } ?: 0L) + 1L
        }
        write(all + layout)
        return layout
    }

    @Synchronized
    fun update(layout: LayoutModel) {
        write(getAll().map { if (it.id == layout.id) layout else it })
    }

    @Synchronized
    fun delete(id: Long) {
        write(getAll().filter { it.id != id })
    }

    /** Stores the boards in the given order. */
    @Synchronized
    fun saveOrder(layouts: List<LayoutModel>) {
        write(layouts)
    }

    /**
     * Reads the board JSON that [layout]'s importSource points at (content: and file: through the
     * ContentResolver, http and https through URL), stores its buttons (and grid size, where given)
     * and clears importSource.
     */
    fun loadContent(layout: LayoutModel) {
        val source = layout.importSource ?: return
        val uri = Uri.parse(source)
        val text = when (uri.scheme) {
            "http", "https" -> URL(source).openStream()
            else -> appContext.contentResolver.openInputStream(uri)
        }?.bufferedReader()?.use { it.readText() } ?: throw IllegalStateException("Cannot read $source")
        val json = JSONObject(text)
        layout.buttons = LayoutModel.fromJson(json).buttons
        layout.maxRows = json.optInt("maxRows", layout.maxRows)
        layout.maxCols = json.optInt("maxCols", layout.maxCols)
        layout.importSource = null
        update(layout)
    }

    private fun write(layouts: List<LayoutModel>) {
        file.writeText(LayoutModel.listToJson(layouts).toString())
        _layouts.postValue(layouts)
    }

    companion object {
        /** The languages of the stored buttons, each with its name in its own language. */
        @JvmStatic
        fun availableLocales(repository: LayoutRepository): List<Pair<Locale, String>> =
            repository.getAll().flatMap { layout -> layout.buttons.mapNotNull { it.language } }
                .filter { it.isNotBlank() }
                .distinct()
                .map { Locale.forLanguageTag(it) }
                .map { it to it.getDisplayName(it) }
    }
}
