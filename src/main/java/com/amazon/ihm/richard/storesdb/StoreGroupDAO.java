/*
 * Data access for the `storegroup` table. `insert` overwrites any row with the same `storeName`,
 * `delete` removes the row matching the entity's key, `deleteAll` empties the table, and
 * `getAllStoreGroups` returns every row, or an empty list when there are none.
 */
package com.amazon.ihm.richard.storesdb;

import android.arch.persistence.room.Dao;
import android.arch.persistence.room.Delete;
import android.arch.persistence.room.Insert;
import android.arch.persistence.room.OnConflictStrategy;
import android.arch.persistence.room.Query;

import java.util.List;

@Dao
public interface StoreGroupDAO {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(StoreGroupEntity storeGroupEntity);

    @Delete
    void delete(StoreGroupEntity storeGroupEntity);

    @Query("DELETE FROM storegroup")
    void deleteAll();

    @Query("SELECT * FROM storegroup")
    List<StoreGroupEntity> getAllStoreGroups();
}
