package app.selralia.speakingbuttons.db

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.withContext

class ButtonRepository(private val database: ButtonDatabase) {
    private val dbScope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    private val buttonDao = database.buttonDao()

    // Suspend fun means this function can only be called from a coroutine or another suspend fun
    suspend fun loadNButtons(n: Int): List<ButtonData> {
        // Runs in the IO scope and seeds the table first if it's empty
        return withContext(dbScope.coroutineContext) {
            // This runs before every load, so the first load on an empty table returns a seeded
            // row. It costs one COUNT query per call.
            database.populateDatabaseIfEmpty(buttonDao)
            buttonDao.loadNButtons(n)
        }
    }

    suspend fun update(button: ButtonData) {
        buttonDao.update(button)
    }
}
