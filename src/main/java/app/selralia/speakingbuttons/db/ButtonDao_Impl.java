/*
 * Stores and reads button rows in the `button_data` table through Room, one row per ButtonData
 * keyed by its number. The three writes (insert, update, deleteAll) are each wrapped in a
 * Callable, handed to CoroutinesRoom.execute, and run inside their own transaction on the shared
 * RoomDatabase. Reads come in two kinds. getAllButtons and getNButtons return Flows that Room
 * re-runs whenever `button_data` is invalidated. loadNButtons and getNumberOfButtons are blocking
 * calls that must not run inside a suspending transaction. Every row read maps columns by name,
 * and SQL NULL becomes Java null for every column except number.
 */
package app.selralia.speakingbuttons.db;

import android.database.Cursor;

import androidx.room.CoroutinesRoom;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import kotlinx.coroutines.flow.Flow;

public final class ButtonDao_Impl implements ButtonDao {
    /**
     * All statements, transactions and cursors in this class go through this single database
     * instance.
     */
    private final RoomDatabase __db;
    private final EntityInsertionAdapter<ButtonData> __insertionAdapterOfButtonData;
    /**
     * This is a single reusable DELETE statement, so every acquire must be matched by a release
     * before the next caller can reuse it.
     */
    private final SharedSQLiteStatement __preparedStmtOfDeleteAll;
    private final EntityDeletionOrUpdateAdapter<ButtonData> __updateAdapterOfButtonData;

    public ButtonDao_Impl(final RoomDatabase __db) {
        this.__db = __db;
        // INSERT OR REPLACE means that inserting a button whose number already exists overwrites
        // that row instead of failing, because number is the primary key.
        this.__insertionAdapterOfButtonData = new EntityInsertionAdapter<ButtonData>(__db) {
            @Override // androidx.room.EntityInsertionAdapter
            protected String createQuery() {
                return "INSERT OR REPLACE INTO `button_data` (`number`,`color`,`text`,`language`,`font_size`) VALUES (?,?,?,?,?)";
            }

            @Override
            protected void bind(SupportSQLiteStatement statement, ButtonData value) {
                // Placeholders are 1-based and follow the column order of the query. Number is a
                // primitive and is always bound as a value, while each boxed field falls back to
                // bindNull when it is null.
                statement.bindLong(1, value.getNumber());
                if (value.getColor() == null) {
                    statement.bindNull(2);
                } else {
                    statement.bindLong(2, value.getColor().intValue());
                }
                if (value.getText() == null) {
                    statement.bindNull(3);
                } else {
                    statement.bindString(3, value.getText());
                }
                if (value.getLanguage() == null) {
                    statement.bindNull(4);
                } else {
                    statement.bindString(4, value.getLanguage());
                }
                if (value.getFontSize() == null) {
                    statement.bindNull(5);
                } else {
                    statement.bindLong(5, value.getFontSize().intValue());
                }
            }
        };
        // UPDATE OR REPLACE sets all five columns on the row whose number matches the entity's own
        // number.
        this.__updateAdapterOfButtonData = new EntityDeletionOrUpdateAdapter<ButtonData>(__db) {
            @Override // androidx.room.EntityDeletionOrUpdateAdapter
            protected String createQuery() {
                return "UPDATE OR REPLACE `button_data` SET `number` = ?,`color` = ?,`text` = ?,`language` = ?,`font_size` = ? WHERE `number` = ?";
            }

            @Override
            protected void bind(SupportSQLiteStatement statement, ButtonData value) {
                statement.bindLong(1, value.getNumber());
                if (value.getColor() == null) {
                    statement.bindNull(2);
                } else {
                    statement.bindLong(2, value.getColor().intValue());
                }
                if (value.getText() == null) {
                    statement.bindNull(3);
                } else {
                    statement.bindString(3, value.getText());
                }
                if (value.getLanguage() == null) {
                    statement.bindNull(4);
                } else {
                    statement.bindString(4, value.getLanguage());
                }
                if (value.getFontSize() == null) {
                    statement.bindNull(5);
                } else {
                    statement.bindLong(5, value.getFontSize().intValue());
                }
                // The sixth placeholder is the WHERE key. Because it is the same value as
                // placeholder 1, an update rewrites the row in place and never moves it to another
                // number.
                statement.bindLong(6, value.getNumber());
            }
        };
        // The statement has no placeholders, so it removes every row in one call.
        this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
            @Override // androidx.room.SharedSQLiteStatement
            public String createQuery() {
                return "DELETE FROM button_data";
            }
        };
    }

    /**
     * The true argument marks the work as transactional for CoroutinesRoom. The Callable then
     * brackets the insert with begin and end transaction calls, so a throwing insert is rolled
     * back.
     */
    @Override // app.selralia.speakingbuttons.db.ButtonDao
    public Object insert(final ButtonData buttonData, Continuation<? super Unit> continuation) {
        return CoroutinesRoom.execute(this.__db, true, new Callable<Unit>() {
            @Override // java.util.concurrent.Callable
            public Unit call() throws Exception {
                ButtonDao_Impl.this.__db.beginTransaction();
                try {
                    ButtonDao_Impl.this.__insertionAdapterOfButtonData.insert(buttonData);
                    // This line is only reached if the insert did not throw. If it is skipped,
                    // endTransaction in finally rolls the write back.
                    ButtonDao_Impl.this.__db.setTransactionSuccessful();
                    return Unit.INSTANCE;
                } finally {
                    ButtonDao_Impl.this.__db.endTransaction();
                }
            }
        }, continuation);
    }

    @Override // app.selralia.speakingbuttons.db.ButtonDao
    public Object update(final ButtonData buttonData, Continuation<? super Unit> continuation) {
        return CoroutinesRoom.execute(this.__db, true, new Callable<Unit>() {
            @Override // java.util.concurrent.Callable
            public Unit call() throws Exception {
                ButtonDao_Impl.this.__db.beginTransaction();
                try {
                    // handle returns the number of rows changed, but that value is dropped here.
                    // Updating a number that is not in the table changes nothing and raises no
                    // error.
                    ButtonDao_Impl.this.__updateAdapterOfButtonData.handle(buttonData);
                    ButtonDao_Impl.this.__db.setTransactionSuccessful();
                    return Unit.INSTANCE;
                } finally {
                    ButtonDao_Impl.this.__db.endTransaction();
                }
            }
        }, continuation);
    }

    @Override // app.selralia.speakingbuttons.db.ButtonDao
    public Object deleteAll(Continuation<? super Unit> continuation) {
        return CoroutinesRoom.execute(this.__db, true, new Callable<Unit>() {
            @Override // java.util.concurrent.Callable
            public Unit call() throws Exception {
                // The statement is acquired before the transaction starts and released in the
                // outer finally. That way it goes back to the shared slot even if the delete or
                // the transaction throws.
                SupportSQLiteStatement statement = ButtonDao_Impl.this.__preparedStmtOfDeleteAll.acquire();
                try {
                    ButtonDao_Impl.this.__db.beginTransaction();
                    try {
                        statement.executeUpdateDelete();
                        ButtonDao_Impl.this.__db.setTransactionSuccessful();
                        return Unit.INSTANCE;
                    } finally {
                        ButtonDao_Impl.this.__db.endTransaction();
                    }
                } finally {
                    ButtonDao_Impl.this.__preparedStmtOfDeleteAll.release(statement);
                }
            }
        }, continuation);
    }

    /**
     * The query is built once and reused every time Room re-runs call after `button_data` changes.
     * The false argument means the reads are not wrapped in a transaction, and the statement is
     * released only when the Callable is finalized.
     */
    @Override // app.selralia.speakingbuttons.db.ButtonDao
    public Flow<List<ButtonData>> getAllButtons() {
        final RoomSQLiteQuery statement = RoomSQLiteQuery.acquire("SELECT * FROM button_data ORDER BY number ASC", 0);
        return CoroutinesRoom.createFlow(this.__db, false, new String[]{"button_data"}, new Callable<List<ButtonData>>() {
            @Override
            protected void finalize() {
                statement.release();
            }

            @Override // java.util.concurrent.Callable
            public List<ButtonData> call() throws Exception {
                // Each emission opens a new cursor and closes it in finally, so an exception
                // during mapping still frees the cursor.
                Cursor cursor = DBUtil.query(ButtonDao_Impl.this.__db, statement, false, null);
                try {
                    // Columns are found by name, so the column order of SELECT * does not matter.
                    // A missing column throws instead of returning -1.
                    int numberIndex = CursorUtil.getColumnIndexOrThrow(cursor, "number");
                    int colorIndex = CursorUtil.getColumnIndexOrThrow(cursor, "color");
                    int textIndex = CursorUtil.getColumnIndexOrThrow(cursor, "text");
                    int languageIndex = CursorUtil.getColumnIndexOrThrow(cursor, "language");
                    int fontSizeIndex = CursorUtil.getColumnIndexOrThrow(cursor, "font_size");
                    // The list is sized from the row count. An empty table yields an empty list,
                    // never null.
                    ArrayList<ButtonData> buttons = new ArrayList<>(cursor.getCount());
                    while (cursor.moveToNext()) {
                        // Number is read with getInt and no null check because the column is NOT
                        // NULL.
                        int number = cursor.getInt(numberIndex);
                        Integer fontSize = null;
                        // isNull is checked first so that a NULL color stays null and is not read
                        // as 0.
                        Integer color = cursor.isNull(colorIndex) ? null : Integer.valueOf(cursor.getInt(colorIndex));
                        String text = cursor.isNull(textIndex) ? null : cursor.getString(textIndex);
                        String language = cursor.isNull(languageIndex) ? null : cursor.getString(languageIndex);
                        if (!cursor.isNull(fontSizeIndex)) {
                            fontSize = Integer.valueOf(cursor.getInt(fontSizeIndex));
                        }
                        buttons.add(new ButtonData(number, color, text, language, fontSize));
                    }
                    return buttons;
                } finally {
                    cursor.close();
                }
            }
        });
    }

    /**
     * This is a blocking read of every button whose number is at most n, in ascending order. For
     * example, with rows numbered 1, 2 and 5, n = 3 returns buttons 1 and 2.
     */
    @Override // app.selralia.speakingbuttons.db.ButtonDao
    public List<ButtonData> loadNButtons(int n) {
        RoomSQLiteQuery statement = RoomSQLiteQuery.acquire("SELECT * FROM button_data where number <= ? ORDER BY number ASC", 1);
        statement.bindLong(1, n);
        // This throws if the caller is inside a suspending transaction, so the blocking query
        // cannot run on that transaction's path.
        this.__db.assertNotSuspendingTransaction();
        Cursor cursor = DBUtil.query(this.__db, statement, false, null);
        try {
            int numberIndex = CursorUtil.getColumnIndexOrThrow(cursor, "number");
            int colorIndex = CursorUtil.getColumnIndexOrThrow(cursor, "color");
            int textIndex = CursorUtil.getColumnIndexOrThrow(cursor, "text");
            int languageIndex = CursorUtil.getColumnIndexOrThrow(cursor, "language");
            int fontSizeIndex = CursorUtil.getColumnIndexOrThrow(cursor, "font_size");
            ArrayList<ButtonData> buttons = new ArrayList<>(cursor.getCount());
            while (cursor.moveToNext()) {
                int number = cursor.getInt(numberIndex);
                Integer fontSize = null;
                Integer color = cursor.isNull(colorIndex) ? null : Integer.valueOf(cursor.getInt(colorIndex));
                String text = cursor.isNull(textIndex) ? null : cursor.getString(textIndex);
                String language = cursor.isNull(languageIndex) ? null : cursor.getString(languageIndex);
                if (!cursor.isNull(fontSizeIndex)) {
                    fontSize = Integer.valueOf(cursor.getInt(fontSizeIndex));
                }
                buttons.add(new ButtonData(number, color, text, language, fontSize));
            }
            return buttons;
        } finally {
            cursor.close();
            // Unlike the Flow queries, this statement is used once and released together with the
            // cursor.
            statement.release();
        }
    }

    /**
     * This applies the same filter as loadNButtons, but as a Flow. n is bound once at this point,
     * so a different limit needs a new call and a new Flow.
     */
    @Override // app.selralia.speakingbuttons.db.ButtonDao
    public Flow<List<ButtonData>> getNButtons(int n) {
        final RoomSQLiteQuery statement = RoomSQLiteQuery.acquire("SELECT * FROM button_data where number <= ? ORDER BY number ASC", 1);
        statement.bindLong(1, n);
        return CoroutinesRoom.createFlow(this.__db, false, new String[]{"button_data"}, new Callable<List<ButtonData>>() {
            @Override
            protected void finalize() {
                statement.release();
            }

            @Override // java.util.concurrent.Callable
            public List<ButtonData> call() throws Exception {
                Cursor cursor = DBUtil.query(ButtonDao_Impl.this.__db, statement, false, null);
                try {
                    int numberIndex = CursorUtil.getColumnIndexOrThrow(cursor, "number");
                    int colorIndex = CursorUtil.getColumnIndexOrThrow(cursor, "color");
                    int textIndex = CursorUtil.getColumnIndexOrThrow(cursor, "text");
                    int languageIndex = CursorUtil.getColumnIndexOrThrow(cursor, "language");
                    int fontSizeIndex = CursorUtil.getColumnIndexOrThrow(cursor, "font_size");
                    ArrayList<ButtonData> buttons = new ArrayList<>(cursor.getCount());
                    while (cursor.moveToNext()) {
                        int number = cursor.getInt(numberIndex);
                        Integer fontSize = null;
                        Integer color = cursor.isNull(colorIndex) ? null : Integer.valueOf(cursor.getInt(colorIndex));
                        String text = cursor.isNull(textIndex) ? null : cursor.getString(textIndex);
                        String language = cursor.isNull(languageIndex) ? null : cursor.getString(languageIndex);
                        if (!cursor.isNull(fontSizeIndex)) {
                            fontSize = Integer.valueOf(cursor.getInt(fontSizeIndex));
                        }
                        buttons.add(new ButtonData(number, color, text, language, fontSize));
                    }
                    return buttons;
                } finally {
                    cursor.close();
                }
            }
        });
    }

    /**
     * This blocks the calling thread and has the same suspending-transaction restriction as
     * loadNButtons.
     */
    @Override // app.selralia.speakingbuttons.db.ButtonDao
    public long getNumberOfButtons() {
        RoomSQLiteQuery statement = RoomSQLiteQuery.acquire("SELECT COUNT(*) FROM button_data", 0);
        this.__db.assertNotSuspendingTransaction();
        Cursor cursor = DBUtil.query(this.__db, statement, false, null);
        try {
            // COUNT(*) returns one row even for an empty table, giving 0. The 0L fallback only
            // applies when the cursor has no row at all.
            long count = cursor.moveToFirst() ? cursor.getLong(0) : 0L;
            return count;
        } finally {
            cursor.close();
            statement.release();
        }
    }

    /**
     * The list is empty because every column maps to int, Integer or String, so no type converters
     * are needed.
     */
    public static List<Class<?>> getRequiredConverters() {
        return Collections.emptyList();
    }
}
