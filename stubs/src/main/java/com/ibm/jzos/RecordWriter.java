/*
 * Stand-in for the z/OS toolkit's record writer: writes each record as one line of the data set
 * or member file of the stand-in system.
 */
package com.ibm.jzos;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class RecordWriter {
    private final OutputStream out;
    private boolean closed;

    private RecordWriter(OutputStream out) {
        this.out = out;
    }

    /**
     * This stub ignores flags and always truncates the target file, whereas the toolkit's writer
     * honours the open flags it is given.
     */
    public static RecordWriter newWriter(String name, int flags) throws ZFileException {
        String resolved = Datasets.name(name);
        File dataset = Datasets.file(Datasets.dataset(resolved));
        if (resolved.contains("(") ? !dataset.isDirectory() : !dataset.isFile()) {
            throw new ZFileException(name + " cannot be opened for writing");
        }
        try {
            return new RecordWriter(new FileOutputStream(Datasets.file(resolved)));
        } catch (IOException e) {
            throw new ZFileException(name + ": " + e.getMessage());
        }
    }

    public void write(byte[] record, int offset, int length) throws ZFileException {
        try {
            out.write(record, offset, length);
            out.write('\n');
        } catch (IOException e) {
            throw new ZFileException(e.getMessage());
        }
    }

    public void flush() throws ZFileException {
        if (closed) {
            throw new ZFileException("flush: the writer is closed");
        }
        try {
            out.flush();
        } catch (IOException e) {
            throw new ZFileException(e.getMessage());
        }
    }

    public void close() throws ZFileException {
        try {
            closed = true;
            out.close();
        } catch (IOException e) {
            throw new ZFileException(e.getMessage());
        }
    }
}
