/*
 * Defines the SQLite database behind the `store` and `storegroup` tables, using Room. Each table
 * is keyed by a text column and holds serialized text and an expiration time in milliseconds.
 * `createOpenHelper` wraps a `RoomOpenHelper` delegate that creates and drops the tables, checks
 * the schema after a migration, and forwards create and open events to the registered callbacks.
 * The open helper factory from the configuration then builds the actual helper. The invalidation
 * tracker watches both tables, and each DAO accessor lazily builds one shared instance bound to
 * this database.
 */
package com.amazon.ihm.richard.storesdb;

import android.arch.persistence.db.SupportSQLiteDatabase;
import android.arch.persistence.db.SupportSQLiteOpenHelper;
import android.arch.persistence.room.DatabaseConfiguration;
import android.arch.persistence.room.InvalidationTracker;
import android.arch.persistence.room.RoomOpenHelper;
import android.arch.persistence.room.util.TableInfo;

import java.util.HashMap;
import java.util.HashSet;

@SuppressWarnings("ALL")
public class StoreDatabase_Impl extends StoreDatabase {
  /**
   * Volatile so that the unlocked first check in `storeDAO` sees a fully constructed instance
   * published by another thread.
   */
  private volatile StoreDAO _storeDAO;

  private volatile StoreGroupDAO _storeGroupDAO;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // `Delegate(1)` declares schema version 1. The first hash passed after the delegate is the
    // same string that `createAllTables` writes into `room_master_table`, so the two must be
    // changed together.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // Column names and types mirror the `StoreEntity` fields, and every column is NOT NULL.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `store` (`storeId` TEXT NOT NULL, `serializedData` TEXT NOT NULL, `expirationTimeMS` INTEGER NOT NULL, PRIMARY KEY(`storeId`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `storegroup` (`storeName` TEXT NOT NULL, `serializedData` TEXT NOT NULL, `version` TEXT NOT NULL, `expirationTimeMS` INTEGER NOT NULL, PRIMARY KEY(`storeName`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // `INSERT OR REPLACE` on the fixed id 42 keeps exactly one identity row, however often
        // this runs.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"56dbee0e604bff9708aca9d6a84c5857\")");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // Only the two entity tables are dropped, and `room_master_table` is left in place.
        _db.execSQL("DROP TABLE IF EXISTS `store`");
        _db.execSQL("DROP TABLE IF EXISTS `storegroup`");
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        // `mCallbacks` is null when no callbacks were registered, so the loop is skipped.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // `mDatabase` is assigned before the invalidation tracker is initialised and before the
        // callbacks run, so both can already use the open database.
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      protected void validateMigration(SupportSQLiteDatabase _db) {
        // Builds the schema this code expects and compares it with what the migrated file actually
        // contains. In `TableInfo.Column`, 1 marks the first primary-key column and 0 marks a
        // column outside the key.
        final HashMap<String, TableInfo.Column> _columnsStore = new HashMap<String, TableInfo.Column>(3);
        _columnsStore.put("storeId", new TableInfo.Column("storeId", "TEXT", true, 1));
        _columnsStore.put("serializedData", new TableInfo.Column("serializedData", "TEXT", true, 0));
        _columnsStore.put("expirationTimeMS", new TableInfo.Column("expirationTimeMS", "INTEGER", true, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysStore = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesStore = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoStore = new TableInfo("store", _columnsStore, _foreignKeysStore, _indicesStore);
        final TableInfo _existingStore = TableInfo.read(_db, "store");
        // Any difference in columns, types, nullability, keys or indices aborts the open, and the
        // message shows both the expected and the found schema.
        if (! _infoStore.equals(_existingStore)) {
          throw new IllegalStateException("Migration didn't properly handle store(com.amazon.ihm.richard.storesdb.StoreEntity).\n"
                  + " Expected:\n" + _infoStore + "\n"
                  + " Found:\n" + _existingStore);
        }
        final HashMap<String, TableInfo.Column> _columnsStoregroup = new HashMap<String, TableInfo.Column>(4);
        _columnsStoregroup.put("storeName", new TableInfo.Column("storeName", "TEXT", true, 1));
        _columnsStoregroup.put("serializedData", new TableInfo.Column("serializedData", "TEXT", true, 0));
        _columnsStoregroup.put("version", new TableInfo.Column("version", "TEXT", true, 0));
        _columnsStoregroup.put("expirationTimeMS", new TableInfo.Column("expirationTimeMS", "INTEGER", true, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysStoregroup = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesStoregroup = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoStoregroup = new TableInfo("storegroup", _columnsStoregroup, _foreignKeysStoregroup, _indicesStoregroup);
        final TableInfo _existingStoregroup = TableInfo.read(_db, "storegroup");
        if (! _infoStoregroup.equals(_existingStoregroup)) {
          throw new IllegalStateException("Migration didn't properly handle storegroup(com.amazon.ihm.richard.storesdb.StoreGroupEntity).\n"
                  + " Expected:\n" + _infoStoregroup + "\n"
                  + " Found:\n" + _existingStoregroup);
        }
      }
    }, "56dbee0e604bff9708aca9d6a84c5857", "d4ad5c1a95c061932456f95c547ca9cb");
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context).name(configuration.name).callback(_openCallback).build();
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // Only these two table names are observed for change notifications.
    return new InvalidationTracker(this, "store","storegroup");
  }

  @Override
  public void clearAllTables() {
    // Guards against running the deletes and the `VACUUM` on the main thread.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // Both deletes share one transaction, so either both tables are emptied or neither is.
      super.beginTransaction();
      _db.execSQL("DELETE FROM `store`");
      _db.execSQL("DELETE FROM `storegroup`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // Runs even if the deletes failed. The checkpoint flushes the write-ahead log, and `VACUUM`
      // shrinks the file. `VACUUM` cannot run inside a transaction, so it is skipped if an outer
      // transaction is still open.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  public StoreDAO storeDAO() {
    // Double-checked locking: after the first call, the fast path returns without taking the lock.
    if (_storeDAO != null) {
      return _storeDAO;
    } else {
      synchronized(this) {
        if(_storeDAO == null) {
          _storeDAO = new StoreDAO_Impl(this);
        }
        return _storeDAO;
      }
    }
  }

  @Override
  public StoreGroupDAO storeGroupDAO() {
    if (_storeGroupDAO != null) {
      return _storeGroupDAO;
    } else {
      synchronized(this) {
        if(_storeGroupDAO == null) {
          _storeGroupDAO = new StoreGroupDAO_Impl(this);
        }
        return _storeGroupDAO;
      }
    }
  }
}
