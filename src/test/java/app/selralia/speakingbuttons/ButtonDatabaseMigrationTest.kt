/*
 * Checks, under Robolectric, how the button database opens from its real file in the app's
 * database folder. One test writes a version 1 file by hand and expects the app's repository to
 * migrate it to version 2, keeping the text and leaving the new font size empty. The other deletes
 * and recreates the database ten times and expects each first load to return all twelve seeded
 * buttons.
 */
package app.selralia.speakingbuttons

import android.database.sqlite.SQLiteDatabase
import app.selralia.speakingbuttons.db.ButtonDatabase
import app.selralia.speakingbuttons.db.ButtonRepository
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
        // The singleton is dropped first, so the next repository call opens this hand-made file
        // and not a cached connection.
        resetButtonDatabase()
        val app = RuntimeEnvironment.getApplication() as SpeakingButtonsApp
        val file = app.getDatabasePath("buttons_database")
        file.parentFile!!.mkdirs()
        SQLiteDatabase.openOrCreateDatabase(file, null).use { db ->
            db.execSQL("CREATE TABLE `button_data` (`number` INTEGER NOT NULL, `color` INTEGER, `text` TEXT, `language` TEXT, PRIMARY KEY(`number`))")
            db.execSQL("INSERT INTO button_data VALUES (1, -3155748, 'Tea', 'en')")
            // Version 1 is what makes the next open run the 1-to-2 upgrade.
            db.version = 1
        }

        val button = runBlocking { app.repository.loadNButtons(1) }.single()
        assertEquals("Tea", button.text)
        assertEquals(null, button.fontSize)
        // Reopening the file read-only shows the version the load left stored.
        SQLiteDatabase.openDatabase(file.path, null, SQLiteDatabase.OPEN_READONLY).use { assertEquals(2, it.version) }
    }

    @Test
    fun theFirstLoadOfAFreshDatabaseGetsEveryButton() {
        // The creation callback seeds too; a load that counts while it inserts once read a part of the table.
        val app = RuntimeEnvironment.getApplication() as SpeakingButtonsApp
        val sizes = (1..10).map {
            resetButtonDatabase()
            app.deleteDatabase("buttons_database")
            val database = ButtonDatabase.getDatabase(app, app.applicationScope)
            runBlocking { ButtonRepository(database).loadNButtons(12).size }.also { database.close() }
        }
        // Dropped once more so the last instance, already closed, is not left for later tests.
        resetButtonDatabase()
        assertEquals(List(10) { 12 }, sizes)
    }
}
