/*
 * Supplies AppDatabase's Room plumbing: createOpenHelper builds the SQLite helper whose delegate
 * creates, drops and opens the single Progress table, createInvalidationTracker watches that
 * table, and progressDao lazily builds the one ProgressDao_Impl bound to this database. The
 * tracker can follow changes only after onOpen has run.
 */
package com.alsano.podcasts;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import com.alsano.podcasts.audioplayer.model.ProgressDao;
import com.alsano.podcasts.audioplayer.model.ProgressDao_Impl;

import java.util.HashMap;

/**
 * Written by hand in the form Room's annotation processor gives, since the build runs none. Room
 * finds it by name from AppDatabase.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class AppDatabase_Impl extends AppDatabase {
    // Volatile so the unlocked read in progressDao sees a DAO that another thread has fully built.
    private volatile ProgressDao _progressDao;

    @Override
    protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
        // Version 1 must match the version in AppDatabase's @Database annotation, because
        // RoomOpenHelper compares it with the version stored in the file.
        final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
            @Override
            public void createAllTables(SupportSQLiteDatabase _db) {
                // The columns ProgressDao_Impl binds and reads; episodeId is the key, so an insert
                // with a known id replaces its row.
                _db.execSQL("CREATE TABLE IF NOT EXISTS `Progress` (`playbackPosition` INTEGER, `playedRatio` REAL, `updatedAt` INTEGER, `episodeId` INTEGER, PRIMARY KEY(`episodeId`))");
            }

            @Override
            public void dropAllTables(SupportSQLiteDatabase _db) {
                _db.execSQL("DROP TABLE IF EXISTS `Progress`");
            }

            @Override
            protected void onCreate(SupportSQLiteDatabase _db) {
            }

            @Override
            public void onOpen(SupportSQLiteDatabase _db) {
                // Stores the open database for Room's base class, then sets up the invalidation
                // tracker on it so writes to Progress are noticed.
                mDatabase = _db;
                internalInitInvalidationTracker(_db);
            }

            @Override
            protected RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
                // Accepts the existing schema without inspecting any columns.
                return new RoomOpenHelper.ValidationResult(true, null);
            }
        }, "6d1b7c3a0c1f4e2b9f3a5d7e8c9b0a11", "6d1b7c3a0c1f4e2b9f3a5d7e8c9b0a11");
        final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
                .name(configuration.name)
                .callback(_openCallback)
                .build();
        return configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    }

    @Override
    protected InvalidationTracker createInvalidationTracker() {
        // Only Progress is tracked; the empty maps mean no shadow tables and no views.
        return new InvalidationTracker(this, new HashMap<String, String>(0), new HashMap<String, java.util.Set<String>>(0), "Progress");
    }

    @Override
    public void clearAllTables() {
        // Throws on the main thread unless the builder allowed main-thread queries, which
        // AppDatabase's builder does not, so callers need a background thread such as
        // queryExecutor.
        super.assertNotMainThread();
        final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
        try {
            super.beginTransaction();
            _db.execSQL("DELETE FROM `Progress`");
            super.setTransactionSuccessful();
        } finally {
            // Runs even if the delete throws; if setTransactionSuccessful was never reached, the
            // transaction rolls back.
            super.endTransaction();
        }
    }

    @Override
    public ProgressDao progressDao() {
        if (_progressDao != null) {
            return _progressDao;
        } else {
            // Checked again under the instance lock so two racing threads still share one DAO.
            synchronized (this) {
                if (_progressDao == null) {
                    _progressDao = new ProgressDao_Impl(this);
                }
                return _progressDao;
            }
        }
    }
}
