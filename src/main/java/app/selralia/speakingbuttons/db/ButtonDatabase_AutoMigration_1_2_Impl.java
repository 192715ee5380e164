/*
 * Moves the database from schema version 1 to version 2 by adding a nullable `font_size` INTEGER
 * column to `button_data`, which leaves existing rows with NULL there.
 */
package app.selralia.speakingbuttons.db;

import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

final class ButtonDatabase_AutoMigration_1_2_Impl extends Migration {
    public ButtonDatabase_AutoMigration_1_2_Impl() {
        super(1, 2);
    }

    @Override // androidx.room.migration.Migration
    public void migrate(SupportSQLiteDatabase database) {
        database.execSQL("ALTER TABLE `button_data` ADD COLUMN `font_size` INTEGER DEFAULT NULL");
    }
}
