/*
 * Adapts an SQLiteStatement to SupportSQLiteStatement. The binding calls are inherited from
 * ProgramBinder, which is given this same statement, while the execute and simple query calls
 * forward to the statement kept here.
 */
package app.sqlite;

import android.database.sqlite.SQLiteStatement;

import androidx.sqlite.db.SupportSQLiteStatement;

class StatementWrapper extends ProgramBinder implements SupportSQLiteStatement {
    /**
     * This field keeps the SQLiteStatement type because the parent holds the same object only as
     * an SQLiteProgram, which lacks the execute methods.
     */
    private final SQLiteStatement statement;

    StatementWrapper(SQLiteStatement statement) {
        super(statement);
        this.statement = statement;
    }

    @Override
    public long executeInsert() {
        return this.statement.executeInsert();
    }

    @Override
    public int executeUpdateDelete() {
        return this.statement.executeUpdateDelete();
    }

    @Override
    public void execute() {
        this.statement.execute();
    }

    @Override
    public long simpleQueryForLong() {
        return this.statement.simpleQueryForLong();
    }

    @Override
    public String simpleQueryForString() {
        return this.statement.simpleQueryForString();
    }
}
