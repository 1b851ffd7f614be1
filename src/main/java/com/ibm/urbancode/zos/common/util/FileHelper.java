package com.ibm.urbancode.zos.common.util;

import java.io.File;
import java.io.IOException;

/**
 * Folder helpers for the deployed versions on the agent.
 */
public final class FileHelper {

    private FileHelper() {
    }

    public static boolean directoryExist(String path) {
        return new File(path).isDirectory();
    }

    /**
     * Deletes the folder and everything in it.
     */
    public static void cleanDir(String path) throws IOException {
        File folder = new File(path);
        File[] children = folder.listFiles();
        for (File child : children == null ? new File[0] : children) {
            cleanDir(child.getPath());
        }
        if (!folder.delete()) {
            throw new IOException("Unable to delete " + path);
        }
    }
}
