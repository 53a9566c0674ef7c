package com.amazon.weblab.mobile.repository;

import java.io.IOException;

/**
 * Where a repository keeps its backup.
 */
public interface IStorage {

    boolean hasBackup();

    /**
     * @throws IOException if there is no backup or it can't be read
     */
    StorageEntity readBackup() throws IOException;

    void writeBackup(StorageEntity entity) throws IOException;
}
