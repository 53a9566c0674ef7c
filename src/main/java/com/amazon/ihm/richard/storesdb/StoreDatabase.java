/*
 * Room database holding the store-group and store tables at schema version 1, without schema
 * export, with one DAO accessor per table.
 */
package com.amazon.ihm.richard.storesdb;

import android.arch.persistence.room.Database;
import android.arch.persistence.room.RoomDatabase;

@Database(entities = {StoreGroupEntity.class, StoreEntity.class}, version = 1, exportSchema = false)
public abstract class StoreDatabase extends RoomDatabase {
    public abstract StoreGroupDAO storeGroupDAO();

    public abstract StoreDAO storeDAO();
}
