package app.selralia.speakingbuttons.db

import android.content.Context
import android.graphics.Color
import androidx.room.AutoMigration
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.sqlite.db.SupportSQLiteDatabase
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

@Database(entities = [ButtonData::class], version = 2, autoMigrations = [AutoMigration(from = 1, to = 2)])
abstract class ButtonDatabase : RoomDatabase() {
    abstract fun buttonDao(): ButtonDao

    private val seedLock = Mutex()

    /**
     * This seeds buttons 1 to 200, labelled "1" to "200", with the default color, no locale and
     * font size 16. It only runs when the table is completely empty, so a partly filled table is
     * left as it is.
     */
    suspend fun populateDatabaseIfEmpty(buttonDao: ButtonDao) = seedLock.withLock {
        if (buttonDao.getNumberOfButtons() == 0L) {
            for (i in 1..200) {
                val buttonData = ButtonData(i, Color.parseColor(ButtonData.DEFAULT_BUTTON_COLOR), "$i", null, 16)
                // The creation callback and the repository both seed, one after the other under
                // seedLock, so the second one finds the table full.
                buttonDao.insert(buttonData)
            }
        }
    }

    companion object {
        // Singleton prevents multiple instances of database opening at the same time.
        @Volatile
        private var INSTANCE: ButtonDatabase? = null

        fun getDatabase(
                context: Context,
                scope: CoroutineScope
        ): ButtonDatabase {
            // if the INSTANCE is not null, then return it,
            // if it is, then create the database, unless another thread did while this one waited
            return INSTANCE ?: synchronized(this) {
                val instance = INSTANCE ?: Room.databaseBuilder(
                                context.applicationContext,
                                ButtonDatabase::class.java,
                                "buttons_database"
                        )
                        .addCallback(WordDatabaseCallback(scope))
                        .build()
                INSTANCE = instance
                // return instance
                instance
            }
        }
    }

    private class WordDatabaseCallback(private val scope: CoroutineScope) : RoomDatabase.Callback() {
        override fun onCreate(db: SupportSQLiteDatabase) {
            super.onCreate(db)
            // If INSTANCE is still null here, seeding is skipped, and the repository's
            // loadNButtons seeds the table on its first call instead.
            INSTANCE?.let { database ->
                scope.launch {
                    val buttonDao = database.buttonDao()
                    database.populateDatabaseIfEmpty(buttonDao)
                }
            }
        }
    }
}
