package com.amazon.weblab.mobile.repository;

import com.amazon.weblab.mobile.model.CustomerInfo;
import com.amazon.weblab.mobile.model.MobileWeblabException;
import com.amazon.weblab.mobile.model.SessionInfo;
import com.amazon.weblab.mobile.model.TreatmentAssignment;

import java.util.Map;
import java.util.Set;

/**
 * The weblab client's cache of treatment assignments, with a backup it can save and restore.
 * Not thread safe.
 */
public interface IRepository {

    void clear();

    void pushAll(Map<String, TreatmentAssignment> treatments, CustomerInfo customerInfo);

    void removeWeblab(String weblabName);

    void updateKeepInCacheDateInMillis(String weblabName);

    Set<String> getWeblabNames();

    void invalidateAllWeblabs();

    void save() throws MobileWeblabException;

    void restore() throws MobileWeblabException;

    /**
     * @throws IllegalStateException if the weblab isn't held (or, with the DWR cache fix, is invalidated)
     */
    TreatmentAssignment getTreatmentAssignment(String weblabName);

    SessionInfo getSessionInfo();

    void setSessionInfo(SessionInfo info);

    String getApplicationVersion();

    void setApplicationVersion(String applicationVersion);

    /**
     * @return true if getTreatmentAssignment would return the weblab's assignment.
     */
    boolean containsValidatedWeblab(String weblabName);

    boolean hasBackup();
}
