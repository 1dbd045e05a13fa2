package app.sqlite;

import android.database.sqlite.SQLiteStatement;

import f1.f_2;

/**
 * Keeps a second, typed reference because the superclass only holds the SQLiteProgram view, which
 * cannot execute.
 */
class StatementWrapper extends ProgramBinder implements f_2 {
    private final SQLiteStatement statement;

    StatementWrapper(SQLiteStatement statement) {
        super(statement);
        this.statement = statement;
    }

    /**
     * Returns the new row ID, or -1 if the insert failed.
     */
    @Override
    public long I() {
        return this.statement.executeInsert();
    }

    /**
     * Returns the number of rows changed by an UPDATE or DELETE.
     */
    @Override
    public int o() {
        return this.statement.executeUpdateDelete();
    }
}
