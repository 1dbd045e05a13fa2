package app.sqlite;

import android.database.sqlite.SQLiteProgram;

import androidx.sqlite.db.SupportSQLiteProgram;

/**
 * Adapts an SQLiteProgram to the SupportSQLiteProgram calls. Android bind indexes are 1-based, and
 * bindString/bindBlob reject null, so null values must go through bindNull.
 */
class ProgramBinder implements SupportSQLiteProgram {
    private final SQLiteProgram program;

    ProgramBinder(SQLiteProgram statement) {
        this.program = statement;
    }

    @Override
    public void bindBlob(int index, byte[] value) {
        this.program.bindBlob(index, value);
    }

    /**
     * Releases the wrapped program. No bind call may follow.
     */
    @Override
    public void close() {
        this.program.close();
    }

    @Override
    public void bindString(int index, String value) {
        this.program.bindString(index, value);
    }

    /**
     * Binds SQL NULL at the given 1-based index.
     */
    @Override
    public void bindNull(int index) {
        this.program.bindNull(index);
    }

    @Override
    public void bindDouble(int index, double value) {
        this.program.bindDouble(index, value);
    }

    @Override
    public void bindLong(int index, long value) {
        this.program.bindLong(index, value);
    }

    @Override
    public void clearBindings() {
        this.program.clearBindings();
    }
}
