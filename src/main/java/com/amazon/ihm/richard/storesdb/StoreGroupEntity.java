/*
 * Maps one row of the `storegroup` table: a text key, serialized text data, a version string and
 * an expiration time in milliseconds. The constructor and setters enforce non-null strings
 * (`NullPointerException`) and a strictly positive expiration (`IllegalArgumentException`).
 * Because `StoreGroupDAO_Impl` builds entities through this constructor when reading, every stored
 * row must also satisfy these checks to load.
 */
package com.amazon.ihm.richard.storesdb;

import android.arch.persistence.room.Entity;
import android.arch.persistence.room.PrimaryKey;
import android.support.annotation.NonNull;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;

@Entity(tableName = "storegroup")
public class StoreGroupEntity {
    @PrimaryKey
    @NonNull
    private String storeName;
    @NonNull
    private String serializedData;
    @NonNull
    private String version;
    @NonNull
    private long expirationTimeMS;

    /**
     * The parameter order puts expiration third and version last, which differs from the table's
     * column order.
     */
    public StoreGroupEntity(@NonNull String storeName, @NonNull String serializedData, @NonNull long expirationTimeMS, @NonNull String version) {
        // Checked before any field is set, so a rejected call leaves nothing assigned. For
        // example, 0 or -5 throws, while 1 passes.
        checkArgument(expirationTimeMS > 0);
        this.storeName = checkNotNull(storeName);
        this.serializedData = checkNotNull(serializedData);
        this.expirationTimeMS = expirationTimeMS;
        this.version = checkNotNull(version);
    }

    @NonNull
    public String getStoreName() {
        return storeName;
    }

    public void setStoreName(@NonNull String storeName) {
        this.storeName = checkNotNull(storeName);
    }

    @NonNull
    public String getSerializedData() {
        return serializedData;
    }

    public void setSerializedData(@NonNull String serializedData) {
        this.serializedData = checkNotNull(serializedData);
    }

    @NonNull
    public String getVersion() {
        return version;
    }

    public void setVersion(@NonNull String version) {
        this.version = checkNotNull(version);
    }

    @NonNull
    public long getExpirationTimeMS() {
        return expirationTimeMS;
    }

    public void setExpirationTimeMS(@NonNull long expirationTimeMS) {
        // The same positive-only rule as the constructor applies here, and a rejected value leaves
        // the previous expiration unchanged.
        checkArgument(expirationTimeMS > 0);
        this.expirationTimeMS = expirationTimeMS;
    }
}
