package app.selralia.speakingbuttons.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

@Dao
interface ButtonDao {
    /**
     * The Flow emits again whenever the table changes.
     */
    @get:Query("SELECT * FROM button_data_table")
    val allButtons: Flow<List<ButtonData>>

    @Query("SELECT COUNT(*) FROM button_data_table")
    fun getNumberOfButtons(): Long

    /**
     * button_number is the primary key, so this returns at most one row, giving a list of size 0
     * or 1.
     */
    @Query("SELECT * FROM button_data_table WHERE button_number = :n LIMIT 1")
    fun loadNButtons(n: Int): List<ButtonData>

    @Query("SELECT * FROM button_data_table WHERE button_number = :n LIMIT 1")
    fun getNButtons(n: Int): Flow<List<ButtonData>>

    /**
     * REPLACE overwrites a row with the same button number, so inserting the same seed row twice
     * is harmless.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(buttonData: ButtonData)

    @Update(entity = ButtonData::class)
    suspend fun update(buttonData: ButtonData)

    @Query("DELETE FROM button_data_table")
    suspend fun deleteAll()
}
