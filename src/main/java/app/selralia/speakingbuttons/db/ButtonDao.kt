/*
 * Room access to the button_data table, keyed and ordered by button number; Flow queries re-emit
 * when the table changes, the plain queries run once and block their caller.
 */
package app.selralia.speakingbuttons.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

@Dao
interface ButtonDao {
    @get:Query("SELECT * FROM button_data ORDER BY number ASC")
    val allButtons: Flow<List<ButtonData>>

    @Query("SELECT COUNT(*) FROM button_data")
    fun getNumberOfButtons(): Long

    /**
     * The buttons numbered 1 to n, in order: with buttons 1..6 stored and n = 4, buttons 1..4.
     */
    @Query("SELECT * FROM button_data WHERE number <= :n ORDER BY number ASC")
    fun loadNButtons(n: Int): List<ButtonData>

    /**
     * Same rows as loadNButtons, but as a Flow that re-emits after each table change.
     */
    @Query("SELECT * FROM button_data WHERE number <= :n ORDER BY number ASC")
    fun getNButtons(n: Int): Flow<List<ButtonData>>

    /**
     * REPLACE overwrites any row with the same number instead of failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(buttonData: ButtonData)

    @Update(entity = ButtonData::class)
    suspend fun update(buttonData: ButtonData)

    @Query("DELETE FROM button_data")
    suspend fun deleteAll()
}
