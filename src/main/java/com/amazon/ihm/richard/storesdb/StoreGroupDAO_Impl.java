/*
 * Implements `StoreGroupDAO` on top of a `RoomDatabase`. The constructor prepares three reusable
 * statements: insert-or-replace, delete by `storeName`, and delete of all rows. Each write method
 * runs its statement inside a transaction on `__db`, so an exception ends the transaction without
 * marking it successful and the change is rolled back. `getAllStoreGroups` reads every row through
 * a cursor and rebuilds the rows as `StoreGroupEntity` objects using its validating constructor.
 */
package com.amazon.ihm.richard.storesdb;

import android.arch.persistence.db.SupportSQLiteStatement;
import android.arch.persistence.room.EntityDeletionOrUpdateAdapter;
import android.arch.persistence.room.EntityInsertionAdapter;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomSQLiteQuery;
import android.arch.persistence.room.SharedSQLiteStatement;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("ALL")
public class StoreGroupDAO_Impl implements StoreGroupDAO {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter __insertionAdapterOfStoreGroupEntity;

  private final EntityDeletionOrUpdateAdapter __deletionAdapterOfStoreGroupEntity;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  public StoreGroupDAO_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfStoreGroupEntity = new EntityInsertionAdapter<StoreGroupEntity>(__db) {
      @Override
      public String createQuery() {
        // The placeholder order (`storeName`, `serializedData`, `version`, `expirationTimeMS`)
        // fixes the indices 1 to 4 used in `bind`.
        return "INSERT OR REPLACE INTO `storegroup`(`storeName`,`serializedData`,`version`,`expirationTimeMS`) VALUES (?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, StoreGroupEntity value) {
        // A null getter value is bound as SQL NULL, which the table's NOT NULL columns reject.
        if (value.getStoreName() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getStoreName());
        }
        if (value.getSerializedData() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getSerializedData());
        }
        if (value.getVersion() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getVersion());
        }
        stmt.bindLong(4, value.getExpirationTimeMS());
      }
    };
    this.__deletionAdapterOfStoreGroupEntity = new EntityDeletionOrUpdateAdapter<StoreGroupEntity>(__db) {
      @Override
      public String createQuery() {
        // Only the primary key is bound, so the other fields of the passed entity are ignored. If
        // no row has that `storeName`, nothing is deleted.
        return "DELETE FROM `storegroup` WHERE `storeName` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, StoreGroupEntity value) {
        if (value.getStoreName() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getStoreName());
        }
      }
    };
    // `SharedSQLiteStatement` keeps one compiled statement for reuse, so every `acquire` must be
    // paired with a `release`.
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM storegroup";
        return _query;
      }
    };
  }

  @Override
  public void insert(StoreGroupEntity storeGroupEntity) {
    // The transaction makes the insert atomic and rolls it back if the adapter throws.
    __db.beginTransaction();
    try {
      __insertionAdapterOfStoreGroupEntity.insert(storeGroupEntity);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(StoreGroupEntity storeGroupEntity) {
    __db.beginTransaction();
    try {
      __deletionAdapterOfStoreGroupEntity.handle(storeGroupEntity);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteAll() {
    // The statement is acquired before the transaction begins and released in `finally`, after the
    // transaction ends, so it returns for reuse even when the delete fails.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteAll.release(_stmt);
    }
  }

  @Override
  public List<StoreGroupEntity> getAllStoreGroups() {
    final String _sql = "SELECT * FROM storegroup";
    // Takes a pooled query object with zero bind arguments. It must be released to return it to
    // the pool.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final Cursor _cursor = __db.query(_statement);
    try {
      // Throws `IllegalArgumentException` if the result lacks the named column.
      final int _cursorIndexOfStoreName = _cursor.getColumnIndexOrThrow("storeName");
      final int _cursorIndexOfSerializedData = _cursor.getColumnIndexOrThrow("serializedData");
      final int _cursorIndexOfVersion = _cursor.getColumnIndexOrThrow("version");
      final int _cursorIndexOfExpirationTimeMS = _cursor.getColumnIndexOrThrow("expirationTimeMS");
      // Pre-sized to the row count, and the list stays empty when the table has no rows.
      final List<StoreGroupEntity> _result = new ArrayList<StoreGroupEntity>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final String _tmpStoreName;
        _tmpStoreName = _cursor.getString(_cursorIndexOfStoreName);
        final String _tmpSerializedData;
        _tmpSerializedData = _cursor.getString(_cursorIndexOfSerializedData);
        final String _tmpVersion;
        _tmpVersion = _cursor.getString(_cursorIndexOfVersion);
        final long _tmpExpirationTimeMS;
        _tmpExpirationTimeMS = _cursor.getLong(_cursorIndexOfExpirationTimeMS);
        final StoreGroupEntity _item;
        // The constructor takes expiration before version, unlike the column order. Because it
        // requires a positive expiration, a stored row such as (`"a"`, `"x"`, `"v1"`, 0) throws
        // `IllegalArgumentException` here and aborts the whole read.
        _item = new StoreGroupEntity(_tmpStoreName,_tmpSerializedData,_tmpExpirationTimeMS,_tmpVersion);
        _result.add(_item);
      }
      return _result;
    } finally {
      // Closing the cursor and releasing the query happen even when mapping a row throws.
      _cursor.close();
      _statement.release();
    }
  }
}
