/*
 * Builds the Room database that holds the single `button_data` table at schema version 2 and hands
 * out its DAO. createOpenHelper plugs in a delegate that creates the tables on a fresh install,
 * drops the table on destructive migration, and on open records the database, starts invalidation
 * tracking and notifies callbacks. Before use, the stored table is checked against the expected
 * columns. getAutoMigrations supplies the single step from version 1 to 2. The invalidation
 * tracker watches `button_data`, which is what lets the DAO's Flow queries re-emit after writes.
 */
package app.selralia.speakingbuttons.db;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class ButtonDatabase_Impl extends ButtonDatabase {
    /**
     * The field is volatile so that the unlocked fast path in buttonDao sees a fully built
     * instance.
     */
    private volatile ButtonDao _buttonDao;

    @Override // androidx.room.RoomDatabase
    protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
        // The delegate expects schema version 2. The first hash passed below is the same value
        // written into room_master_table at creation, and the open helper compares the two to
        // detect a schema mismatch.
        RoomOpenHelper roomOpenHelper = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(2) {
            @Override // androidx.room.RoomOpenHelper.Delegate
            public void createAllTables(SupportSQLiteDatabase db) {
                // Number is the primary key, so there is at most one row per button number, and
                // every other column allows NULL.
                db.execSQL("CREATE TABLE IF NOT EXISTS `button_data` (`number` INTEGER NOT NULL, `color` INTEGER, `text` TEXT, `language` TEXT, `font_size` INTEGER, PRIMARY KEY(`number`))");
                db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'a2266c6370c11875812bb4ef81d5eaf7')");
            }

            @Override // androidx.room.RoomOpenHelper.Delegate
            public void dropAllTables(SupportSQLiteDatabase db) {
                db.execSQL("DROP TABLE IF EXISTS `button_data`");
                // Registered callbacks are told only after the table has been dropped, so they see
                // the emptied database.
                if (ButtonDatabase_Impl.this.mCallbacks != null) {
                    Iterator it = ButtonDatabase_Impl.this.mCallbacks.iterator();
                    while (it.hasNext()) {
                        ((RoomDatabase.Callback) it.next()).onDestructiveMigration(db);
                    }
                }
            }

            @Override // androidx.room.RoomOpenHelper.Delegate
            public void onCreate(SupportSQLiteDatabase db) {
                if (ButtonDatabase_Impl.this.mCallbacks != null) {
                    Iterator it = ButtonDatabase_Impl.this.mCallbacks.iterator();
                    while (it.hasNext()) {
                        ((RoomDatabase.Callback) it.next()).onCreate(db);
                    }
                }
            }

            @Override // androidx.room.RoomOpenHelper.Delegate
            public void onOpen(SupportSQLiteDatabase db) {
                // The database is stored and the invalidation tracker is set up before the
                // callbacks run, so callback code can already query and observe changes.
                ButtonDatabase_Impl.this.mDatabase = db;
                ButtonDatabase_Impl.this.internalInitInvalidationTracker(db);
                if (ButtonDatabase_Impl.this.mCallbacks != null) {
                    Iterator it = ButtonDatabase_Impl.this.mCallbacks.iterator();
                    while (it.hasNext()) {
                        ((RoomDatabase.Callback) it.next()).onOpen(db);
                    }
                }
            }

            @Override // androidx.room.RoomOpenHelper.Delegate
            public void onPreMigrate(SupportSQLiteDatabase db) {
                // FTS sync triggers are removed before any migration step runs.
                DBUtil.dropFtsSyncTriggers(db);
            }

            @Override // androidx.room.RoomOpenHelper.Delegate
            public void onPostMigrate(SupportSQLiteDatabase db) {
            }

            @Override // androidx.room.RoomOpenHelper.Delegate
            public RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase db) {
                // The first boolean on each Column is the NOT NULL flag, and primary key position
                // 1 makes number the only key. Any difference from what TableInfo.read finds makes
                // validation fail, and the message contains both descriptions.
                HashMap columns = new HashMap(5);
                columns.put("number", new TableInfo.Column("number", "INTEGER", true, 1, null, 1));
                columns.put("color", new TableInfo.Column("color", "INTEGER", false, 0, null, 1));
                columns.put("text", new TableInfo.Column("text", "TEXT", false, 0, null, 1));
                columns.put("language", new TableInfo.Column("language", "TEXT", false, 0, null, 1));
                columns.put("font_size", new TableInfo.Column("font_size", "INTEGER", false, 0, null, 1));
                HashSet foreignKeys = new HashSet(0);
                HashSet indices = new HashSet(0);
                TableInfo expected = new TableInfo("button_data", columns, foreignKeys, indices);
                TableInfo existing = TableInfo.read(db, "button_data");
                if (expected.equals(existing)) {
                    return new RoomOpenHelper.ValidationResult(true, null);
                }
                return new RoomOpenHelper.ValidationResult(false, "button_data(app.selralia.speakingbuttons.db.ButtonData).\n Expected:\n" + expected + "\n Found:\n" + existing);
            }
        }, "a2266c6370c11875812bb4ef81d5eaf7", "dad26122156892ab38dc60f9d5891fbe");
        SupportSQLiteOpenHelper.Configuration.Builder builder = SupportSQLiteOpenHelper.Configuration.builder(configuration.context);
        builder.name(configuration.name).callback(roomOpenHelper);
        return configuration.sqliteOpenHelperFactory.create(builder.build());
    }

    @Override // androidx.room.RoomDatabase
    protected InvalidationTracker createInvalidationTracker() {
        // The two empty maps mean there are no shadow tables and no views, so only `button_data`
        // is observed.
        return new InvalidationTracker(this, new HashMap(0), new HashMap(0), "button_data");
    }

    @Override // androidx.room.RoomDatabase
    public void clearAllTables() {
        // This throws when called on the main thread.
        super.assertNotMainThread();
        SupportSQLiteDatabase writableDatabase = super.getOpenHelper().getWritableDatabase();
        try {
            super.beginTransaction();
            writableDatabase.execSQL("DELETE FROM `button_data`");
            super.setTransactionSuccessful();
        } finally {
            super.endTransaction();
            // After the delete, a full WAL checkpoint and VACUUM shrink the file. VACUUM is
            // skipped while an outer transaction is still open, because SQLite does not allow
            // VACUUM inside a transaction.
            writableDatabase.query("PRAGMA wal_checkpoint(FULL)").close();
            if (!writableDatabase.inTransaction()) {
                writableDatabase.execSQL("VACUUM");
            }
        }
    }

    @Override // androidx.room.RoomDatabase
    protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
        HashMap converters = new HashMap();
        converters.put(ButtonDao.class, ButtonDao_Impl.getRequiredConverters());
        return converters;
    }

    @Override // androidx.room.RoomDatabase
    public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
        return new HashSet();
    }

    @Override // androidx.room.RoomDatabase
    public List<Migration> getAutoMigrations(Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecsMap) {
        ArrayList migrations = new ArrayList();
        // This is the only migration. Opening a version 1 database runs it to reach version 2.
        migrations.add(new ButtonDatabase_AutoMigration_1_2_Impl());
        return migrations;
    }

    @Override // app.selralia.speakingbuttons.db.ButtonDatabase
    public ButtonDao buttonDao() {
        ButtonDao buttonDao;
        // Double-checked locking: the unlocked read handles the common case, and the check inside
        // the lock makes sure only one ButtonDao_Impl is ever created.
        if (this._buttonDao != null) {
            return this._buttonDao;
        }
        synchronized (this) {
            if (this._buttonDao == null) {
                this._buttonDao = new ButtonDao_Impl(this);
            }
            buttonDao = this._buttonDao;
        }
        return buttonDao;
    }
}
