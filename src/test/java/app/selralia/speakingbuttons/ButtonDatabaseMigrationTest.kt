package app.selralia.speakingbuttons

import android.database.sqlite.SQLiteDatabase
import org.robolectric.RuntimeEnvironment
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ButtonDatabaseMigrationTest {
    @Test
    fun aVersionOneFileIsMigratedToVersionTwo() {
        resetButtonDatabase()
        val app = RuntimeEnvironment.getApplication() as SpeakingButtonsApp
        val file = app.getDatabasePath("buttons_database")
        file.parentFile!!.mkdirs()
        SQLiteDatabase.openOrCreateDatabase(file, null).use { db ->
            db.execSQL("CREATE TABLE `button_data` (`number` INTEGER NOT NULL, `color` INTEGER, `text` TEXT, `language` TEXT, PRIMARY KEY(`number`))")
            db.execSQL("INSERT INTO button_data VALUES (1, -3155748, 'Tea', 'en')")
            db.version = 1
        }

        val button = runBlocking { app.repository.loadNButtons(1) }.single()
        assertEquals("Tea", button.text)
        assertEquals(null, button.fontSize)
        SQLiteDatabase.openDatabase(file.path, null, SQLiteDatabase.OPEN_READONLY).use { assertEquals(2, it.version) }
    }
}
