/*
 * Stores per-book progress rows in the TrackerBookInfo table, keyed by a local tracker ID and a
 * book number, and maps them to and from TrackerBookInfo objects. An insertion adapter and an
 * update adapter are built once in the constructor and bind all nine columns the same way.
 * Nullable Booleans go to the database as 1, 0 or NULL, and they come back through a nonzero test.
 * Single writes each run in their own transaction. saveBookInfo wraps the interface's default body
 * in one transaction. The two fetch methods read either the first row for one tracker and book, or
 * every row for one tracker.
 */
package com.jalrafen.audiobible.data.tracker;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Holds no row state of its own, so one instance can serve every caller of the shared database.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class TrackerBookInfoDao_Impl implements TrackerBookInfoDao {
  private final RoomDatabase __db;

  // Builds an INSERT OR IGNORE statement, so an insert that breaks a constraint is silently
  // dropped rather than thrown.
  private final EntityInsertionAdapter<TrackerBookInfo> __insertionAdapterOfTrackerBookInfo;

  // Unlike the insert, this adapter uses OR ABORT, so a constraint failure during update throws
  // and the surrounding transaction is rolled back.
  private final EntityDeletionOrUpdateAdapter<TrackerBookInfo> __updateAdapterOfTrackerBookInfo;

  public TrackerBookInfoDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfTrackerBookInfo = new EntityInsertionAdapter<TrackerBookInfo>(__db) {
      @Override
      public String createQuery() {
        // nullif maps an ID of 0 to NULL so a new entity with ID 0 does not claim key 0; with OR
        // IGNORE, the insert then returns -1 if the row was skipped.
        return "INSERT OR IGNORE INTO `TrackerBookInfo` (`ID`,`localTrackerID`,`completed`,`book`,`chapterCount`,`chapterFlags`,`serverID`,`requiresSync`,`timestamp`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, TrackerBookInfo value) {
        stmt.bindLong(1, value.getID());
        stmt.bindLong(2, value.getLocalTrackerID());
        // A nullable Boolean becomes 1 for true, 0 for false and stays NULL when null, so the
        // column keeps three states; for example completed = false is stored as 0, not NULL.
        final Integer _tmp;
        if (value.getCompleted() == null) {
          _tmp = null;
        } else {
          _tmp = value.getCompleted()?1:0;
        }
        if (_tmp == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindLong(3, _tmp);
        }
        // book and chapterCount are nullable Integers; a null book is stored as NULL, and such a
        // row can never be found by fetchTrackerBookInfoItem, because book = ? never matches NULL.
        if (value.getBook() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindLong(4, value.getBook());
        }
        if (value.getChapterCount() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindLong(5, value.getChapterCount());
        }
        if (value.getChapterFlags() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getChapterFlags());
        }
        if (value.getServerID() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getServerID());
        }
        final Integer _tmp_1;
        if (value.getRequiresSync() == null) {
          _tmp_1 = null;
        } else {
          _tmp_1 = value.getRequiresSync()?1:0;
        }
        if (_tmp_1 == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindLong(8, _tmp_1);
        }
        if (value.getTimestamp() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.getTimestamp());
        }
      }
    };
    this.__updateAdapterOfTrackerBookInfo = new EntityDeletionOrUpdateAdapter<TrackerBookInfo>(__db) {
      @Override
      public String createQuery() {
        // OR ABORT throws on a constraint failure, which skips setTransactionSuccessful in
        // updateTrackerBookInfoItem, so the write is rolled back and the exception reaches the
        // caller.
        return "UPDATE OR ABORT `TrackerBookInfo` SET `ID` = ?,`localTrackerID` = ?,`completed` = ?,`book` = ?,`chapterCount` = ?,`chapterFlags` = ?,`serverID` = ?,`requiresSync` = ?,`timestamp` = ? WHERE `ID` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, TrackerBookInfo value) {
        // The ID fills both SET position 1 and WHERE position 10, so the row is located and
        // rewritten by its own key; an object whose ID has no row updates nothing.
        stmt.bindLong(1, value.getID());
        stmt.bindLong(2, value.getLocalTrackerID());
        final Integer _tmp;
        if (value.getCompleted() == null) {
          _tmp = null;
        } else {
          _tmp = value.getCompleted()?1:0;
        }
        if (_tmp == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindLong(3, _tmp);
        }
        if (value.getBook() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindLong(4, value.getBook());
        }
        if (value.getChapterCount() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindLong(5, value.getChapterCount());
        }
        if (value.getChapterFlags() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getChapterFlags());
        }
        if (value.getServerID() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getServerID());
        }
        final Integer _tmp_1;
        if (value.getRequiresSync() == null) {
          _tmp_1 = null;
        } else {
          _tmp_1 = value.getRequiresSync()?1:0;
        }
        if (_tmp_1 == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindLong(8, _tmp_1);
        }
        if (value.getTimestamp() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.getTimestamp());
        }
        // Must match the ID at position 1, or the row would be moved to another key.
        stmt.bindLong(10, value.getID());
      }
    };
  }

  @Override
  public long insertTrackerBookInfoItem(final TrackerBookInfo item) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Returns the new row ID, or -1 when OR IGNORE skipped the insert; callers that store this
      // as the entity's ID must handle -1.
      final long _result = __insertionAdapterOfTrackerBookInfo.insertAndReturnId(item);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void updateTrackerBookInfoItem(final TrackerBookInfo item) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // handle returns the count of changed rows, which is dropped here, so an update that matched
      // no row looks the same to the caller as one that succeeded.
      __updateAdapterOfTrackerBookInfo.handle(item);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void saveBookInfo(final TrackerBookInfo bookInfo) {
    // Any inserts or updates the default body makes through this DAO join this transaction and
    // commit together or not at all.
    __db.beginTransaction();
    try {
      TrackerBookInfoDao.DefaultImpls.saveBookInfo(TrackerBookInfoDao_Impl.this, bookInfo);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public TrackerBookInfo fetchTrackerBookInfoItem(final long localTrackerID, final int book) {
    // LIMIT 1 returns only the first match SQLite finds, so if duplicates exist for a tracker and
    // book, which one comes back is not fixed by an ORDER BY.
    final String _sql = "SELECT * FROM TrackerBookInfo WHERE localTrackerID = ? AND book = ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, localTrackerID);
    _argIndex = 2;
    _statement.bindLong(_argIndex, book);
    __db.assertNotSuspendingTransaction();
    // The final false means the cursor is read directly rather than copied into memory, which is
    // why it must be closed in finally.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column indexes are looked up by name once per query rather than by position; a missing
      // column throws here, before any row is read.
      final int _cursorIndexOfID = CursorUtil.getColumnIndexOrThrow(_cursor, "ID");
      final int _cursorIndexOfLocalTrackerID = CursorUtil.getColumnIndexOrThrow(_cursor, "localTrackerID");
      final int _cursorIndexOfCompleted = CursorUtil.getColumnIndexOrThrow(_cursor, "completed");
      final int _cursorIndexOfBook = CursorUtil.getColumnIndexOrThrow(_cursor, "book");
      final int _cursorIndexOfChapterCount = CursorUtil.getColumnIndexOrThrow(_cursor, "chapterCount");
      final int _cursorIndexOfChapterFlags = CursorUtil.getColumnIndexOrThrow(_cursor, "chapterFlags");
      final int _cursorIndexOfServerID = CursorUtil.getColumnIndexOrThrow(_cursor, "serverID");
      final int _cursorIndexOfRequiresSync = CursorUtil.getColumnIndexOrThrow(_cursor, "requiresSync");
      final int _cursorIndexOfTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp");
      final TrackerBookInfo _result;
      // No matching row gives null, so callers use null to decide between inserting and updating.
      if (_cursor.moveToFirst()) {
        final long _tmpID;
        _tmpID = _cursor.getLong(_cursorIndexOfID);
        final long _tmpLocalTrackerID;
        _tmpLocalTrackerID = _cursor.getLong(_cursorIndexOfLocalTrackerID);
        final Boolean _tmpCompleted;
        final Integer _tmp;
        if (_cursor.isNull(_cursorIndexOfCompleted)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getInt(_cursorIndexOfCompleted);
        }
        if (_tmp == null) {
          _tmpCompleted = null;
        } else {
          // Any nonzero stored value reads back as true; for example a stored 2 maps to true, and
          // only 0 maps to false.
          _tmpCompleted = _tmp != 0;
        }
        final Integer _tmpBook;
        if (_cursor.isNull(_cursorIndexOfBook)) {
          _tmpBook = null;
        } else {
          _tmpBook = _cursor.getInt(_cursorIndexOfBook);
        }
        final Integer _tmpChapterCount;
        if (_cursor.isNull(_cursorIndexOfChapterCount)) {
          _tmpChapterCount = null;
        } else {
          _tmpChapterCount = _cursor.getInt(_cursorIndexOfChapterCount);
        }
        final String _tmpChapterFlags;
        if (_cursor.isNull(_cursorIndexOfChapterFlags)) {
          _tmpChapterFlags = null;
        } else {
          _tmpChapterFlags = _cursor.getString(_cursorIndexOfChapterFlags);
        }
        final String _tmpServerID;
        if (_cursor.isNull(_cursorIndexOfServerID)) {
          _tmpServerID = null;
        } else {
          _tmpServerID = _cursor.getString(_cursorIndexOfServerID);
        }
        final Boolean _tmpRequiresSync;
        final Integer _tmp_1;
        if (_cursor.isNull(_cursorIndexOfRequiresSync)) {
          _tmp_1 = null;
        } else {
          _tmp_1 = _cursor.getInt(_cursorIndexOfRequiresSync);
        }
        if (_tmp_1 == null) {
          _tmpRequiresSync = null;
        } else {
          // Same three-state mapping as completed: NULL stays null rather than defaulting to
          // false.
          _tmpRequiresSync = _tmp_1 != 0;
        }
        final String _tmpTimestamp;
        if (_cursor.isNull(_cursorIndexOfTimestamp)) {
          _tmpTimestamp = null;
        } else {
          _tmpTimestamp = _cursor.getString(_cursorIndexOfTimestamp);
        }
        _result = new TrackerBookInfo(_tmpID,_tmpLocalTrackerID,_tmpCompleted,_tmpBook,_tmpChapterCount,_tmpChapterFlags,_tmpServerID,_tmpRequiresSync,_tmpTimestamp);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<TrackerBookInfo> fetchRequiredTrackerBookInfoList(final long localTrackerID) {
    // No ORDER BY, so the list order follows SQLite's scan and callers must not rely on it.
    final String _sql = "SELECT * FROM TrackerBookInfo WHERE localTrackerID = ? ";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, localTrackerID);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfID = CursorUtil.getColumnIndexOrThrow(_cursor, "ID");
      final int _cursorIndexOfLocalTrackerID = CursorUtil.getColumnIndexOrThrow(_cursor, "localTrackerID");
      final int _cursorIndexOfCompleted = CursorUtil.getColumnIndexOrThrow(_cursor, "completed");
      final int _cursorIndexOfBook = CursorUtil.getColumnIndexOrThrow(_cursor, "book");
      final int _cursorIndexOfChapterCount = CursorUtil.getColumnIndexOrThrow(_cursor, "chapterCount");
      final int _cursorIndexOfChapterFlags = CursorUtil.getColumnIndexOrThrow(_cursor, "chapterFlags");
      final int _cursorIndexOfServerID = CursorUtil.getColumnIndexOrThrow(_cursor, "serverID");
      final int _cursorIndexOfRequiresSync = CursorUtil.getColumnIndexOrThrow(_cursor, "requiresSync");
      final int _cursorIndexOfTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp");
      // Sized from the cursor's row count to avoid regrowth; when no rows match, an empty list is
      // returned, never null.
      final List<TrackerBookInfo> _result = new ArrayList<TrackerBookInfo>(_cursor.getCount());
      // moveToNext starts before the first row, so every row, including the first, is visited
      // exactly once.
      while(_cursor.moveToNext()) {
        final TrackerBookInfo _item;
        final long _tmpID;
        _tmpID = _cursor.getLong(_cursorIndexOfID);
        final long _tmpLocalTrackerID;
        _tmpLocalTrackerID = _cursor.getLong(_cursorIndexOfLocalTrackerID);
        final Boolean _tmpCompleted;
        final Integer _tmp;
        if (_cursor.isNull(_cursorIndexOfCompleted)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getInt(_cursorIndexOfCompleted);
        }
        if (_tmp == null) {
          _tmpCompleted = null;
        } else {
          _tmpCompleted = _tmp != 0;
        }
        final Integer _tmpBook;
        if (_cursor.isNull(_cursorIndexOfBook)) {
          _tmpBook = null;
        } else {
          _tmpBook = _cursor.getInt(_cursorIndexOfBook);
        }
        final Integer _tmpChapterCount;
        if (_cursor.isNull(_cursorIndexOfChapterCount)) {
          _tmpChapterCount = null;
        } else {
          _tmpChapterCount = _cursor.getInt(_cursorIndexOfChapterCount);
        }
        final String _tmpChapterFlags;
        if (_cursor.isNull(_cursorIndexOfChapterFlags)) {
          _tmpChapterFlags = null;
        } else {
          _tmpChapterFlags = _cursor.getString(_cursorIndexOfChapterFlags);
        }
        final String _tmpServerID;
        if (_cursor.isNull(_cursorIndexOfServerID)) {
          _tmpServerID = null;
        } else {
          _tmpServerID = _cursor.getString(_cursorIndexOfServerID);
        }
        final Boolean _tmpRequiresSync;
        final Integer _tmp_1;
        if (_cursor.isNull(_cursorIndexOfRequiresSync)) {
          _tmp_1 = null;
        } else {
          _tmp_1 = _cursor.getInt(_cursorIndexOfRequiresSync);
        }
        if (_tmp_1 == null) {
          _tmpRequiresSync = null;
        } else {
          _tmpRequiresSync = _tmp_1 != 0;
        }
        final String _tmpTimestamp;
        if (_cursor.isNull(_cursorIndexOfTimestamp)) {
          _tmpTimestamp = null;
        } else {
          _tmpTimestamp = _cursor.getString(_cursorIndexOfTimestamp);
        }
        // Built with the same nine-argument constructor as the single fetch, so both methods map
        // rows the same way.
        _item = new TrackerBookInfo(_tmpID,_tmpLocalTrackerID,_tmpCompleted,_tmpBook,_tmpChapterCount,_tmpChapterFlags,_tmpServerID,_tmpRequiresSync,_tmpTimestamp);
        _result.add(_item);
      }
      return _result;
    } finally {
      // Released even when mapping throws, so the pooled RoomSQLiteQuery returns for reuse.
      _cursor.close();
      _statement.release();
    }
  }

  // Empty since Booleans are mapped inline to integers and no other column needs a type converter.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
