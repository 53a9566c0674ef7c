package com.amazon.ihm.richard.stores;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.arch.persistence.room.Room;
import android.preference.PreferenceManager;

import com.amazon.ihm.fence.NonRetryableException;
import com.amazon.ihm.fence.Store;
import com.amazon.ihm.richard.RichardApplication;
import com.amazon.ihm.richard.StandInTestBase;
import com.amazon.ihm.richard.storesdb.StoreDBHelper;
import com.amazon.ihm.richard.storesdb.StoreDatabase;
import com.amazon.ihm.richard.storesdb.StoreGroupEntity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * The store list kept in the Room database storedatabase: written from listStores, read back by a later
 * start until it expires, replaced by a new listStores version. Room refuses the main thread, so the
 * calls run on a worker thread as the app's do.
 */
public class StoreListCacheTest extends StandInTestBase {
    private static final String FAULT = "{\"type\":\"com.amazon.ihmfence.coral#NonRetryableException\",\"remaining\":99}";

    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final List<StoreDatabase> databases = new ArrayList<>();

    @After
    public void closeDatabases() {
        for (StoreDatabase database : databases) {
            database.close();
        }
        worker.shutdown();
    }

    @Test
    public void aLaterStartReadsTheStoredListUntilItExpiresAndANewVersionReplacesIt() throws Exception {
        System.setProperty("standin.signin.preexisting", "true");
        RichardApplication app = RichardApplication.fromContext(RuntimeEnvironment.getApplication());

        List<StoreGroup> fetched = onWorker(() -> app.getStoresCacheManager().getStoreGroups());

        assertEquals("[Seattle [store-1, store-2], Chicago [store-3]]", describe(fetched));
        StoreDatabase database = open();
        List<StoreGroupEntity> groupRows = onWorker(() -> database.storeGroupDAO().getAllStoreGroups());
        assertEquals(2, groupRows.size());
        assertEquals(3, onWorker(() -> database.storeDAO().getAllStores()).size());
        String firstVersion = groupRows.get(0).getVersion();

        // A later start: a new manager over the same file. With listStores failing, it reads the file.
        server.set("/faults/listStores", FAULT);
        assertEquals(describe(fetched), describe(onWorker(() -> laterStart().getStoreGroups())));

        // A refresh that finds the same version keeps the stored list.
        server.set("/faults/listStores/remaining", "0");
        StoresCacheManager refreshing = laterStart();
        refreshing.requestStoreListRefresh();
        assertEquals(describe(fetched), describe(onWorker(refreshing::getStoreGroups)));

        // A new version replaces it.
        server.set("/stores/1/group", "\"Tacoma\"");
        refreshing.requestStoreListRefresh();
        String replaced = "[Seattle [store-1], Tacoma [store-2], Chicago [store-3]]";
        assertEquals(replaced, describe(onWorker(refreshing::getStoreGroups)));
        assertEquals(replaced, describe(onWorker(() -> laterStart().getStoreGroups())));
        assertEquals(3, onWorker(() -> database.storeGroupDAO().getAllStoreGroups()).size());
        String secondVersion = onWorker(() -> database.storeGroupDAO().getAllStoreGroups()).get(0).getVersion();
        assertTrue(firstVersion + " then " + secondVersion, !firstVersion.equals(secondVersion));

        // Seven days on, the stored list has expired: it is wiped and listStores is asked again.
        server.set("/faults/listStores", FAULT);
        ShadowSystemClock.advanceBy(Duration.ofDays(7).plusMillis(1));
        try {
            onWorker(() -> laterStart().getStoreGroups());
            fail("The expired list was served");
        } catch (ExecutionException expected) {
            assertTrue(String.valueOf(expected.getCause()), expected.getCause() instanceof NonRetryableException);
        }
        assertEquals(0, onWorker(() -> database.storeDAO().getAllStores()).size());
    }

    /** The stores cache as a new process builds it: its own Room instance over the storedatabase file. */
    private StoresCacheManager laterStart() {
        RichardApplication app = RichardApplication.fromContext(RuntimeEnvironment.getApplication());
        return new StoresCacheManager(new StoreDBHelper(open()), app.getFenceClient(), new EventBus(),
                app.getMetricsFactory(), PreferenceManager.getDefaultSharedPreferences(app));
    }

    private StoreDatabase open() {
        StoreDatabase database = Room.databaseBuilder(RuntimeEnvironment.getApplication(), StoreDatabase.class,
                RichardApplication.DATABASE_NAME).build();
        databases.add(database);
        return database;
    }

    private <T> T onWorker(Callable<T> call) throws Exception {
        return worker.submit(call).get();
    }

    private static String describe(List<StoreGroup> groups) {
        List<String> out = new ArrayList<>();
        for (StoreGroup group : groups) {
            List<String> ids = new ArrayList<>();
            for (Store store : group.getStores()) {
                ids.add(store.getId());
            }
            out.add(group.getName() + " " + ids);
        }
        return out.toString();
    }
}
