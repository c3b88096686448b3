/*
 * Reads and writes SYNC_PROPERTY rows through Room, where each row is an ID with a name and a
 * value, and lookups go by name. Three statement adapters are built once in the constructor and
 * reused by the insert, delete and update methods. Each of these wraps its single statement in a
 * transaction on the shared RoomDatabase. setProperty runs the interface's default body inside one
 * transaction, and getProperty queries by name and maps at most one row back to a SyncProperty.
 */
package com.jalrafen.audiobible.data.sync;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.Collections;
import java.util.List;

/**
 * Room DAO for the SYNC_PROPERTY table; each write runs in its own transaction, so a thrown exception
 * rolls the write back.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class SyncPropertyDao_Impl implements SyncPropertyDao {
  // Shared by every method; all adapters and queries run on this database, so transactions begun
  // here cover their statements.
  private final RoomDatabase __db;

  // Compiled on first use and reused for each insert; it binds the same three columns that the
  // update adapter writes.
  private final EntityInsertionAdapter<SyncProperty> __insertionAdapterOfSyncProperty;

  private final EntityDeletionOrUpdateAdapter<SyncProperty> __deletionAdapterOfSyncProperty;

  private final EntityDeletionOrUpdateAdapter<SyncProperty> __updateAdapterOfSyncProperty;

  public SyncPropertyDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfSyncProperty = new EntityInsertionAdapter<SyncProperty>(__db) {
      @Override
      public String createQuery() {
        // nullif turns an ID of 0 into NULL, so an unsaved entity with ID 0 does not claim key 0
        // and the database is left to pick the key; with OR IGNORE, a row that breaks a constraint
        // is skipped without an exception.
        return "INSERT OR IGNORE INTO `SYNC_PROPERTY` (`ID`,`name`,`value`) VALUES (nullif(?, 0),?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, SyncProperty value) {
        // Position 1 feeds nullif above, so binding 0 here is what asks for a fresh key.
        stmt.bindLong(1, value.getID());
        if (value.getName() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getName());
        }
        if (value.getValue() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getValue());
        }
      }
    };
    this.__deletionAdapterOfSyncProperty = new EntityDeletionOrUpdateAdapter<SyncProperty>(__db) {
      @Override
      public String createQuery() {
        // Only the ID is matched, so name and value on the passed object do not affect which row
        // goes.
        return "DELETE FROM `SYNC_PROPERTY` WHERE `ID` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, SyncProperty value) {
        stmt.bindLong(1, value.getID());
      }
    };
    this.__updateAdapterOfSyncProperty = new EntityDeletionOrUpdateAdapter<SyncProperty>(__db) {
      @Override
      public String createQuery() {
        // The same ID fills both SET and WHERE, so a row can only be rewritten in place, never
        // moved to a new ID; OR IGNORE skips a row whose new values break a constraint instead of
        // throwing.
        return "UPDATE OR IGNORE `SYNC_PROPERTY` SET `ID` = ?,`name` = ?,`value` = ? WHERE `ID` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, SyncProperty value) {
        stmt.bindLong(1, value.getID());
        if (value.getName() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getName());
        }
        if (value.getValue() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getValue());
        }
        // Position 4 is the WHERE key; if no row has this ID the update changes nothing.
        stmt.bindLong(4, value.getID());
      }
    };
  }

  @Override
  public long insertProperty(final SyncProperty property) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Returns the new row ID, or -1 when OR IGNORE dropped the row, so callers must check for -1
      // before using the result as a key.
      final long _result = __insertionAdapterOfSyncProperty.insertAndReturnId(property);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteProperty(final SyncProperty property) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __deletionAdapterOfSyncProperty.handle(property);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void updateProperty(final SyncProperty property) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __updateAdapterOfSyncProperty.handle(property);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void setProperty(final String name, final String value) {
    // The transaction lets any calls the default body makes back through this DAO commit or roll
    // back together, since Room transactions nest on the same database.
    __db.beginTransaction();
    try {
      SyncPropertyDao.DefaultImpls.setProperty(SyncPropertyDao_Impl.this, name, value);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public SyncProperty getProperty(final String name) {
    // LIMIT 1 means that if several rows share a name, only the first one SQLite returns is
    // mapped.
    final String _sql = "SELECT * FROM SYNC_PROPERTY WHERE name = ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // A null name is bound as NULL, and name = NULL is never true in SQL, so getProperty(null)
    // always returns null even if rows with a NULL name exist.
    if (name == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, name);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfID = CursorUtil.getColumnIndexOrThrow(_cursor, "ID");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfValue = CursorUtil.getColumnIndexOrThrow(_cursor, "value");
      final SyncProperty _result;
      // An empty cursor gives null rather than an exception, so callers treat null as "not set".
      if (_cursor.moveToFirst()) {
        final long _tmpID;
        _tmpID = _cursor.getLong(_cursorIndexOfID);
        final String _tmpName;
        if (_cursor.isNull(_cursorIndexOfName)) {
          _tmpName = null;
        } else {
          _tmpName = _cursor.getString(_cursorIndexOfName);
        }
        final String _tmpValue;
        if (_cursor.isNull(_cursorIndexOfValue)) {
          _tmpValue = null;
        } else {
          _tmpValue = _cursor.getString(_cursorIndexOfValue);
        }
        _result = new SyncProperty(_tmpID,_tmpName,_tmpValue);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      // Closing the cursor and releasing the pooled statement in finally keeps both from leaking
      // when mapping throws.
      _cursor.close();
      _statement.release();
    }
  }

  // Empty because every column here maps to a plain long or String without a type converter.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
