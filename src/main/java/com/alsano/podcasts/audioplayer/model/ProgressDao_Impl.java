/*
 * Implements ProgressDao on a Room database with one prepared insert, one delete-by-episode
 * statement and a shared clear statement, all set up in the constructor. Each write method runs
 * inside its own transaction that ends in a finally block, so a failing statement leaves the table
 * unchanged. getAll maps every row of the progress table back into a Progress by column name,
 * turning SQL NULLs into null boxed values.
 */
package com.alsano.podcasts.audioplayer.model;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public final class ProgressDao_Impl implements ProgressDao {
    private final RoomDatabase __db;

    // Uses INSERT OR REPLACE, so a row that conflicts on a unique key is replaced instead of
    // failing, which is what makes upsert work.
    private final EntityInsertionAdapter<Progress> __insertionAdapterOfProgress;

    private final EntityDeletionOrUpdateAdapter<Progress> __deletionAdapterOfProgress;

    private final SharedSQLiteStatement __preparedStmtOfClear;

    public ProgressDao_Impl(RoomDatabase __db) {
        this.__db = __db;
        this.__insertionAdapterOfProgress = new EntityInsertionAdapter<Progress>(__db) {
            @Override
            public String createQuery() {
                return "INSERT OR REPLACE INTO `Progress` (`playbackPosition`,`playedRatio`,`updatedAt`,`episodeId`) VALUES (?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, Progress value) {
                if (value.getPlaybackPosition() == null) {
                    stmt.bindNull(1);
                } else {
                    stmt.bindLong(1, value.getPlaybackPosition());
                }
                if (value.getPlayedRatio() == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindDouble(2, value.getPlayedRatio());
                }
                if (value.getUpdatedAt() == null) {
                    stmt.bindNull(3);
                } else {
                    stmt.bindLong(3, value.getUpdatedAt());
                }
                if (value.getEpisodeId() == null) {
                    stmt.bindNull(4);
                } else {
                    stmt.bindLong(4, value.getEpisodeId());
                }
            }
        };
        // Matches rows by episodeId alone, so the other fields of the Progress passed in do not
        // affect which row is deleted.
        this.__deletionAdapterOfProgress = new EntityDeletionOrUpdateAdapter<Progress>(__db) {
            @Override
            public String createQuery() {
                return "DELETE FROM `Progress` WHERE `episodeId` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, Progress value) {
                if (value.getEpisodeId() == null) {
                    stmt.bindNull(1);
                } else {
                    stmt.bindLong(1, value.getEpisodeId());
                }
            }
        };
        // SQLite table names are case-insensitive, so "progress" here refers to the same table as
        // `Progress` in the other statements.
        this.__preparedStmtOfClear = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                final String _query = "DELETE FROM progress";
                return _query;
            }
        };
    }

    // If insert throws, setTransactionSuccessful is skipped and endTransaction rolls the insert
    // back.
    @Override
    public void upsert(Progress progress) {
        this.__db.assertNotSuspendingTransaction();
        this.__db.beginTransaction();
        try {
            this.__insertionAdapterOfProgress.insert(progress);
            this.__db.setTransactionSuccessful();
        } finally {
            this.__db.endTransaction();
        }
    }

    // handleMultiple runs the delete once per element inside this one transaction, so either all
    // listed episodes are removed or none are; an empty list deletes nothing.
    @Override
    public void deleteAll(List<Progress> progressList) {
        this.__db.assertNotSuspendingTransaction();
        this.__db.beginTransaction();
        try {
            this.__deletionAdapterOfProgress.handleMultiple(progressList);
            this.__db.setTransactionSuccessful();
        } finally {
            this.__db.endTransaction();
        }
    }

    // The statement is acquired before the transaction and released in finally so the shared
    // statement can be reused by the next call even after a failure.
    @Override
    public void clear() {
        this.__db.assertNotSuspendingTransaction();
        final SupportSQLiteStatement _stmt = this.__preparedStmtOfClear.acquire();
        this.__db.beginTransaction();
        try {
            _stmt.executeUpdateDelete();
            this.__db.setTransactionSuccessful();
        } finally {
            this.__db.endTransaction();
            this.__preparedStmtOfClear.release(_stmt);
        }
    }

    // Column positions are looked up by name and throw if a column is missing; an empty table
    // gives an empty list. The cursor and the query object are released in finally even when
    // reading fails.
    @Override
    public List<Progress> getAll() {
        final String _sql = "SELECT * FROM progress";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        this.__db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(this.__db, _statement, false, null);
        try {
            final int _cursorIndexOfPlaybackPosition = CursorUtil.getColumnIndexOrThrow(_cursor, "playbackPosition");
            final int _cursorIndexOfPlayedRatio = CursorUtil.getColumnIndexOrThrow(_cursor, "playedRatio");
            final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedAt");
            final int _cursorIndexOfEpisodeId = CursorUtil.getColumnIndexOrThrow(_cursor, "episodeId");
            final List<Progress> _result = new ArrayList<Progress>(_cursor.getCount());
            while(_cursor.moveToNext()) {
                final Progress _item;
                final Long _tmpPlaybackPosition;
                if (_cursor.isNull(_cursorIndexOfPlaybackPosition)) {
                    _tmpPlaybackPosition = null;
                } else {
                    _tmpPlaybackPosition = _cursor.getLong(_cursorIndexOfPlaybackPosition);
                }
                final Double _tmpPlayedRatio;
                if (_cursor.isNull(_cursorIndexOfPlayedRatio)) {
                    _tmpPlayedRatio = null;
                } else {
                    _tmpPlayedRatio = _cursor.getDouble(_cursorIndexOfPlayedRatio);
                }
                final Long _tmpUpdatedAt;
                if (_cursor.isNull(_cursorIndexOfUpdatedAt)) {
                    _tmpUpdatedAt = null;
                } else {
                    _tmpUpdatedAt = _cursor.getLong(_cursorIndexOfUpdatedAt);
                }
                final Long _tmpEpisodeId;
                if (_cursor.isNull(_cursorIndexOfEpisodeId)) {
                    _tmpEpisodeId = null;
                } else {
                    _tmpEpisodeId = _cursor.getLong(_cursorIndexOfEpisodeId);
                }
                _item = new Progress(_tmpPlaybackPosition,_tmpPlayedRatio,_tmpUpdatedAt,_tmpEpisodeId);
                _result.add(_item);
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }
}
