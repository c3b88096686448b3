/*
 * Base for SQLite-backed managers. openDatabase opens or creates the database file, then runs one
 * of two hooks depending on whether the file existed beforehand. The query helpers turn each row
 * into an item through the subclass's createItem. Every helper uses the single handle that
 * openDatabase sets, so openDatabase has to run before any of them.
 */
package com.jalrafen.audiobible.manager;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.jalrafen.audiobible.util.FileUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Base class for database manager implementations. This class contains database helper functions
 * and provides overridable hook methods that can be called when the database manager initializes.
 */
public abstract class DatabaseManager<T> implements IManager {
	private SQLiteDatabase _database;
	
	protected void openDatabase(String path) {
		// Checked before opening because openOrCreateDatabase creates the file, after which a new
		// database could not be told from an existing one.
		boolean fileExists = FileUtils.exists(path);
		if (!fileExists) {
			// A new file may sit in a directory that doesn't exist yet, so the parent directory is
			// created first.
			FileUtils.mkdir(FileUtils.getParentDir(path));
		}
		
		_database = SQLiteDatabase.openOrCreateDatabase(path, null);
		
		if (!fileExists) {
			// support for database initialization
			onDatabaseCreated();
		} else {
			// support for database upgrades
			onDatabaseOpened();
		}
	}
	
	protected boolean isOpened() {
		// True once openDatabase has assigned the handle. The helpers below assume this holds.
		return (_database != null);
	}
	
	protected void onDatabaseCreated() { }
	protected void onDatabaseOpened() { }
	
	protected void execSQL(String sql) {
		_database.execSQL(sql);
	}
	
	protected abstract T createItem(ContentValues values);
	
	protected final List<T> getAll(String tableName, String[] columns, String where, String[] whereArgs) {
		List<T> items = new ArrayList<T>();

		Cursor cursor = _database.query(tableName, columns, where, whereArgs, null, null, null);
		// Each row becomes one ContentValues keyed by column name, which createItem then turns
		// into an item.
		if (cursor.getCount() > 0) {
			while (cursor.moveToNext()) {
				ContentValues values = new ContentValues();
				
				for (int columnIndex = 0; columnIndex < cursor.getColumnCount(); columnIndex++) {
					// Only string and integer columns are copied, so float, blob and NULL columns
					// are left out of the values. Integers are read with getInt, which truncates
					// anything outside the int range.
					if (cursor.getType(columnIndex) == Cursor.FIELD_TYPE_STRING) {
						values.put(cursor.getColumnName(columnIndex), cursor.getString(columnIndex));
					} else if (cursor.getType(columnIndex) == Cursor.FIELD_TYPE_INTEGER) {
						values.put(cursor.getColumnName(columnIndex), cursor.getInt(columnIndex));
					}
				}
				
				items.add(createItem(values));
			}
		}
		
		// The cursor is closed after every row has been converted, including when the query
		// returned no rows.
		cursor.close();

		return items;
	}

	protected final long insertItem(String tableName, final ContentValues values) {
		// With CONFLICT_IGNORE, a row that breaks a constraint is skipped and -1 is returned
		// instead of a row id.
		return _database.insertWithOnConflict(tableName, null, values, SQLiteDatabase.CONFLICT_IGNORE);
	}

	protected final int updateItem(String tableName, final ContentValues values, String where, String[] whereArgs) {
		// Returns the number of rows changed; a null where clause applies the update to every row
		// in the table.
		return _database.update(tableName, values, where, whereArgs);
	}

	protected final int removeItem(String tableName, String where, String[] whereArgs) {
		// Returns the number of rows deleted; a null where clause deletes every row in the table.
		return _database.delete(tableName, where, whereArgs);
	}
}
