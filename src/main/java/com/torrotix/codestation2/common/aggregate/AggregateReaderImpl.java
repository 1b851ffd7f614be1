/*
 * Reads items from data files opened through a StreamFactory, by default files in the aggregate
 * directory. Lookups by path sanitize and validate the path, then hand the table entry to
 * read(item), which opens a fresh data-file reader on every call. Sequential read() goes through
 * open, which keeps one SharedFileReader for the current data file and reuses it while consecutive
 * items share that file, holding one reference that is released on a switch or on close. Meta-only
 * and zero-file items never open a file.
 */
package com.torrotix.codestation2.common.aggregate;

import com.torrotix.codestation2.common.aggregate.streams.StreamFactory;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;

class AggregateReaderImpl
    extends AggregateReader
    implements Closeable {

    
    // ========================================================================
    // private variables
    
    private String fileName;
    /**
     * Reader for fileName, holding one reference taken in open; used only by sequential read().
     */
    private SharedFileReader in;
    private StreamFactory factory;
    
    // ========================================================================
    // public methods
    
    /**
     * Creates a new reader for the given table.  If no stream factory is given, the
     *   data files are read from the given directory.
     * 
     * @param dir the directory with the aggregate in it.
     */
    AggregateReaderImpl(File dir, ItemTable table, StreamFactory factory) {
        super(table);
        
        if (factory == null) {
            factory = new StreamFactoryFS(dir);
        }
        this.factory = factory;
    }
    
    @Override
    public AggregateInputStream read(String path) 
            throws IOException {
        if (table == null) {
            throw new IOException("reader closed");
        }
        
        // Normalizes first, so "a//b" looks up "a/b"; null throws NullPointerException, "" throws
        // IllegalArgumentException from sanitizePath, and "../x" is left unchanged and fails the
        // validity check.
        path = Aggregate.sanitizePath(path);
        if (!Aggregate.isPathValid(path)) {
            throw new IllegalArgumentException("invalid path: " + path);
        }
            
        
        AggregateItem item = table.get(path);
        
        if (item == null) {
            return null;
        }
        
        return read(item);
    }
    
    @Override
    public AggregateInputStream read(AggregateItem item) throws IOException {
        // With assertions on, this is an identity check: item must be the very object the table
        // holds for its path.
        assert(item == table.get(item.getPath()));
        
        if (item.isMetaOnly() || Aggregate.ZERO_FILE_NAME.equals(item.getDataFileName())) {
            return new AggregateInputStreamZero(item);
        }
        
        // A new reader that is not incref'd and is unrelated to in, so close() does not release
        // it.
        SharedFileReader in = new SharedFileReader(factory.openInput(item.getDataFileName()));
        return new AggregateInputStreamSH(item, in);
    }
    
    @Override
    public AggregateInputStream read() throws IOException {
        if (table == null) {
            throw new IOException("reader closed");
        }
        
        if (iterator.hasNext()) {
            AggregateItem item = iterator.next();
            return open(item);
        }
        else {
            return null;
        }
    }
    
    @Override
    public void close() throws IOException {
        // Fields are cleared before decref, so the reader is already in its closed state even if
        // decref throws.
        SharedFileReader reader = in;
        in = null;
        fileName = null;
        table = null;
        iterator = null;
        
        if (reader != null) {
            reader.decref();
        }
    }


    // ========================================================================
    // private methods
    
    
    /**
     * Creates an InputStream for the item, reusing the currently open data file
     *   if the item is stored in the same data file.
     */
    private AggregateInputStream open(AggregateItem item) throws IOException {
        if (item.isMetaOnly() || Aggregate.ZERO_FILE_NAME.equals(item.getDataFileName())) {
            return new AggregateInputStreamZero(item);
        }
        
        // Switching data files releases the old reader's reference before opening the new one;
        // items in the same file reuse in.
        if ((fileName == null) || !fileName.equals(item.getDataFileName())) {
            // close the old file
            SharedFileReader reader = in;
            fileName = null;
            in = null;
            
            if (reader != null) {
                reader.decref();
            }
            
            reader = new SharedFileReader(factory.openInput(item.getDataFileName()));
            // This reference belongs to the in field and is released when the file changes or in
            // close.
            reader.incref();
            
            in = reader;
            
            fileName = item.getDataFileName();
        }
        
        return new AggregateInputStreamSH(item, in);
    }
    
}
