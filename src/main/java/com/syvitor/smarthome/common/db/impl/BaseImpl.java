/*
 * Base for the table classes. Each subclass gets the shared database from DatabaseManager and
 * overrides insert for a single row. insertAll wraps repeated insert calls in one transaction,
 * guarded by a semaphore with one permit.
 */
package com.syvitor.smarthome.common.db.impl;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.util.List;
import java.util.concurrent.Semaphore;

import database.DatabaseManager;

public abstract class BaseImpl<M> {
    protected SQLiteDatabase database;
    protected Context context;
    /**
     * The permit belongs to each instance, so it serialises only the insertAll calls made on the
     * same object.
     */
    protected Semaphore writeLock = new Semaphore(1);

    public BaseImpl(Context context) {
        this.context = context;
        database = DatabaseManager.getInstance(context).getDatabase();
    }

    public long insert(M model) {
        // A subclass that doesn't override insert inherits this -1, and insertAll then writes
        // nothing.
        return -1;
    }

    public void insertAll(List<M> models) {
        // A null or empty list skips both the lock and the transaction.
        if (models != null && models.size() > 0) {
            try {
                writeLock.acquire();
                database.beginTransaction();
                for (M model : models) {
                    // insert reports a failed row by returning -1 rather than throwing, so that
                    // row is skipped and the rest of the batch still commits.
                    insert(model);
                }
                database.setTransactionSuccessful();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // The batch commits only if setTransactionSuccessful was reached; an exception
                // from any row rolls back every row in it.
                database.endTransaction();
                writeLock.release();
            }
        }
    }
}
