/*
 * Maps one row of the `store` table: a text key, serialized text data and an expiration time in
 * milliseconds. The constructor and setters reject null strings with a `NullPointerException` from
 * `checkNotNull`.
 */
package com.amazon.ihm.richard.storesdb;

import android.arch.persistence.room.Entity;
import android.arch.persistence.room.PrimaryKey;
import android.support.annotation.NonNull;

import static com.google.common.base.Preconditions.checkNotNull;

@Entity(tableName = "store")
public class StoreEntity {
    @PrimaryKey
    @NonNull
    private String storeId;
    @NonNull
    private String serializedData;
    @NonNull
    private long expirationTimeMS;

    public StoreEntity(@NonNull String storeId, @NonNull String serializedData, @NonNull long expirationTimeMS) {
        this.storeId = checkNotNull(storeId);
        this.serializedData = checkNotNull(serializedData);
        // No range check is applied, so zero or negative expiration values are accepted here,
        // unlike in `StoreGroupEntity`.
        this.expirationTimeMS = checkNotNull(expirationTimeMS);
    }

    @NonNull
    public String getStoreId() {
        return storeId;
    }

    public void setStoreId(@NonNull String storeId) {
        this.storeId = checkNotNull(storeId);
    }

    @NonNull
    public String getSerializedData() {
        return serializedData;
    }

    public void setSerializedData(@NonNull String serializedData) {
        this.serializedData = checkNotNull(serializedData);
    }

    @NonNull
    public long getExpirationTimeMS() {
        return expirationTimeMS;
    }

    public void setExpirationTimeMS(@NonNull long expirationTimeMS) {
        this.expirationTimeMS = checkNotNull(expirationTimeMS);
    }
}
