package app.sqlite;

import android.database.sqlite.SQLiteProgram;

/**
 * Adapts an SQLiteProgram to the f1.d_2 binding calls. Android bind indexes are 1-based, and
 * bindString/bindBlob reject null, so null values must go through r.
 */
class ProgramBinder implements f1.d_2 {
    private final SQLiteProgram program;

    ProgramBinder(SQLiteProgram statement) {
        this.program = statement;
    }

    @Override
    public void D(int index, byte[] value) {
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
    public void l(int index, String value) {
        this.program.bindString(index, value);
    }

    /**
     * Binds SQL NULL at the given 1-based index.
     */
    @Override
    public void r(int index) {
        this.program.bindNull(index);
    }

    @Override
    public void s(int index, double value) {
        this.program.bindDouble(index, value);
    }

    @Override
    public void z(int index, long value) {
        this.program.bindLong(index, value);
    }
}
