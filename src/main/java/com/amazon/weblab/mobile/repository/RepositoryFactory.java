package com.amazon.weblab.mobile.repository;

import com.amazon.weblab.mobile.cache.ICachePolicy;

import java.io.File;

/**
 * Creates the repository of a weblab client, backed up in a file of the given directory.
 */
public final class RepositoryFactory {

    private RepositoryFactory() {
    }

    /**
     * @throws IllegalArgumentException if an argument is null or the directory is empty
     */
    public static IRepository createRepository(final ICachePolicy policy, final String directory,
            final String weblabClientIdentifier) {
        if (directory == null || directory.isEmpty()) {
            throw new IllegalArgumentException("directory can't be null nor empty");
        }
        if (weblabClientIdentifier == null || weblabClientIdentifier.isEmpty()) {
            throw new IllegalArgumentException("weblabClientIdentifier can't be null nor empty");
        }
        final IStorage storage = new FileStorage(new File(directory, weblabClientIdentifier + ".backup"));
        return new Repository(policy, storage, weblabClientIdentifier);
    }
}
