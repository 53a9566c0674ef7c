package com.amazon.weblab.mobile.repository;

import com.amazon.weblab.mobile.cache.ICachePolicy;
import com.amazon.weblab.mobile.experimental.PlatformWeblabs;
import com.amazon.weblab.mobile.experimental.PlatformWeblabsGlobalState;
import com.amazon.weblab.mobile.metrics.MobileWeblabMetricTask;
import com.amazon.weblab.mobile.model.CustomerInfo;
import com.amazon.weblab.mobile.model.MobileWeblabException;
import com.amazon.weblab.mobile.model.SessionInfo;
import com.amazon.weblab.mobile.model.TreatmentAssignment;

import java.io.IOException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * The Repository class using the {@link IStorage} to store the weblab assignments.
 *
 * Any {@link IStorage} implementation can be used as storage.
 * When saving the data using the {@link #save()} method,
 * it will save the following information from the repository:
 * 1. The current application version
 * 2. The session info
 * 3. The current weblabs with their assignments.
 */
class Repository implements IRepository {
  /**
   * Each pushed entry whose stored counterpart is valid, flagged as changed, and modified less
   * than this long ago is discarded so the stored assignment stays. 1000 * 60 * 10 = 600,000 ms.
   */
  private static final String TAG = "Repository";

  /**
   * The caching policy applied to a treatment assignment before it is returned.
   */
  private ICachePolicy mPolicy;

  /**
   * The key is the weblab name and the value is the treatment assignment
   */
  private HashMap<String, TreatmentAssignmentWithInvalidation> mTreatments;
  private SessionInfo mSessionInfo;
  private IStorage mStorage;
  private String mApplicationVersion;
  Object mRestoreObject = new Object();

  /**
   * Window used by removeInconsistentAllocations. Stored dateModified 12:00:00 and incoming
   * 12:05:00 differ by 300,000 ms, which is under the limit, so the incoming entry is dropped.
   */
  private final long TEN_MIN_IN_MILLIS = 1000 * 60 * 10;

  private String mWeblabClientIdentifier;

  /**
   * Starts with a null directed id, so the first non-null customer whose info differs resets the
   * changed flags. Only the directed id is copied into this object, never the caller's instance.
   */
  private CustomerInfo mLastSeenCustomerInfo;


  Repository(ICachePolicy policy, IStorage storage, String weblabClientIdentifier) {
    if (policy == null) {
      throw new IllegalArgumentException("policy can't be null");
    }
    if (storage == null) {
      throw new IllegalArgumentException("storage can't be null");
    }
    mPolicy = policy;
    mStorage = storage;
    mTreatments = new HashMap<String, TreatmentAssignmentWithInvalidation>();

    mWeblabClientIdentifier = weblabClientIdentifier;
    mLastSeenCustomerInfo = new CustomerInfo(null);
  }

  /**
   * Clears the state of the Repository, so a new instance can be initialized.
   */
  @Override
  public void clear() {
    synchronized (mRestoreObject)
    {
      mApplicationVersion = null;
      mSessionInfo = null;
      mTreatments.clear();
      // Platform weblab state is global, so it is reset together with this instance. The storage
      // backup is left untouched.
      PlatformWeblabsGlobalState.clear();
    }
  }

  /**
   * Populates the repository with treatments.
   *
   * @param treatments A Map of the weblab name and the TreatmentAssignment object.
   * @param customerInfo The current customer; when it changes, the allocation changed flags are reset.
   */

  @Override
    public final void pushAll(Map<String, TreatmentAssignment> treatments, CustomerInfo customerInfo) {
    if (treatments == null) {
      throw new IllegalArgumentException("map can't be null");
    }

    // Runs before removeInconsistentAllocations, so platform weblabs see every incoming
    // assignment, including those dropped below.
    updatePlatformSpecificWeblabs(treatments);

    // Flags are reset before removeInconsistentAllocations reads them, so flags set for the
    // previous customer cannot block the new customer's assignments.
    if(customerInfo != null && !this.mLastSeenCustomerInfo.equals(customerInfo))
    {
      this.mLastSeenCustomerInfo.setDirectedId(customerInfo.getDirectedId());
      resetAllocationChangedFlags();
    }

    // Removes entries from the caller's map; only the surviving entries are inserted below.
    removeInconsistentAllocations(treatments);

    for (Entry<String, TreatmentAssignment> entry : treatments.entrySet()) {
      String key = entry.getKey();
      TreatmentAssignment newTreatmentAssignmentCandidate = entry.getValue();
      // Carries over the stored keep-in-cache time, so a push alone never extends how long an
      // entry survives filterAssignments. Only updateKeepInCacheDateInMillis moves it forward.
      if(mTreatments.containsKey(key)){
        newTreatmentAssignmentCandidate.setKeepInCacheDateInMillis(mTreatments.get(key).getTreatmentAssignment().getKeepInCacheDateInMillis());
      }
      // insert into cache
      mTreatments.put(key,  new TreatmentAssignmentWithInvalidation(newTreatmentAssignmentCandidate, false));
    }
  }

  @Override
  public void removeWeblab(String weblabName) {
    mTreatments.remove(weblabName);
  }

  /**
   * Only names listed in PlatformWeblabs are copied. Names missing from the map leave their global
   * state unchanged.
   */
  private void updatePlatformSpecificWeblabs(Map<String, TreatmentAssignment> treatments) {
    for (PlatformWeblabs wl : PlatformWeblabs.values()) {
      TreatmentAssignment rta = treatments.get(wl.getWeblabName());
      if (rta != null) {
        PlatformWeblabsGlobalState.setWeblabTreatment(wl, rta);
      }
    }
  }

  private void resetAllocationChangedFlags()
  {
    for(TreatmentAssignmentWithInvalidation assignment: mTreatments.values())
    {
      assignment.getTreatmentAssignment().setAllocationChanged(false);
    }
  }

  /**
   * Marks each incoming assignment as changed when it differs from a valid stored one. It drops
   * the incoming entry when the stored one is already marked changed, is not invalidated, and both
   * dateModified values lie within ten minutes of each other.
   */
  private void removeInconsistentAllocations(Map<String, TreatmentAssignment> treatments)
  {
    Iterator<Entry<String, TreatmentAssignment>> entryIterator = treatments.entrySet().iterator();
    while(entryIterator.hasNext())
    {
      Entry<String, TreatmentAssignment> taEntry = entryIterator.next();
      TreatmentAssignment treatmentAssignmentInAllocationsUpdate = taEntry.getValue();
      TreatmentAssignmentWithInvalidation treatmentAssignmentWithInvalidationInRepository = mTreatments.get(taEntry.getKey());

      treatmentAssignmentInAllocationsUpdate.setAllocationChanged(isAllocationChange(treatmentAssignmentWithInvalidationInRepository, treatmentAssignmentInAllocationsUpdate));

      if((treatmentAssignmentWithInvalidationInRepository != null) && treatmentAssignmentWithInvalidationInRepository.getTreatmentAssignment().isAllocationChanged()
              && Math.abs(treatmentAssignmentWithInvalidationInRepository.getTreatmentAssignment().getDateModified().getTime() - treatmentAssignmentInAllocationsUpdate.getDateModified().getTime()) < TEN_MIN_IN_MILLIS
              && !treatmentAssignmentWithInvalidationInRepository.isInvalidated())
      {
        entryIterator.remove();
      }
    }
  }

  /**
   * Call this method with the currently stored TreatmentAssignment first.
   * @param treatmentAssignmentInRepository the assignment currently stored in the repository
   * @param newTreatmentAssignmentCandidate the newly received assignment
   * @return true if a valid stored assignment differs in treatment or version from the new one
   */
  private boolean isAllocationChange(TreatmentAssignmentWithInvalidation treatmentAssignmentInRepository, TreatmentAssignment newTreatmentAssignmentCandidate)
  {
    // Absent stored or incoming assignment is never a change.
    if(treatmentAssignmentInRepository == null || newTreatmentAssignmentCandidate == null)
    {
      return false;
    }

    // An invalidated stored assignment is expected to be replaced, so a difference does not count
    // as a change.
    if(treatmentAssignmentInRepository.isInvalidated()) {
      return false;
    } else if(!treatmentAssignmentInRepository.getTreatmentAssignment().getTreatment().equals(newTreatmentAssignmentCandidate.getTreatment())
            || !treatmentAssignmentInRepository.getTreatmentAssignment().getVersion().equals(newTreatmentAssignmentCandidate.getVersion()))
    {
      return true;
    }

    return false;
  }

  /**
   * Sets keepInCacheDateInMillis of the TA with the given weblabName to the current time.
   */
  @Override
  public void updateKeepInCacheDateInMillis(String weblabName){
    // The weblab must be in the repository; for an absent name get returns null and this line
    // throws a NullPointerException.
    mTreatments.get(weblabName).getTreatmentAssignment().setKeepInCacheDateInMillis(Calendar
        .getInstance().getTimeInMillis());
  }

  /**
   * Get the weblab names of the weblabs allocations currently stored in the cache.
   *
   * @return the Set of weblab names.
   */
  @Override
  public Set<String> getWeblabNames() {
    // Returns a copy, so callers cannot add or remove repository entries through it.
    return new HashSet<String>(mTreatments.keySet());
  }

  /**
   * Invalidates all the values in cache for every weblab.
   */
  @Override
  public void invalidateAllWeblabs() {
    for(Entry<String, TreatmentAssignmentWithInvalidation> entry : mTreatments.entrySet())
    {
      entry.getValue().setInvalidated();
    }
  }

  /**
   * Writes the whole information for current weblabs with allocations to {@link IStorage}.
   *
   * When saving the data, it will save the following information from the repository:
   * 1. The current application version
   * 2. The session info
   * 3. The current weblabs with their assignments.
   *
   * <pre>
   *      The state of the Repository must have the current application version set, the session info set
   *       and at least one pair of weblab name -> treatment assignment. Otherwise the
   *       save operation won't be performed and an {@link IllegalStateException} will be thrown.
   * </pre>
   *
   * @throws MobileWeblabException
   */
  @Override
  public void save() throws MobileWeblabException {
    if (mApplicationVersion == null || mApplicationVersion.isEmpty()) {
      throw new IllegalStateException("cannot save, the application version has not been set");
    }
    if (mSessionInfo == null) {
      throw new IllegalStateException("cannot save, the session info has not been set");
    }
    if (mTreatments.isEmpty()) {
      throw new IllegalStateException("cannot save, empty collection of weblabs");
    }
    // Snapshots the map so later pushes or removals do not alter the entity being written. The
    // assignment objects themselves are shared.
    HashMap<String, TreatmentAssignmentWithInvalidation> treatmentAssignmentsClone = new HashMap<String, TreatmentAssignmentWithInvalidation>(mTreatments);
    StorageEntity entity = new StorageEntity(mApplicationVersion, new SessionInfo(mSessionInfo), treatmentAssignmentsClone);
    try {
      // Latency and the success metric are logged only when the write completes.
      long startTime = System.currentTimeMillis();
      mStorage.writeBackup(entity);
      long endTime = System.currentTimeMillis();
      double latency = endTime - startTime;
      MobileWeblabMetricTask.logTimerMetric("RepositorySaveWriteBackupTime", latency,
          mWeblabClientIdentifier);
      MobileWeblabMetricTask.logMetric("RepositorySaveWriteBackupSuccess",
          mWeblabClientIdentifier);
    } catch (IOException e) {
      MobileWeblabMetricTask.logErrorMetric("RepositorySaveWriteBackupIOError", e.getMessage(),
          mWeblabClientIdentifier);
      throw new MobileWeblabException("An error ocurred while trying to write to storage", e);
    } catch (RuntimeException e) {
      MobileWeblabMetricTask.logErrorMetric("RepositorySaveWriteBackupParseError", e.getMessage(),
          mWeblabClientIdentifier);
      throw new MobileWeblabException(
          "An error ocurred while parsing the data before writing to storage", e);
    }
  }

  /**
   * Removes from the map the weblabs that have the default version, that have expired in cache,
   * or, when the DWR cache fix is disabled, that are invalidated.
   *
   * @param treatmentAssignmentsMap The map with weblab name and allocations.
   * @return The same map without the removed weblabs.
   */
  private Map<String, TreatmentAssignmentWithInvalidation> filterAssignments(Map<String, TreatmentAssignmentWithInvalidation> treatmentAssignmentsMap) {

    Iterator<Entry<String, TreatmentAssignmentWithInvalidation>> iterator = treatmentAssignmentsMap.entrySet().iterator();
    while (iterator.hasNext())
    {
      // Logged once per cached entry, before any filtering.
      MobileWeblabMetricTask.logMetric("CachedAssignments", mWeblabClientIdentifier);
      Entry<String, TreatmentAssignmentWithInvalidation> ta = iterator.next();
      TreatmentAssignmentWithInvalidation taInterface = ta.getValue();

      int weblabRepositoryCacheDuration = PlatformWeblabsGlobalState.getRepositoryCacheDurationInDays();

      boolean isDefaultTreatment = taInterface.getTreatmentAssignment().getVersion()
          .equals("com.amazon.weblab.mobile.version.Default");

      // Math.abs also treats a keep-in-cache time lying far in the future as outdated. With a
      // 7-day duration, the limit is 604,800,000 ms.
      boolean isOutdated = Math
          .abs(Calendar.getInstance().getTimeInMillis() - taInterface.getTreatmentAssignment()
              .getKeepInCacheDateInMillis()) >
              TimeUnit.MILLISECONDS.convert(weblabRepositoryCacheDuration, TimeUnit.DAYS);

      if (isDefaultTreatment) {
        MobileWeblabMetricTask.logMetric("CleanUpDefaultAssignment", mWeblabClientIdentifier);
      }

      if(isOutdated){
        MobileWeblabMetricTask.logMetric("CleanUpExpiredAssignment", mWeblabClientIdentifier);
      }

      // With the DWR cache fix disabled, invalidated entries are dropped here. The continue avoids
      // a second iterator.remove, which would throw IllegalStateException.
      if (!PlatformWeblabsGlobalState.isDWRCacheFixEnabled()) {
        if(taInterface.isInvalidated()) {
          iterator.remove();
          continue;
        }
      }

      if (isDefaultTreatment || isOutdated) {
        iterator.remove();
      }
    }
    // The argument itself is modified and returned; no new map is built.
    return treatmentAssignmentsMap;
  }

  /**
   * Reads the information from {@link IStorage} and restores the application version, the session info
   * and the weblabs with allocations of the Repository.
   *
   * The restored weblabs are filtered first, see {@link #filterAssignments(Map)}.
   *
   * @throws MobileWeblabException
   */
  @Override
  public void restore() throws MobileWeblabException {
    try {
      long startTime = System.currentTimeMillis();
      StorageEntity entity = mStorage.readBackup();
      long endTime = System.currentTimeMillis();
      double latency = endTime - startTime;

      // toTreatmentAssignment builds a separate map first, so platform weblabs see the backup
      // before filterAssignments removes entries from it in place.
      updatePlatformSpecificWeblabs(toTreatmentAssignment(entity.getTreatments()));

      Map<String, TreatmentAssignmentWithInvalidation> filteredMap = filterAssignments(entity.getTreatments());
      mApplicationVersion = entity.getApplicationVersion();
      mSessionInfo = entity.getSessionInfo();
      // Merges into the current entries instead of replacing them; restored values overwrite
      // entries with the same name.
      mTreatments.putAll(filteredMap);

      MobileWeblabMetricTask.logMetric("RepositoryRestoreReadBackupSuccess",
          mWeblabClientIdentifier);
      MobileWeblabMetricTask.logTimerMetric("RepositoryRestoreReadBackupTime", latency,
          mWeblabClientIdentifier);
    } catch (IOException e) {
      MobileWeblabMetricTask.logErrorMetric("RepositoryRestoreReadBackupIOError", e.getMessage(),
          mWeblabClientIdentifier);
      throw new MobileWeblabException("An error ocurred while trying to read from", e);
    } catch (RuntimeException e) {
      MobileWeblabMetricTask.logErrorMetric("RepositoryRestoreReadBackupParseError", e.getMessage(),
          mWeblabClientIdentifier);
      throw new MobileWeblabException(
          "An error ocurred while parsing the data from the storage", e);
    }
  }

  /**
   * Converts a map with {@link TreatmentAssignmentWithInvalidation} to a map with {@link TreatmentAssignment}.
   *
   * @param entry The map that has the information for the treatment assignment of the weblabs.
   * @return The map with the weblab name and its associated Treatment assignment.
   */
  static Map<String, TreatmentAssignment> toTreatmentAssignment(
      Map<String, TreatmentAssignmentWithInvalidation> entry) {
    Map<String, TreatmentAssignment> map = new HashMap<String, TreatmentAssignment>();
    for (Entry<String, TreatmentAssignmentWithInvalidation> app : entry.entrySet()) {
      map.put(app.getKey(), app.getValue().getTreatmentAssignment());
    }
    return map;
  }


  /**
   * Get the allocation information of the current weblab.
   *
   * If the current weblab is not stored in the repository, it will throw an {@link IllegalStateException}
   *
   * @param weblabName
   * @return The {@link TreatmentAssignment} object of the associated with the weblabName.
   */
  @Override
  public final TreatmentAssignment getTreatmentAssignment(String weblabName) {
    TreatmentAssignmentWithInvalidation treatmentAssginmentInterface = mTreatments.get(weblabName);
    // With the DWR cache fix enabled, an invalidated entry counts as absent. Without it,
    // invalidated entries are still returned.
    if (PlatformWeblabsGlobalState.isDWRCacheFixEnabled()
        && (treatmentAssginmentInterface == null || treatmentAssginmentInterface.isInvalidated())) {
      if (treatmentAssginmentInterface == null) {
        MobileWeblabMetricTask.logErrorMetric("RepositoryGetTreatmentAssignmentNotInRepo",
            weblabName, mWeblabClientIdentifier);
      } else {
        MobileWeblabMetricTask.logErrorMetric("RepositoryGetTreatmentAssignmentInvalidated",
            weblabName, mWeblabClientIdentifier);
      }
      throw new IllegalStateException("Weblab" + weblabName + "does not exist or it is invalidated");
    }

    if (treatmentAssginmentInterface == null) {
      MobileWeblabMetricTask.logErrorMetric("RepositoryTreatmentAssignmentNotFoundError",
          weblabName, mWeblabClientIdentifier);
      throw new IllegalStateException("Weblab " + weblabName + " does not exist");
    }
    // The policy is applied to the stored object itself, and that same object is returned, so its
    // effects persist in the repository.
    mPolicy.applyPolicy(treatmentAssginmentInterface.getTreatmentAssignment());
    return treatmentAssginmentInterface.getTreatmentAssignment();
  }

  /**
   * Get the current session info.
   *
   * @return The current sessionInfo.
   * @see SessionInfo
   */
  @Override
  public SessionInfo getSessionInfo() {
    return mSessionInfo;
  }

  /**
   * Set the current session info.
   *
   * @param info
   * @throws IllegalArgumentException when {@code info} is null
   */
  @Override
  public void setSessionInfo(SessionInfo info) {
    if (info == null) {
      throw new IllegalArgumentException("info can't be null");
    }
    mSessionInfo = info;
  }

  /**
   * Get the application version set in this repository.
   *
   * @return The application version that was set.
   */
  @Override
  public String getApplicationVersion() {
    return mApplicationVersion;
  }

  @Override
  public boolean containsValidatedWeblab(String weblabName){
    // Follows the same rules as getTreatmentAssignment. It is true exactly when that method would
    // not throw for this name.
    if (PlatformWeblabsGlobalState.isDWRCacheFixEnabled()) {
      TreatmentAssignmentWithInvalidation cache = mTreatments.get(weblabName);
      return (cache != null && !cache.isInvalidated());
    }
    return mTreatments.containsKey(weblabName);
  }


  /**
   * Set the application version in this repository.
   *
   * @param applicationVersion The current application version.
   * @throws IllegalArgumentException when {@code applicationVersion} is null or empty.
   */
  @Override
  public void setApplicationVersion(String applicationVersion) {
    if (applicationVersion == null || applicationVersion.isEmpty()) {
      throw new IllegalArgumentException("applicationVersion can't be null nor empty");
    }
    mApplicationVersion = applicationVersion;
  }

  /**
   * Check if there is backup information in order to restore the state of this object.
   *
   * @return true if the storage has backup information.
   */
  @Override
  public boolean hasBackup() {
    return mStorage.hasBackup();
  }
}
