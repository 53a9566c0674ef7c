/*
 * Keeps a repository's backup in one file as a Java-serialized StorageEntity. hasBackup only
 * checks that the path is a regular file. readBackup deserializes the whole object. writeBackup
 * serializes into a sibling ".tmp" file and then renames it onto the backup path.
 */
package com.amazon.weblab.mobile.repository;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Keeps the backup in one file, written as a serialized {@link StorageEntity}. A write goes to a
 * temporary file first, so a failed write leaves the previous backup.
 */
class FileStorage implements IStorage {
    private final File mFile;

    FileStorage(final File file) {
        if (file == null) {
            throw new IllegalArgumentException("file can't be null");
        }
        mFile = file;
    }

    @Override
    public boolean hasBackup() {
        return mFile.isFile();
    }

    @Override
    public StorageEntity readBackup() throws IOException {
        final FileInputStream fileIn = new FileInputStream(mFile);
        final ObjectInputStream in;
        // If the ObjectInputStream constructor fails while reading the stream header, for example
        // on an empty file, there is no "in" to close yet, so the raw file stream is closed here
        // before rethrowing.
        try {
            in = new ObjectInputStream(new BufferedInputStream(fileIn));
        } catch (IOException e) {
            fileIn.close();
            throw e;
        }
        try {
            return (StorageEntity) in.readObject();
        } catch (ClassNotFoundException e) {
            // Wrapped so that callers only deal with the IOException that IStorage declares.
            throw new IOException("Backup holds an unknown class", e);
        } finally {
            in.close();
        }
    }

    @Override
    public void writeBackup(final StorageEntity entity) throws IOException {
        final File parent = mFile.getParentFile();
        // Creates the missing directory on the first write. A null parent means a bare file name,
        // and nothing is created.
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
            throw new IOException("Cannot create " + parent);
        }
        // For "dir/id.backup" the temporary file is "dir/id.backup.tmp".
        final File temp = new File(mFile.getPath() + ".tmp");
        final ObjectOutputStream out = new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream(temp)));
        try {
            out.writeObject(entity);
        } finally {
            // Closing flushes the buffered stream, so the temporary file holds the whole object
            // before the rename. If writeObject throws, the rename is never reached.
            out.close();
        }
        if (!temp.renameTo(mFile)) {
            throw new IOException("Cannot replace " + mFile);
        }
    }
}
