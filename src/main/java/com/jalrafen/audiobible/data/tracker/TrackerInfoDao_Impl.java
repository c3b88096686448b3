/*
 * Maps TrackerInfo objects to rows of the TrackerInfo SQLite table and back, through one Room
 * database handle. Writes go through three statement adapters built once in the constructor, and
 * every write runs inside its own begin, mark-successful, end transaction, so a thrown error rolls
 * it back. The insert and update adapters bind the thirteen entity fields to numbered placeholders
 * in a fixed column order. Reads acquire a pooled query, bind an id or filter flag, walk the
 * cursor and rebuild each TrackerInfo field by field, turning SQL NULL into Java null and integer
 * flags into Boolean. Blocking reads release their query when done, while the Flow reads keep it
 * for the re-runs that follow each change to the table.
 */
package com.jalrafen.audiobible.data.tracker;

import android.database.Cursor;

import androidx.room.CoroutinesRoom;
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
import java.util.concurrent.Callable;

import kotlinx.coroutines.flow.Flow;

@SuppressWarnings({"unchecked", "deprecation"})
public final class TrackerInfoDao_Impl implements TrackerInfoDao {
  // Single database handle shared by the three adapters and every query below; transactions, query
  // execution and Flow invalidation all go through it.
  private final RoomDatabase __db;

  // Insert adapter; as a Room shared statement it compiles its SQL once and reuses that compiled
  // statement on later inserts.
  private final EntityInsertionAdapter<TrackerInfo> __insertionAdapterOfTrackerInfo;

  // Delete adapter keyed only on ID; the other twelve fields of the passed object are never read.
  private final EntityDeletionOrUpdateAdapter<TrackerInfo> __deletionAdapterOfTrackerInfo;

  // Update adapter; it rewrites all thirteen columns of the row whose ID matches the object's ID.
  private final EntityDeletionOrUpdateAdapter<TrackerInfo> __updateAdapterOfTrackerInfo;

  // Builds the adapters against the given database; no SQL runs here, and each adapter's statement
  // is compiled when a write first acquires it.
  public TrackerInfoDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    // createQuery supplies the SQL, and bind fills one entity's values each time a row is written.
    this.__insertionAdapterOfTrackerInfo = new EntityInsertionAdapter<TrackerInfo>(__db) {
      @Override
      public String createQuery() {
        // Placeholder order must match the bind indexes below: 1 is ID and 13 is timestamp.
        // nullif(?, 0) stores NULL instead of an ID of 0, so an object still holding 0 does not
        // claim key 0 and the table's own key rule picks the value. OR IGNORE skips a row that
        // breaks a constraint, such as a duplicate ID, without throwing.
        return "INSERT OR IGNORE INTO `TrackerInfo` (`ID`,`translation`,`template`,`isGone`,`isActive`,`completed`,`autoCreated`,`position`,`bookCount`,`serverID`,`name`,`requiresSync`,`timestamp`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      // Called once per inserted entity; every placeholder is set on each call, either to a value
      // or to NULL, because the statement object is reused between inserts.
      @Override
      public void bind(SupportSQLiteStatement stmt, TrackerInfo value) {
        // ID is bound without a null check; a value of 0 is turned into NULL by the SQL above.
        stmt.bindLong(1, value.getID());
        // Strings map NULL both ways: a null getter value binds SQL NULL rather than some default
        // text.
        if (value.getTranslation() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getTranslation());
        }
        if (value.getTemplate() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getTemplate());
        }
        // Nullable Booleans are stored in three states: null binds NULL, true binds 1, false binds
        // 0. Reading turns any non-zero value back into true.
        final Integer _tmp;
        if (value.isGone() == null) {
          _tmp = null;
        } else {
          _tmp = value.isGone() ? 1 : 0;
        }
        if (_tmp == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindLong(4, _tmp);
        }
        final Integer _tmp_1;
        if (value.isActive() == null) {
          _tmp_1 = null;
        } else {
          _tmp_1 = value.isActive() ? 1 : 0;
        }
        if (_tmp_1 == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindLong(5, _tmp_1);
        }
        // completed at index 6 and autoCreated at index 7 use the same three-state mapping;
        // keeping each index in step with the column list is what places each flag in the right
        // column.
        final Integer _tmp_2;
        if (value.getCompleted() == null) {
          _tmp_2 = null;
        } else {
          _tmp_2 = value.getCompleted() ? 1 : 0;
        }
        if (_tmp_2 == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindLong(6, _tmp_2);
        }
        final Integer _tmp_3;
        if (value.getAutoCreated() == null) {
          _tmp_3 = null;
        } else {
          _tmp_3 = value.getAutoCreated() ? 1 : 0;
        }
        if (_tmp_3 == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindLong(7, _tmp_3);
        }
        // Position and book count are nullable integers bound as longs; a null leaves the column
        // NULL instead of 0.
        if (value.getPosition() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindLong(8, value.getPosition());
        }
        if (value.getBookCount() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindLong(9, value.getBookCount());
        }
        if (value.getServerID() == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, value.getServerID());
        }
        if (value.getName() == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindString(11, value.getName());
        }
        // requiresSync uses the same null/1/0 mapping; fetchRequiredTrackerInfoList matches only a
        // stored 1, so writing null or false keeps the row out of that list.
        final Integer _tmp_4;
        if (value.getRequiresSync() == null) {
          _tmp_4 = null;
        } else {
          _tmp_4 = value.getRequiresSync() ? 1 : 0;
        }
        if (_tmp_4 == null) {
          stmt.bindNull(12);
        } else {
          stmt.bindLong(12, _tmp_4);
        }
        // timestamp is stored as text exactly as the getter returns it; no date parsing happens
        // here.
        if (value.getTimestamp() == null) {
          stmt.bindNull(13);
        } else {
          stmt.bindString(13, value.getTimestamp());
        }
      }
    };
    // Delete statement: removes rows whose ID equals the object's ID; an ID not in the table
    // deletes nothing and raises no error.
    this.__deletionAdapterOfTrackerInfo = new EntityDeletionOrUpdateAdapter<TrackerInfo>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `TrackerInfo` WHERE `ID` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, TrackerInfo value) {
        // Only the key is bound, so an object carrying just the right ID is enough to delete the
        // row.
        stmt.bindLong(1, value.getID());
      }
    };
    // Update statement: UPDATE OR ABORT makes a constraint failure stop the statement, undo its
    // changes and throw, which also unwinds the transaction in updateTrackerInfoItem.
    this.__updateAdapterOfTrackerInfo = new EntityDeletionOrUpdateAdapter<TrackerInfo>(__db) {
      @Override
      public String createQuery() {
        // Fourteen placeholders: thirteen in SET, in the same order as the insert's column list,
        // plus the key in WHERE.
        return "UPDATE OR ABORT `TrackerInfo` SET `ID` = ?,`translation` = ?,`template` = ?,`isGone` = ?,`isActive` = ?,`completed` = ?,`autoCreated` = ?,`position` = ?,`bookCount` = ?,`serverID` = ?,`name` = ?,`requiresSync` = ?,`timestamp` = ? WHERE `ID` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, TrackerInfo value) {
        // Index 1 writes ID into the SET list; since the WHERE clause binds the same value, the
        // key itself never changes through this statement.
        stmt.bindLong(1, value.getID());
        if (value.getTranslation() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getTranslation());
        }
        if (value.getTemplate() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getTemplate());
        }
        final Integer _tmp;
        if (value.isGone() == null) {
          _tmp = null;
        } else {
          _tmp = value.isGone() ? 1 : 0;
        }
        if (_tmp == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindLong(4, _tmp);
        }
        final Integer _tmp_1;
        if (value.isActive() == null) {
          _tmp_1 = null;
        } else {
          _tmp_1 = value.isActive() ? 1 : 0;
        }
        if (_tmp_1 == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindLong(5, _tmp_1);
        }
        final Integer _tmp_2;
        if (value.getCompleted() == null) {
          _tmp_2 = null;
        } else {
          _tmp_2 = value.getCompleted() ? 1 : 0;
        }
        if (_tmp_2 == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindLong(6, _tmp_2);
        }
        final Integer _tmp_3;
        if (value.getAutoCreated() == null) {
          _tmp_3 = null;
        } else {
          _tmp_3 = value.getAutoCreated() ? 1 : 0;
        }
        if (_tmp_3 == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindLong(7, _tmp_3);
        }
        // From here to index 13 the update binds the same columns at the same indexes as the
        // insert adapter; a change to the entity's fields needs both adapters and all six row
        // readers below kept in step.
        if (value.getPosition() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindLong(8, value.getPosition());
        }
        if (value.getBookCount() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindLong(9, value.getBookCount());
        }
        if (value.getServerID() == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, value.getServerID());
        }
        if (value.getName() == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindString(11, value.getName());
        }
        final Integer _tmp_4;
        if (value.getRequiresSync() == null) {
          _tmp_4 = null;
        } else {
          _tmp_4 = value.getRequiresSync() ? 1 : 0;
        }
        if (_tmp_4 == null) {
          stmt.bindNull(12);
        } else {
          stmt.bindLong(12, _tmp_4);
        }
        if (value.getTimestamp() == null) {
          stmt.bindNull(13);
        } else {
          stmt.bindString(13, value.getTimestamp());
        }
        // The fourteenth placeholder is the WHERE key and must stay last to match the query. For
        // example, an object with ID 7 binds 7 at both index 1 and index 14, so only row 7 is
        // rewritten.
        stmt.bindLong(14, value.getID());
      }
    };
  }

  // Inserts one tracker and returns the new row id, or -1 when OR IGNORE skipped the row because
  // of a conflict.
  @Override
  public long insertTrackerInfoItem(final TrackerInfo item) {
    // Fails fast when called from a coroutine context inherited from a suspending Room transaction
    // while off that transaction's thread, instead of blocking on it.
    __db.assertNotSuspendingTransaction();
    // Even a single statement is wrapped so that a thrown error ends in rollback; if the caller is
    // already inside a transaction, this one nests into it.
    __db.beginTransaction();
    try {
      final long _result = __insertionAdapterOfTrackerInfo.insertAndReturnId(item);
      // Marked successful only after the insert returns; without this line endTransaction would
      // roll the insert back.
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      // Runs on every path: it commits when the transaction was marked successful and rolls back
      // when an exception skipped the marking.
      __db.endTransaction();
    }
  }

  // Deletes the row with the tracker's ID inside its own transaction; the count of removed rows is
  // discarded, so callers cannot tell whether a row existed.
  @Override
  public void deleteTracker(final TrackerInfo tracker) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __deletionAdapterOfTrackerInfo.handle(tracker);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // Overwrites the stored row with the item's values. An item whose ID is not in the table updates
  // nothing, raises no error and is not inserted.
  @Override
  public void updateTrackerInfoItem(final TrackerInfo item) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // handle binds the item and runs the statement once; its returned count of changed rows is
      // dropped.
      __updateAdapterOfTrackerInfo.handle(item);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // Runs the interface's default save body with this object as the DAO, so every call it makes on
  // this DAO joins this one transaction and a failure in any of them rolls back all of them.
  // Unlike the other writes, it does not check for a suspending transaction before beginning.
  @Override
  public long saveTrackerInfoItem(final TrackerInfo tracker) {
    __db.beginTransaction();
    try {
      // The returned long comes from the default body unchanged; its meaning is set there.
      long _result = TrackerInfoDao.DefaultImpls.saveTrackerInfoItem(this, tracker);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  // Reads one tracker by ID synchronously, returning null when no row matches.
  @Override
  public TrackerInfo fetchTrackerInfoItem(final long id) {
    // LIMIT 1 keeps the result to one row even if several rows share the ID; only the first is
    // read.
    final String _sql = "SELECT * FROM TrackerInfo WHERE ID = ? LIMIT 1";
    // acquire takes a statement object sized for one argument from Room's pool; it is handed back
    // by release in the finally block below.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    // Placeholders are numbered from 1, not 0.
    int _argIndex = 1;
    _statement.bindLong(_argIndex, id);
    __db.assertNotSuspendingTransaction();
    // false means the cursor is used as returned, without copying it; null means no cancellation
    // signal.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column positions are looked up by name once per query, so the SELECT * column order does
      // not matter; a missing column throws instead of reading the wrong field.
      final int _cursorIndexOfID = CursorUtil.getColumnIndexOrThrow(_cursor, "ID");
      final int _cursorIndexOfTranslation = CursorUtil.getColumnIndexOrThrow(_cursor, "translation");
      final int _cursorIndexOfTemplate = CursorUtil.getColumnIndexOrThrow(_cursor, "template");
      final int _cursorIndexOfIsGone = CursorUtil.getColumnIndexOrThrow(_cursor, "isGone");
      final int _cursorIndexOfIsActive = CursorUtil.getColumnIndexOrThrow(_cursor, "isActive");
      final int _cursorIndexOfCompleted = CursorUtil.getColumnIndexOrThrow(_cursor, "completed");
      final int _cursorIndexOfAutoCreated = CursorUtil.getColumnIndexOrThrow(_cursor, "autoCreated");
      final int _cursorIndexOfPosition = CursorUtil.getColumnIndexOrThrow(_cursor, "position");
      final int _cursorIndexOfBookCount = CursorUtil.getColumnIndexOrThrow(_cursor, "bookCount");
      final int _cursorIndexOfServerID = CursorUtil.getColumnIndexOrThrow(_cursor, "serverID");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfRequiresSync = CursorUtil.getColumnIndexOrThrow(_cursor, "requiresSync");
      final int _cursorIndexOfTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp");
      final TrackerInfo _result;
      // moveToFirst is false for an empty result, which leads to the null return below.
      if (_cursor.moveToFirst()) {
        final long _tmpID;
        // ID is read with no null check, unlike every other column.
        _tmpID = _cursor.getLong(_cursorIndexOfID);
        final String _tmpTranslation;
        if (_cursor.isNull(_cursorIndexOfTranslation)) {
          _tmpTranslation = null;
        } else {
          _tmpTranslation = _cursor.getString(_cursorIndexOfTranslation);
        }
        final String _tmpTemplate;
        if (_cursor.isNull(_cursorIndexOfTemplate)) {
          _tmpTemplate = null;
        } else {
          _tmpTemplate = _cursor.getString(_cursorIndexOfTemplate);
        }
        // Booleans decode in two steps: NULL stays null, otherwise any non-zero integer is true.
        // For example, a stored 1 or 2 gives true and 0 gives false.
        final Boolean _tmpIsGone;
        final Integer _tmp;
        if (_cursor.isNull(_cursorIndexOfIsGone)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getInt(_cursorIndexOfIsGone);
        }
        if (_tmp == null) {
          _tmpIsGone = null;
        } else {
          _tmpIsGone = _tmp != 0;
        }
        final Boolean _tmpIsActive;
        final Integer _tmp_1;
        if (_cursor.isNull(_cursorIndexOfIsActive)) {
          _tmp_1 = null;
        } else {
          _tmp_1 = _cursor.getInt(_cursorIndexOfIsActive);
        }
        if (_tmp_1 == null) {
          _tmpIsActive = null;
        } else {
          _tmpIsActive = _tmp_1 != 0;
        }
        final Boolean _tmpCompleted;
        final Integer _tmp_2;
        if (_cursor.isNull(_cursorIndexOfCompleted)) {
          _tmp_2 = null;
        } else {
          _tmp_2 = _cursor.getInt(_cursorIndexOfCompleted);
        }
        if (_tmp_2 == null) {
          _tmpCompleted = null;
        } else {
          _tmpCompleted = _tmp_2 != 0;
        }
        final Boolean _tmpAutoCreated;
        final Integer _tmp_3;
        if (_cursor.isNull(_cursorIndexOfAutoCreated)) {
          _tmp_3 = null;
        } else {
          _tmp_3 = _cursor.getInt(_cursorIndexOfAutoCreated);
        }
        if (_tmp_3 == null) {
          _tmpAutoCreated = null;
        } else {
          _tmpAutoCreated = _tmp_3 != 0;
        }
        // Integers are read with getInt; NULL becomes a null Integer rather than 0, so callers can
        // tell an unset value from zero.
        final Integer _tmpPosition;
        if (_cursor.isNull(_cursorIndexOfPosition)) {
          _tmpPosition = null;
        } else {
          _tmpPosition = _cursor.getInt(_cursorIndexOfPosition);
        }
        final Integer _tmpBookCount;
        if (_cursor.isNull(_cursorIndexOfBookCount)) {
          _tmpBookCount = null;
        } else {
          _tmpBookCount = _cursor.getInt(_cursorIndexOfBookCount);
        }
        final String _tmpServerID;
        if (_cursor.isNull(_cursorIndexOfServerID)) {
          _tmpServerID = null;
        } else {
          _tmpServerID = _cursor.getString(_cursorIndexOfServerID);
        }
        final String _tmpName;
        if (_cursor.isNull(_cursorIndexOfName)) {
          _tmpName = null;
        } else {
          _tmpName = _cursor.getString(_cursorIndexOfName);
        }
        final Boolean _tmpRequiresSync;
        final Integer _tmp_4;
        if (_cursor.isNull(_cursorIndexOfRequiresSync)) {
          _tmp_4 = null;
        } else {
          _tmp_4 = _cursor.getInt(_cursorIndexOfRequiresSync);
        }
        if (_tmp_4 == null) {
          _tmpRequiresSync = null;
        } else {
          _tmpRequiresSync = _tmp_4 != 0;
        }
        final String _tmpTimestamp;
        if (_cursor.isNull(_cursorIndexOfTimestamp)) {
          _tmpTimestamp = null;
        } else {
          _tmpTimestamp = _cursor.getString(_cursorIndexOfTimestamp);
        }
        // Arguments are positional, in the same column order as the insert query: ID first,
        // timestamp last.
        _result = new TrackerInfo(_tmpID,_tmpTranslation,_tmpTemplate,_tmpIsGone,_tmpIsActive,_tmpCompleted,_tmpAutoCreated,_tmpPosition,_tmpBookCount,_tmpServerID,_tmpName,_tmpRequiresSync,_tmpTimestamp);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      // The cursor is closed and the query released on the found path, the not-found path, and
      // when a column lookup throws.
      _cursor.close();
      _statement.release();
    }
  }

  // Flow form of the single-row read: it emits the row for this ID, or null, when collected and
  // again each time the TrackerInfo table changes.
  @Override
  public Flow<TrackerInfo> fetchTrackerInfoItemForDynamicUpdate(final long id) {
    final String _sql = "SELECT * FROM TrackerInfo WHERE ID = ? LIMIT 1";
    // The statement is acquired once for the whole life of the Flow, not once per emission.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // The id is bound once here; every re-run of the callable reuses this bound statement, so the
    // Flow stays tied to this ID.
    _statement.bindLong(_argIndex, id);
    // false means each run is not wrapped in a transaction. The table list tells Room's
    // invalidation tracker which changes trigger a fresh query, so a write to any TrackerInfo row
    // re-runs it, even one with a different ID.
    return CoroutinesRoom.createFlow(__db, false, new String[] {"TrackerInfo"}, new Callable<TrackerInfo>() {
      @Override
      public TrackerInfo call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfID = CursorUtil.getColumnIndexOrThrow(_cursor, "ID");
          final int _cursorIndexOfTranslation = CursorUtil.getColumnIndexOrThrow(_cursor, "translation");
          final int _cursorIndexOfTemplate = CursorUtil.getColumnIndexOrThrow(_cursor, "template");
          final int _cursorIndexOfIsGone = CursorUtil.getColumnIndexOrThrow(_cursor, "isGone");
          final int _cursorIndexOfIsActive = CursorUtil.getColumnIndexOrThrow(_cursor, "isActive");
          final int _cursorIndexOfCompleted = CursorUtil.getColumnIndexOrThrow(_cursor, "completed");
          final int _cursorIndexOfAutoCreated = CursorUtil.getColumnIndexOrThrow(_cursor, "autoCreated");
          final int _cursorIndexOfPosition = CursorUtil.getColumnIndexOrThrow(_cursor, "position");
          final int _cursorIndexOfBookCount = CursorUtil.getColumnIndexOrThrow(_cursor, "bookCount");
          final int _cursorIndexOfServerID = CursorUtil.getColumnIndexOrThrow(_cursor, "serverID");
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          final int _cursorIndexOfRequiresSync = CursorUtil.getColumnIndexOrThrow(_cursor, "requiresSync");
          final int _cursorIndexOfTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp");
          final TrackerInfo _result;
          // An empty result gives null for this emission and does not end the Flow.
          if (_cursor.moveToFirst()) {
            final long _tmpID;
            _tmpID = _cursor.getLong(_cursorIndexOfID);
            final String _tmpTranslation;
            if (_cursor.isNull(_cursorIndexOfTranslation)) {
              _tmpTranslation = null;
            } else {
              _tmpTranslation = _cursor.getString(_cursorIndexOfTranslation);
            }
            final String _tmpTemplate;
            if (_cursor.isNull(_cursorIndexOfTemplate)) {
              _tmpTemplate = null;
            } else {
              _tmpTemplate = _cursor.getString(_cursorIndexOfTemplate);
            }
            final Boolean _tmpIsGone;
            final Integer _tmp;
            if (_cursor.isNull(_cursorIndexOfIsGone)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getInt(_cursorIndexOfIsGone);
            }
            if (_tmp == null) {
              _tmpIsGone = null;
            } else {
              _tmpIsGone = _tmp != 0;
            }
            final Boolean _tmpIsActive;
            final Integer _tmp_1;
            if (_cursor.isNull(_cursorIndexOfIsActive)) {
              _tmp_1 = null;
            } else {
              _tmp_1 = _cursor.getInt(_cursorIndexOfIsActive);
            }
            if (_tmp_1 == null) {
              _tmpIsActive = null;
            } else {
              _tmpIsActive = _tmp_1 != 0;
            }
            final Boolean _tmpCompleted;
            final Integer _tmp_2;
            if (_cursor.isNull(_cursorIndexOfCompleted)) {
              _tmp_2 = null;
            } else {
              _tmp_2 = _cursor.getInt(_cursorIndexOfCompleted);
            }
            if (_tmp_2 == null) {
              _tmpCompleted = null;
            } else {
              _tmpCompleted = _tmp_2 != 0;
            }
            final Boolean _tmpAutoCreated;
            final Integer _tmp_3;
            if (_cursor.isNull(_cursorIndexOfAutoCreated)) {
              _tmp_3 = null;
            } else {
              _tmp_3 = _cursor.getInt(_cursorIndexOfAutoCreated);
            }
            if (_tmp_3 == null) {
              _tmpAutoCreated = null;
            } else {
              _tmpAutoCreated = _tmp_3 != 0;
            }
            final Integer _tmpPosition;
            if (_cursor.isNull(_cursorIndexOfPosition)) {
              _tmpPosition = null;
            } else {
              _tmpPosition = _cursor.getInt(_cursorIndexOfPosition);
            }
            final Integer _tmpBookCount;
            if (_cursor.isNull(_cursorIndexOfBookCount)) {
              _tmpBookCount = null;
            } else {
              _tmpBookCount = _cursor.getInt(_cursorIndexOfBookCount);
            }
            final String _tmpServerID;
            if (_cursor.isNull(_cursorIndexOfServerID)) {
              _tmpServerID = null;
            } else {
              _tmpServerID = _cursor.getString(_cursorIndexOfServerID);
            }
            final String _tmpName;
            if (_cursor.isNull(_cursorIndexOfName)) {
              _tmpName = null;
            } else {
              _tmpName = _cursor.getString(_cursorIndexOfName);
            }
            final Boolean _tmpRequiresSync;
            final Integer _tmp_4;
            if (_cursor.isNull(_cursorIndexOfRequiresSync)) {
              _tmp_4 = null;
            } else {
              _tmp_4 = _cursor.getInt(_cursorIndexOfRequiresSync);
            }
            if (_tmp_4 == null) {
              _tmpRequiresSync = null;
            } else {
              _tmpRequiresSync = _tmp_4 != 0;
            }
            final String _tmpTimestamp;
            if (_cursor.isNull(_cursorIndexOfTimestamp)) {
              _tmpTimestamp = null;
            } else {
              _tmpTimestamp = _cursor.getString(_cursorIndexOfTimestamp);
            }
            _result = new TrackerInfo(_tmpID,_tmpTranslation,_tmpTemplate,_tmpIsGone,_tmpIsActive,_tmpCompleted,_tmpAutoCreated,_tmpPosition,_tmpBookCount,_tmpServerID,_tmpName,_tmpRequiresSync,_tmpTimestamp);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          // Only the cursor is closed per run; the statement is still needed by the next
          // invalidation-triggered run.
          _cursor.close();
        }
      }

      // The statement returns to the pool only when this callable is garbage-collected, after the
      // Flow and its collectors stop referencing it; the garbage collector decides when.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  // Same query and decoding as fetchTrackerInfoItem: one tracker by ID, or null when none matches.
  @Override
  public TrackerInfo fetchTrackerInfo(final long id) {
    final String _sql = "SELECT * FROM TrackerInfo WHERE ID = ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, id);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfID = CursorUtil.getColumnIndexOrThrow(_cursor, "ID");
      final int _cursorIndexOfTranslation = CursorUtil.getColumnIndexOrThrow(_cursor, "translation");
      final int _cursorIndexOfTemplate = CursorUtil.getColumnIndexOrThrow(_cursor, "template");
      final int _cursorIndexOfIsGone = CursorUtil.getColumnIndexOrThrow(_cursor, "isGone");
      final int _cursorIndexOfIsActive = CursorUtil.getColumnIndexOrThrow(_cursor, "isActive");
      final int _cursorIndexOfCompleted = CursorUtil.getColumnIndexOrThrow(_cursor, "completed");
      final int _cursorIndexOfAutoCreated = CursorUtil.getColumnIndexOrThrow(_cursor, "autoCreated");
      final int _cursorIndexOfPosition = CursorUtil.getColumnIndexOrThrow(_cursor, "position");
      final int _cursorIndexOfBookCount = CursorUtil.getColumnIndexOrThrow(_cursor, "bookCount");
      final int _cursorIndexOfServerID = CursorUtil.getColumnIndexOrThrow(_cursor, "serverID");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfRequiresSync = CursorUtil.getColumnIndexOrThrow(_cursor, "requiresSync");
      final int _cursorIndexOfTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp");
      final TrackerInfo _result;
      if (_cursor.moveToFirst()) {
        final long _tmpID;
        _tmpID = _cursor.getLong(_cursorIndexOfID);
        final String _tmpTranslation;
        if (_cursor.isNull(_cursorIndexOfTranslation)) {
          _tmpTranslation = null;
        } else {
          _tmpTranslation = _cursor.getString(_cursorIndexOfTranslation);
        }
        final String _tmpTemplate;
        if (_cursor.isNull(_cursorIndexOfTemplate)) {
          _tmpTemplate = null;
        } else {
          _tmpTemplate = _cursor.getString(_cursorIndexOfTemplate);
        }
        final Boolean _tmpIsGone;
        final Integer _tmp;
        if (_cursor.isNull(_cursorIndexOfIsGone)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getInt(_cursorIndexOfIsGone);
        }
        if (_tmp == null) {
          _tmpIsGone = null;
        } else {
          _tmpIsGone = _tmp != 0;
        }
        final Boolean _tmpIsActive;
        final Integer _tmp_1;
        if (_cursor.isNull(_cursorIndexOfIsActive)) {
          _tmp_1 = null;
        } else {
          _tmp_1 = _cursor.getInt(_cursorIndexOfIsActive);
        }
        if (_tmp_1 == null) {
          _tmpIsActive = null;
        } else {
          _tmpIsActive = _tmp_1 != 0;
        }
        final Boolean _tmpCompleted;
        final Integer _tmp_2;
        if (_cursor.isNull(_cursorIndexOfCompleted)) {
          _tmp_2 = null;
        } else {
          _tmp_2 = _cursor.getInt(_cursorIndexOfCompleted);
        }
        if (_tmp_2 == null) {
          _tmpCompleted = null;
        } else {
          _tmpCompleted = _tmp_2 != 0;
        }
        final Boolean _tmpAutoCreated;
        final Integer _tmp_3;
        if (_cursor.isNull(_cursorIndexOfAutoCreated)) {
          _tmp_3 = null;
        } else {
          _tmp_3 = _cursor.getInt(_cursorIndexOfAutoCreated);
        }
        if (_tmp_3 == null) {
          _tmpAutoCreated = null;
        } else {
          _tmpAutoCreated = _tmp_3 != 0;
        }
        final Integer _tmpPosition;
        if (_cursor.isNull(_cursorIndexOfPosition)) {
          _tmpPosition = null;
        } else {
          _tmpPosition = _cursor.getInt(_cursorIndexOfPosition);
        }
        final Integer _tmpBookCount;
        if (_cursor.isNull(_cursorIndexOfBookCount)) {
          _tmpBookCount = null;
        } else {
          _tmpBookCount = _cursor.getInt(_cursorIndexOfBookCount);
        }
        final String _tmpServerID;
        if (_cursor.isNull(_cursorIndexOfServerID)) {
          _tmpServerID = null;
        } else {
          _tmpServerID = _cursor.getString(_cursorIndexOfServerID);
        }
        final String _tmpName;
        if (_cursor.isNull(_cursorIndexOfName)) {
          _tmpName = null;
        } else {
          _tmpName = _cursor.getString(_cursorIndexOfName);
        }
        final Boolean _tmpRequiresSync;
        final Integer _tmp_4;
        if (_cursor.isNull(_cursorIndexOfRequiresSync)) {
          _tmp_4 = null;
        } else {
          _tmp_4 = _cursor.getInt(_cursorIndexOfRequiresSync);
        }
        if (_tmp_4 == null) {
          _tmpRequiresSync = null;
        } else {
          _tmpRequiresSync = _tmp_4 != 0;
        }
        final String _tmpTimestamp;
        if (_cursor.isNull(_cursorIndexOfTimestamp)) {
          _tmpTimestamp = null;
        } else {
          _tmpTimestamp = _cursor.getString(_cursorIndexOfTimestamp);
        }
        // Built only when a row exists; every column goes through the same NULL and Boolean rules
        // as the other readers.
        _result = new TrackerInfo(_tmpID,_tmpTranslation,_tmpTemplate,_tmpIsGone,_tmpIsActive,_tmpCompleted,_tmpAutoCreated,_tmpPosition,_tmpBookCount,_tmpServerID,_tmpName,_tmpRequiresSync,_tmpTimestamp);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Live list of trackers ordered by position, re-queried whenever the TrackerInfo table changes;
  // skipDeleted chooses between all rows and only the rows whose isGone is 0.
  @Override
  public Flow<List<TrackerInfo>> fetchTrackersForDynamicUpdate(final boolean skipDeleted) {
    // Both placeholders take skipDeleted as 1 or 0. With false, 0 == 0 is true, so every row
    // passes. With true, 1 == 0 is false, so a row passes only if isGone == 0 AND 1; rows with
    // isGone 1 or NULL are left out, since NULL == 0 is not true.
    final String _sql = "SELECT * FROM TrackerInfo WHERE ? == 0 OR (isGone == 0 AND ?) order by position ASC";
    // Two arguments are reserved because the same flag appears twice in the SQL.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    // SQLite has no boolean type, so the flag is bound as the integer 1 or 0.
    final int _tmp = skipDeleted ? 1 : 0;
    _statement.bindLong(_argIndex, _tmp);
    _argIndex = 2;
    final int _tmp_1 = skipDeleted ? 1 : 0;
    _statement.bindLong(_argIndex, _tmp_1);
    // Unlike the single-row Flows, this one emits an empty list when nothing matches, never null.
    return CoroutinesRoom.createFlow(__db, false, new String[] {"TrackerInfo"}, new Callable<List<TrackerInfo>>() {
      @Override
      public List<TrackerInfo> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfID = CursorUtil.getColumnIndexOrThrow(_cursor, "ID");
          final int _cursorIndexOfTranslation = CursorUtil.getColumnIndexOrThrow(_cursor, "translation");
          final int _cursorIndexOfTemplate = CursorUtil.getColumnIndexOrThrow(_cursor, "template");
          final int _cursorIndexOfIsGone = CursorUtil.getColumnIndexOrThrow(_cursor, "isGone");
          final int _cursorIndexOfIsActive = CursorUtil.getColumnIndexOrThrow(_cursor, "isActive");
          final int _cursorIndexOfCompleted = CursorUtil.getColumnIndexOrThrow(_cursor, "completed");
          final int _cursorIndexOfAutoCreated = CursorUtil.getColumnIndexOrThrow(_cursor, "autoCreated");
          final int _cursorIndexOfPosition = CursorUtil.getColumnIndexOrThrow(_cursor, "position");
          final int _cursorIndexOfBookCount = CursorUtil.getColumnIndexOrThrow(_cursor, "bookCount");
          final int _cursorIndexOfServerID = CursorUtil.getColumnIndexOrThrow(_cursor, "serverID");
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          final int _cursorIndexOfRequiresSync = CursorUtil.getColumnIndexOrThrow(_cursor, "requiresSync");
          final int _cursorIndexOfTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp");
          // Capacity is preset to the cursor's row count so the list does not grow while it fills.
          final List<TrackerInfo> _result = new ArrayList<TrackerInfo>(_cursor.getCount());
          // moveToNext starts before the first row, so the loop visits every row once in position
          // order; NULL positions come first, because SQLite sorts NULL below any value in
          // ascending order.
          while (_cursor.moveToNext()) {
            final TrackerInfo _item;
            final long _tmpID;
            _tmpID = _cursor.getLong(_cursorIndexOfID);
            final String _tmpTranslation;
            if (_cursor.isNull(_cursorIndexOfTranslation)) {
              _tmpTranslation = null;
            } else {
              _tmpTranslation = _cursor.getString(_cursorIndexOfTranslation);
            }
            final String _tmpTemplate;
            if (_cursor.isNull(_cursorIndexOfTemplate)) {
              _tmpTemplate = null;
            } else {
              _tmpTemplate = _cursor.getString(_cursorIndexOfTemplate);
            }
            final Boolean _tmpIsGone;
            final Integer _tmp_2;
            if (_cursor.isNull(_cursorIndexOfIsGone)) {
              _tmp_2 = null;
            } else {
              _tmp_2 = _cursor.getInt(_cursorIndexOfIsGone);
            }
            if (_tmp_2 == null) {
              _tmpIsGone = null;
            } else {
              _tmpIsGone = _tmp_2 != 0;
            }
            final Boolean _tmpIsActive;
            final Integer _tmp_3;
            if (_cursor.isNull(_cursorIndexOfIsActive)) {
              _tmp_3 = null;
            } else {
              _tmp_3 = _cursor.getInt(_cursorIndexOfIsActive);
            }
            if (_tmp_3 == null) {
              _tmpIsActive = null;
            } else {
              _tmpIsActive = _tmp_3 != 0;
            }
            final Boolean _tmpCompleted;
            final Integer _tmp_4;
            if (_cursor.isNull(_cursorIndexOfCompleted)) {
              _tmp_4 = null;
            } else {
              _tmp_4 = _cursor.getInt(_cursorIndexOfCompleted);
            }
            if (_tmp_4 == null) {
              _tmpCompleted = null;
            } else {
              _tmpCompleted = _tmp_4 != 0;
            }
            final Boolean _tmpAutoCreated;
            final Integer _tmp_5;
            if (_cursor.isNull(_cursorIndexOfAutoCreated)) {
              _tmp_5 = null;
            } else {
              _tmp_5 = _cursor.getInt(_cursorIndexOfAutoCreated);
            }
            if (_tmp_5 == null) {
              _tmpAutoCreated = null;
            } else {
              _tmpAutoCreated = _tmp_5 != 0;
            }
            // position drives the ORDER BY of this query and is decoded here like any other
            // nullable integer.
            final Integer _tmpPosition;
            if (_cursor.isNull(_cursorIndexOfPosition)) {
              _tmpPosition = null;
            } else {
              _tmpPosition = _cursor.getInt(_cursorIndexOfPosition);
            }
            final Integer _tmpBookCount;
            if (_cursor.isNull(_cursorIndexOfBookCount)) {
              _tmpBookCount = null;
            } else {
              _tmpBookCount = _cursor.getInt(_cursorIndexOfBookCount);
            }
            final String _tmpServerID;
            if (_cursor.isNull(_cursorIndexOfServerID)) {
              _tmpServerID = null;
            } else {
              _tmpServerID = _cursor.getString(_cursorIndexOfServerID);
            }
            final String _tmpName;
            if (_cursor.isNull(_cursorIndexOfName)) {
              _tmpName = null;
            } else {
              _tmpName = _cursor.getString(_cursorIndexOfName);
            }
            final Boolean _tmpRequiresSync;
            final Integer _tmp_6;
            if (_cursor.isNull(_cursorIndexOfRequiresSync)) {
              _tmp_6 = null;
            } else {
              _tmp_6 = _cursor.getInt(_cursorIndexOfRequiresSync);
            }
            if (_tmp_6 == null) {
              _tmpRequiresSync = null;
            } else {
              _tmpRequiresSync = _tmp_6 != 0;
            }
            final String _tmpTimestamp;
            if (_cursor.isNull(_cursorIndexOfTimestamp)) {
              _tmpTimestamp = null;
            } else {
              _tmpTimestamp = _cursor.getString(_cursorIndexOfTimestamp);
            }
            // Each row gets a new TrackerInfo and nothing is cached between runs, so every
            // emission is a fresh list.
            _item = new TrackerInfo(_tmpID,_tmpTranslation,_tmpTemplate,_tmpIsGone,_tmpIsActive,_tmpCompleted,_tmpAutoCreated,_tmpPosition,_tmpBookCount,_tmpServerID,_tmpName,_tmpRequiresSync,_tmpTimestamp);
            _result.add(_item);
          }
          return _result;
        } finally {
          // The cursor is closed per emission; the two-argument statement stays bound for the next
          // run and is released in finalize below.
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  // Blocking form of the filtered, position-ordered list; it returns an empty list, not null, when
  // nothing matches.
  @Override
  public List<TrackerInfo> fetchTrackers(final boolean skipDeleted) {
    // Same filter as the Flow form: false returns all rows, true returns only rows with isGone
    // stored as 0.
    final String _sql = "SELECT * FROM TrackerInfo WHERE ? == 0 OR (isGone == 0 AND ?) order by position ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    final int _tmp = skipDeleted ? 1 : 0;
    _statement.bindLong(_argIndex, _tmp);
    _argIndex = 2;
    final int _tmp_1 = skipDeleted ? 1 : 0;
    _statement.bindLong(_argIndex, _tmp_1);
    // The check comes after binding but before the query runs, so a misuse throws before any
    // cursor is opened.
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfID = CursorUtil.getColumnIndexOrThrow(_cursor, "ID");
      final int _cursorIndexOfTranslation = CursorUtil.getColumnIndexOrThrow(_cursor, "translation");
      final int _cursorIndexOfTemplate = CursorUtil.getColumnIndexOrThrow(_cursor, "template");
      final int _cursorIndexOfIsGone = CursorUtil.getColumnIndexOrThrow(_cursor, "isGone");
      final int _cursorIndexOfIsActive = CursorUtil.getColumnIndexOrThrow(_cursor, "isActive");
      final int _cursorIndexOfCompleted = CursorUtil.getColumnIndexOrThrow(_cursor, "completed");
      final int _cursorIndexOfAutoCreated = CursorUtil.getColumnIndexOrThrow(_cursor, "autoCreated");
      final int _cursorIndexOfPosition = CursorUtil.getColumnIndexOrThrow(_cursor, "position");
      final int _cursorIndexOfBookCount = CursorUtil.getColumnIndexOrThrow(_cursor, "bookCount");
      final int _cursorIndexOfServerID = CursorUtil.getColumnIndexOrThrow(_cursor, "serverID");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfRequiresSync = CursorUtil.getColumnIndexOrThrow(_cursor, "requiresSync");
      final int _cursorIndexOfTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp");
      final List<TrackerInfo> _result = new ArrayList<TrackerInfo>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final TrackerInfo _item;
        final long _tmpID;
        _tmpID = _cursor.getLong(_cursorIndexOfID);
        final String _tmpTranslation;
        if (_cursor.isNull(_cursorIndexOfTranslation)) {
          _tmpTranslation = null;
        } else {
          _tmpTranslation = _cursor.getString(_cursorIndexOfTranslation);
        }
        final String _tmpTemplate;
        if (_cursor.isNull(_cursorIndexOfTemplate)) {
          _tmpTemplate = null;
        } else {
          _tmpTemplate = _cursor.getString(_cursorIndexOfTemplate);
        }
        final Boolean _tmpIsGone;
        // Named _tmp_2 because _tmp and _tmp_1 already hold the bound flags in this method.
        final Integer _tmp_2;
        if (_cursor.isNull(_cursorIndexOfIsGone)) {
          _tmp_2 = null;
        } else {
          _tmp_2 = _cursor.getInt(_cursorIndexOfIsGone);
        }
        if (_tmp_2 == null) {
          _tmpIsGone = null;
        } else {
          _tmpIsGone = _tmp_2 != 0;
        }
        final Boolean _tmpIsActive;
        final Integer _tmp_3;
        if (_cursor.isNull(_cursorIndexOfIsActive)) {
          _tmp_3 = null;
        } else {
          _tmp_3 = _cursor.getInt(_cursorIndexOfIsActive);
        }
        if (_tmp_3 == null) {
          _tmpIsActive = null;
        } else {
          _tmpIsActive = _tmp_3 != 0;
        }
        final Boolean _tmpCompleted;
        final Integer _tmp_4;
        if (_cursor.isNull(_cursorIndexOfCompleted)) {
          _tmp_4 = null;
        } else {
          _tmp_4 = _cursor.getInt(_cursorIndexOfCompleted);
        }
        if (_tmp_4 == null) {
          _tmpCompleted = null;
        } else {
          _tmpCompleted = _tmp_4 != 0;
        }
        final Boolean _tmpAutoCreated;
        final Integer _tmp_5;
        if (_cursor.isNull(_cursorIndexOfAutoCreated)) {
          _tmp_5 = null;
        } else {
          _tmp_5 = _cursor.getInt(_cursorIndexOfAutoCreated);
        }
        if (_tmp_5 == null) {
          _tmpAutoCreated = null;
        } else {
          _tmpAutoCreated = _tmp_5 != 0;
        }
        final Integer _tmpPosition;
        if (_cursor.isNull(_cursorIndexOfPosition)) {
          _tmpPosition = null;
        } else {
          _tmpPosition = _cursor.getInt(_cursorIndexOfPosition);
        }
        final Integer _tmpBookCount;
        if (_cursor.isNull(_cursorIndexOfBookCount)) {
          _tmpBookCount = null;
        } else {
          _tmpBookCount = _cursor.getInt(_cursorIndexOfBookCount);
        }
        final String _tmpServerID;
        if (_cursor.isNull(_cursorIndexOfServerID)) {
          _tmpServerID = null;
        } else {
          _tmpServerID = _cursor.getString(_cursorIndexOfServerID);
        }
        final String _tmpName;
        if (_cursor.isNull(_cursorIndexOfName)) {
          _tmpName = null;
        } else {
          _tmpName = _cursor.getString(_cursorIndexOfName);
        }
        final Boolean _tmpRequiresSync;
        final Integer _tmp_6;
        if (_cursor.isNull(_cursorIndexOfRequiresSync)) {
          _tmp_6 = null;
        } else {
          _tmp_6 = _cursor.getInt(_cursorIndexOfRequiresSync);
        }
        if (_tmp_6 == null) {
          _tmpRequiresSync = null;
        } else {
          _tmpRequiresSync = _tmp_6 != 0;
        }
        final String _tmpTimestamp;
        if (_cursor.isNull(_cursorIndexOfTimestamp)) {
          _tmpTimestamp = null;
        } else {
          _tmpTimestamp = _cursor.getString(_cursorIndexOfTimestamp);
        }
        _item = new TrackerInfo(_tmpID,_tmpTranslation,_tmpTemplate,_tmpIsGone,_tmpIsActive,_tmpCompleted,_tmpAutoCreated,_tmpPosition,_tmpBookCount,_tmpServerID,_tmpName,_tmpRequiresSync,_tmpTimestamp);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      // Release returns the two-argument statement to the pool; the list is fully built before
      // this point, so nothing reads the statement afterwards.
      _statement.release();
    }
  }

  // Returns every tracker whose requiresSync column holds exactly 1; the order is unspecified
  // because the SQL has no ORDER BY.
  @Override
  public List<TrackerInfo> fetchRequiredTrackerInfoList() {
    // Rows holding NULL or 0 are excluded. A row holding another non-zero value such as 2 also
    // fails this test, even though decoding would read it as true.
    final String _sql = "SELECT * FROM TrackerInfo WHERE requiresSync = 1";
    // Zero arguments: the query has no placeholders, so nothing is bound before it runs.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfID = CursorUtil.getColumnIndexOrThrow(_cursor, "ID");
      final int _cursorIndexOfTranslation = CursorUtil.getColumnIndexOrThrow(_cursor, "translation");
      final int _cursorIndexOfTemplate = CursorUtil.getColumnIndexOrThrow(_cursor, "template");
      final int _cursorIndexOfIsGone = CursorUtil.getColumnIndexOrThrow(_cursor, "isGone");
      final int _cursorIndexOfIsActive = CursorUtil.getColumnIndexOrThrow(_cursor, "isActive");
      final int _cursorIndexOfCompleted = CursorUtil.getColumnIndexOrThrow(_cursor, "completed");
      final int _cursorIndexOfAutoCreated = CursorUtil.getColumnIndexOrThrow(_cursor, "autoCreated");
      final int _cursorIndexOfPosition = CursorUtil.getColumnIndexOrThrow(_cursor, "position");
      final int _cursorIndexOfBookCount = CursorUtil.getColumnIndexOrThrow(_cursor, "bookCount");
      final int _cursorIndexOfServerID = CursorUtil.getColumnIndexOrThrow(_cursor, "serverID");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfRequiresSync = CursorUtil.getColumnIndexOrThrow(_cursor, "requiresSync");
      final int _cursorIndexOfTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp");
      // Starts empty and stays empty when no row needs syncing, so callers get an empty list
      // rather than null.
      final List<TrackerInfo> _result = new ArrayList<TrackerInfo>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final TrackerInfo _item;
        final long _tmpID;
        _tmpID = _cursor.getLong(_cursorIndexOfID);
        final String _tmpTranslation;
        if (_cursor.isNull(_cursorIndexOfTranslation)) {
          _tmpTranslation = null;
        } else {
          _tmpTranslation = _cursor.getString(_cursorIndexOfTranslation);
        }
        final String _tmpTemplate;
        if (_cursor.isNull(_cursorIndexOfTemplate)) {
          _tmpTemplate = null;
        } else {
          _tmpTemplate = _cursor.getString(_cursorIndexOfTemplate);
        }
        final Boolean _tmpIsGone;
        final Integer _tmp;
        if (_cursor.isNull(_cursorIndexOfIsGone)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getInt(_cursorIndexOfIsGone);
        }
        if (_tmp == null) {
          _tmpIsGone = null;
        } else {
          _tmpIsGone = _tmp != 0;
        }
        final Boolean _tmpIsActive;
        final Integer _tmp_1;
        if (_cursor.isNull(_cursorIndexOfIsActive)) {
          _tmp_1 = null;
        } else {
          _tmp_1 = _cursor.getInt(_cursorIndexOfIsActive);
        }
        if (_tmp_1 == null) {
          _tmpIsActive = null;
        } else {
          _tmpIsActive = _tmp_1 != 0;
        }
        final Boolean _tmpCompleted;
        final Integer _tmp_2;
        if (_cursor.isNull(_cursorIndexOfCompleted)) {
          _tmp_2 = null;
        } else {
          _tmp_2 = _cursor.getInt(_cursorIndexOfCompleted);
        }
        if (_tmp_2 == null) {
          _tmpCompleted = null;
        } else {
          _tmpCompleted = _tmp_2 != 0;
        }
        final Boolean _tmpAutoCreated;
        final Integer _tmp_3;
        if (_cursor.isNull(_cursorIndexOfAutoCreated)) {
          _tmp_3 = null;
        } else {
          _tmp_3 = _cursor.getInt(_cursorIndexOfAutoCreated);
        }
        if (_tmp_3 == null) {
          _tmpAutoCreated = null;
        } else {
          _tmpAutoCreated = _tmp_3 != 0;
        }
        final Integer _tmpPosition;
        if (_cursor.isNull(_cursorIndexOfPosition)) {
          _tmpPosition = null;
        } else {
          _tmpPosition = _cursor.getInt(_cursorIndexOfPosition);
        }
        final Integer _tmpBookCount;
        if (_cursor.isNull(_cursorIndexOfBookCount)) {
          _tmpBookCount = null;
        } else {
          _tmpBookCount = _cursor.getInt(_cursorIndexOfBookCount);
        }
        final String _tmpServerID;
        if (_cursor.isNull(_cursorIndexOfServerID)) {
          _tmpServerID = null;
        } else {
          _tmpServerID = _cursor.getString(_cursorIndexOfServerID);
        }
        final String _tmpName;
        if (_cursor.isNull(_cursorIndexOfName)) {
          _tmpName = null;
        } else {
          _tmpName = _cursor.getString(_cursorIndexOfName);
        }
        final Boolean _tmpRequiresSync;
        final Integer _tmp_4;
        if (_cursor.isNull(_cursorIndexOfRequiresSync)) {
          _tmp_4 = null;
        } else {
          _tmp_4 = _cursor.getInt(_cursorIndexOfRequiresSync);
        }
        if (_tmp_4 == null) {
          _tmpRequiresSync = null;
        } else {
          // Every item returned here decodes requiresSync as true, since the filter admits only a
          // stored 1.
          _tmpRequiresSync = _tmp_4 != 0;
        }
        final String _tmpTimestamp;
        if (_cursor.isNull(_cursorIndexOfTimestamp)) {
          _tmpTimestamp = null;
        } else {
          _tmpTimestamp = _cursor.getString(_cursorIndexOfTimestamp);
        }
        _item = new TrackerInfo(_tmpID,_tmpTranslation,_tmpTemplate,_tmpIsGone,_tmpIsActive,_tmpCompleted,_tmpAutoCreated,_tmpPosition,_tmpBookCount,_tmpServerID,_tmpName,_tmpRequiresSync,_tmpTimestamp);
        _result.add(_item);
      }
      return _result;
    } finally {
      // Close and release also run when decoding throws part-way, so a failed read leaves no open
      // cursor.
      _cursor.close();
      _statement.release();
    }
  }

  // Reports the type converter classes this DAO needs. The list is empty because each field is
  // stored through a built-in string or integer binding, with the Booleans mapped to 0 and 1 by
  // hand above.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
