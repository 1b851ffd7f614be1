/*
 * Stand-in for the z/OS toolkit's file factory: a reader over a data set or member of the
 * stand-in system, one line a record.
 */
package com.ibm.jzos;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

public final class FileFactory {
    private FileFactory() {
    }

    public static BufferedReader newBufferedReader(String name) throws IOException {
        return new BufferedReader(new InputStreamReader(
                new FileInputStream(Datasets.file(Datasets.name(name))), ZUtil.getDefaultPlatformEncoding()));
    }
}
