/*
 * Implements StoreDAO over a RoomDatabase: each write runs its prepared statement inside its own
 * transaction, and getAllStores maps every row into a StoreEntity. The insert, single-delete and
 * delete-all statements are created once in the constructor. The delete-all statement is acquired
 * on each call and released afterwards.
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

public class StoreDAO_Impl implements StoreDAO {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter __insertionAdapterOfStoreEntity;

  private final EntityDeletionOrUpdateAdapter __deletionAdapterOfStoreEntity;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  public StoreDAO_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfStoreEntity = new EntityInsertionAdapter<StoreEntity>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `store`(`storeId`,`serializedData`,`expirationTimeMS`) VALUES (?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, StoreEntity value) {
        // Null strings are bound as SQL NULL, since binding a null through bindString is not
        // allowed. expirationTimeMS is a primitive long and is always bound.
        if (value.getStoreId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getStoreId());
        }
        if (value.getSerializedData() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getSerializedData());
        }
        stmt.bindLong(3, value.getExpirationTimeMS());
      }
    };
    this.__deletionAdapterOfStoreEntity = new EntityDeletionOrUpdateAdapter<StoreEntity>(__db) {
      @Override
      public String createQuery() {
        // Matches by storeId only; the entity's other fields play no part in the delete.
        return "DELETE FROM `store` WHERE `storeId` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, StoreEntity value) {
        if (value.getStoreId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getStoreId());
        }
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM store";
        return _query;
      }
    };
  }

  @Override
  public void insert(StoreEntity storeEntity) {
    __db.beginTransaction();
    try {
      __insertionAdapterOfStoreEntity.insert(storeEntity);
      // Without setTransactionSuccessful, endTransaction rolls the work back, so an exception from
      // the adapter leaves the table unchanged.
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(StoreEntity storeEntity) {
    __db.beginTransaction();
    try {
      __deletionAdapterOfStoreEntity.handle(storeEntity);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteAll() {
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      // Released after the transaction ends so the shared statement is free for the next
      // deleteAll.
      __preparedStmtOfDeleteAll.release(_stmt);
    }
  }

  @Override
  public List<StoreEntity> getAllStores() {
    final String _sql = "SELECT * FROM store";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final Cursor _cursor = __db.query(_statement);
    try {
      // Column indexes are looked up once by name; a missing column throws
      // IllegalArgumentException before any row is read.
      final int _cursorIndexOfStoreId = _cursor.getColumnIndexOrThrow("storeId");
      final int _cursorIndexOfSerializedData = _cursor.getColumnIndexOrThrow("serializedData");
      final int _cursorIndexOfExpirationTimeMS = _cursor.getColumnIndexOrThrow("expirationTimeMS");
      // An empty table yields an empty list, not null.
      final List<StoreEntity> _result = new ArrayList<StoreEntity>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final StoreEntity _item;
        final String _tmpStoreId;
        _tmpStoreId = _cursor.getString(_cursorIndexOfStoreId);
        final String _tmpSerializedData;
        _tmpSerializedData = _cursor.getString(_cursorIndexOfSerializedData);
        final long _tmpExpirationTimeMS;
        _tmpExpirationTimeMS = _cursor.getLong(_cursorIndexOfExpirationTimeMS);
        _item = new StoreEntity(_tmpStoreId,_tmpSerializedData,_tmpExpirationTimeMS);
        _result.add(_item);
      }
      return _result;
    } finally {
      // Closing the cursor and releasing the query in finally frees both even when reading a row
      // throws.
      _cursor.close();
      _statement.release();
    }
  }
}
