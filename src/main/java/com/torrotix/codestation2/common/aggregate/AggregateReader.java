/*
 * Base for readers over an item table, holding the table and a shared iterator that read()
 * advances by one item per call; rewind restarts it. A null table is the closed state: subclasses
 * clear it in close, after which getTable and isMetaOnly throw IllegalStateException and rewind
 * throws IOException. The three read methods and close are left to subclasses such as the default
 * AggregateReaderImpl.
 */
package com.torrotix.codestation2.common.aggregate;

import java.io.Closeable;
import java.io.IOException;
import java.util.Iterator;

/**
 * The Aggregate reader is returned from a call to Aggregate.openReader() and provides access
 *   to the aggregate's items.
 * 
 * The reader is created by an AggregateReaderFactory, which chooses how the items
 *   of the aggregate are read.
 */
public abstract class AggregateReader implements Closeable {
    
    
    // ========================================================================
    // protected variables
    
    protected ItemTable table;
    /**
     * Cursor for sequential read() calls; starts at the table's beginning and is replaced by
     * rewind.
     */
    protected Iterator<AggregateItem> iterator;
    
    
    // ========================================================================
    // methods
    
    public AggregateReader(ItemTable table) {
        this.table = table;
        // Built once here, so successive read() calls continue where the last one stopped until
        // rewind.
        iterator = table.iterator();
    }
    
    /**
     * Creates an input stream that allows reading of the contents of the files, and access
     *   to the metadata of the file.
     * 
     * @param path the path to the file.
     * @return an InputStream for the given path (or null if the path does not exist).
     * @throws IllegalArgumentException if the path is not sanitized or not valid (special values like
     *   ".." are not allowed).
     */
    public abstract AggregateInputStream read(String path) throws IOException;
    
    /**
     * Creates an input stream for a given aggregate item.  The item must be the
     *   item stored in this reader's table for its path.
     * 
     * @param item item for which to create the InputStream.
     * @return an InputStream for the given item.
     * @throws IOException if something goes wrong.
     */
    public abstract AggregateInputStream read(AggregateItem item) throws IOException;
    
    /**
     * Fetch the next input stream from the aggregate.
     * 
     * @return an InputStream for the next item (or null if there are no more items)
     * @throws IOException if something goes wrong.
     */
    public abstract AggregateInputStream read() throws IOException;
    
    /**
     * Closes the reader, preventing further access to the aggregate.
     * 
     * @throws IOException if there is an error closing the reader.
     */
    @Override
    public abstract void close() throws IOException;
    
    public ItemTable getTable() {
        if (table == null) {
            throw new IllegalStateException("reader closed");
        }
        return table;
    }
    
    public boolean isMetaOnly() {
        if (table == null) {
            throw new IllegalStateException("reader closed");
        }
        return table.isMetaOnly();
    }
    
    public void rewind() throws IOException {
        if (table == null) {
            throw new IOException("reader closed");
        }
        // A new iterator means items already returned by read() will be returned again.
        iterator = table.iterator();
    }
}
