/*
 * Runs caller-supplied queries against the database from an SQLiteOpenHelper, opening a writable
 * connection just for the call and closing it afterwards. While a query runs, the open connection
 * is kept in database. A query that calls back into this executor therefore reuses that connection
 * instead of opening and closing a second one.
 */
package jp.lorlevik.fluctsdk.internal.database;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;

public class SqlExecutor {
    @NonNull
    public final SQLiteOpenHelper helper;
    @Nullable
    public SQLiteDatabase database;

    public SqlExecutor(@NonNull final SQLiteOpenHelper helper) {
        this.helper = helper;
    }

    public long executeLong(@NonNull final LongQuery longQuery) {
        if (isDatabaseClosed()) {
            database = helper.getWritableDatabase();
            try {
                return longQuery.query(database);
            } finally {
                database.close();
                database = null;
            }
        } else {
            return longQuery.query(database);
        }
    }

    @NonNull
    public <T> List<T> executeList(@NonNull final ListQuery<T> listQuery) {
        if (isDatabaseClosed()) {
            database = helper.getWritableDatabase();
            try {
                return listQuery.query(database);
            } finally {
                database.close();
                database = null;
            }
        } else {
            return listQuery.query(database);
        }
    }

    public final boolean isDatabaseClosed() {
        return database == null || !database.isOpen();
    }

    public interface ListQuery<T> {
        @NonNull
        List<T> query(@NonNull SQLiteDatabase database);
    }

    public interface LongQuery {
        long query(@NonNull SQLiteDatabase database);
    }
}
