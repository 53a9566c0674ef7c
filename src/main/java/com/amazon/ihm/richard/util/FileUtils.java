package com.amazon.ihm.richard.util;

import android.os.StrictMode;

import java.io.File;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.Queue;

public final class FileUtils {
    private FileUtils() {
        // Only static methods here
    }

    /**
     * @param directory The directory to get size of.
     * @return The size of all files combined in the given directory.
     */
    public static long getDirectorySize(final File directory) {
        // Reports a slow call to StrictMode when that detection is on, so callers should stay off
        // the main thread.
        StrictMode.noteSlowCall("Disk reads should not be done on the main thread.");
        final Queue<File> nodes = new LinkedList<>();
        nodes.add(directory);

        // Breadth-first walk. listFiles returns null for unreadable entries and non-directories,
        // so those add nothing, and a missing path gives 0.
        File node = nodes.poll();
        long size = 0;
        while (node != null) {
            if(node.isFile()) {
              size += node.length();
            } else {
              File[] children = node.listFiles();
              if (children != null) {
                nodes.addAll(Arrays.asList(children));
              }
            }
            node = nodes.poll();
        }
        return size;
    }
}
