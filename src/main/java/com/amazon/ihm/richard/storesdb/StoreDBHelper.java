/*
 * Stores a fetched store list in the store-group and store tables as JSON text and reads it back
 * as one ListStoresOutput. Each write wipes both tables first. It then stamps every row with the
 * same expiry on the elapsedRealtime clock (seven days ahead by default) and every group row with
 * the list version. Reads return null when either table is empty or expired, and they wipe expired
 * data. All methods share the instance lock, so reads, writes and wipes made through this helper
 * do not interleave.
 */
package com.amazon.ihm.richard.storesdb;

import android.os.SystemClock;

import com.amazon.ihm.fence.ImmutableListStoresOutput;
import com.amazon.ihm.fence.ListStoresOutput;
import com.amazon.ihm.fence.Store;
import com.amazon.ihm.fence.StoreGroup;
import com.amazon.ihm.richard.util.CollectionUtils;
import com.amazon.ihm.richard.util.ObjectMappers;
import com.fasterxml.jackson.core.JsonProcessingException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StoreDBHelper {
    private static final Logger LOGGER = LoggerFactory.getLogger(StoreDBHelper.class);
    /**
     * 604,800,000 ms; used both as the default lifetime and as the furthest-ahead expiry isExpired
     * accepts.
     */
    private static final long SEVEN_DAYS_MS = TimeUnit.DAYS.toMillis(7);

    private StoreGroupDAO storeGroupDAO;
    private StoreDAO storeDAO;

    public StoreDBHelper(final StoreDatabase database) {
        this.storeGroupDAO = database.storeGroupDAO();
        this.storeDAO = database.storeDAO();
    }

    public synchronized void populateDB(final ListStoresOutput toInsert) throws JsonProcessingException {
        populateDB(toInsert, SystemClock.elapsedRealtime() + SEVEN_DAYS_MS);
    }

    /**
     * expirationTimeMS is an elapsedRealtime timestamp, not wall-clock time.
     */
    public synchronized void populateDB(final ListStoresOutput toInsert,
            final long expirationTimeMS) throws JsonProcessingException {
        // TODO: Return boolean to indicate success or failure to store stores into db
        // Nuke the existing database
        nukeDB();

        // Both tables are already empty at this point, so null or empty input leaves the database
        // empty and the next read returns null.
        final List<StoreGroup> storeGroups = toInsert.getStoreGroups();
        final List<Store> stores = toInsert.getStores();

        if (CollectionUtils.isNullOrEmpty(stores) || CollectionUtils.isNullOrEmpty(storeGroups)) {
            LOGGER.warn("Not writing because stores {} or store groups {} was null or empty.", stores, storeGroups);
            return;
        }

        for (int i = 0; i < storeGroups.size(); i++) {
            final StoreGroup currentStoreGroup = storeGroups.get(i);
            final String serializedStoreGroup =
                    ObjectMappers.LAX_OBJECT_MAPPER.writeValueAsString(currentStoreGroup);
            // Every group row carries the list version; getStoresOutputFromDB reads it back from
            // the first group row.
            storeGroupDAO.insert(new StoreGroupEntity(storeGroups.get(i).getName(), serializedStoreGroup,
                    expirationTimeMS,
                    toInsert.getVersion()));
        }

        for (int i = 0; i < stores.size(); i++) {
            final String serializedStore =
                    ObjectMappers.LAX_OBJECT_MAPPER.writeValueAsString(stores.get(i));
            storeDAO.insert(new StoreEntity(stores.get(i).getId(), serializedStore, expirationTimeMS));
        }
    }

    /**
     * elapsedRealtime restarts at 0 on reboot, so an expiry more than the full lifetime ahead can
     * only have been written before a reboot and counts as expired.
     */
    private static boolean isExpired(final long expirationTimeMS, final long now) {
        // Example: a write at elapsedRealtime 1,000,000 has expiry 605,800,000. At now 2,000,000
        // it is valid, and at now 700,000,000 it is past expiry. After a reboot at now 5,000,
        // 605,795,000 ms remain, more than seven days, so it counts as expired too.
        return now > expirationTimeMS || expirationTimeMS - now > SEVEN_DAYS_MS;
    }

    /**
     * Returns null if the DB is not populated or expired; expired data is wiped.
     */
    public synchronized ListStoresOutput getStoresOutputFromDB() throws IOException {
        final List<StoreGroupEntity> allStoreGroups = storeGroupDAO.getAllStoreGroups();
        final List<StoreEntity> allStores = storeDAO.getAllStores();

        if (CollectionUtils.isNullOrEmpty(allStoreGroups) || CollectionUtils.isNullOrEmpty(allStores)) {
            return null;
        }

        final long now = SystemClock.elapsedRealtime();
        // Only the first row of each table is checked; populateDB gives every row the same expiry.
        if (isExpired(allStoreGroups.get(0).getExpirationTimeMS(), now)
                || isExpired(allStores.get(0).getExpirationTimeMS(), now)) {
            nukeDB();
            return null;
        }

        final String version = allStoreGroups.get(0).getVersion();

        final List<StoreGroup> toStoreGroups = new ArrayList<>(allStoreGroups.size());
        final List<Store> toStores = new ArrayList<>(allStores.size());

        for (int i = 0; i < allStores.size(); i++) {
            // A row whose JSON cannot be read throws IOException out of this method with the
            // tables left as they are; getStoreGroups catches it and turns to the FenceClient.
            toStores.add(ObjectMappers.LAX_OBJECT_MAPPER
                    .readValue(allStores.get(i).getSerializedData(), Store.class));
        }

        for (int i = 0; i < allStoreGroups.size(); i++) {
            toStoreGroups.add(ObjectMappers.LAX_OBJECT_MAPPER
                    .readValue(allStoreGroups.get(i).getSerializedData(),
                            StoreGroup.class));
        }

        // Group and store order follow the row order the DAOs return.
        return ImmutableListStoresOutput.builder().addAllStoreGroups(toStoreGroups).addAllStores(toStores)
                .version(version).build();
    }

    /**
     * Clears the store-group table and then the store table, each in its own DAO call.
     */
    synchronized void nukeDB() {
        storeGroupDAO.deleteAll();
        storeDAO.deleteAll();
    }


}
