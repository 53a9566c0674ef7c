/*
 * Room data-access interface for the store table: insert with replace on conflict, delete one
 * entity or every row, and read all rows.
 */
package com.amazon.ihm.richard.storesdb;

import static android.arch.persistence.room.OnConflictStrategy.REPLACE;

import android.arch.persistence.room.Dao;
import android.arch.persistence.room.Delete;
import android.arch.persistence.room.Insert;
import android.arch.persistence.room.Query;

import java.util.List;

@Dao
public interface StoreDAO {

    @Insert(onConflict = REPLACE)
    void insert(final StoreEntity storeEntity);

    @Delete
    void delete(final StoreEntity storeEntity);

    @Query("DELETE FROM store")
    void deleteAll();

    @Query("SELECT * FROM store")
    List<StoreEntity> getAllStores();

}
