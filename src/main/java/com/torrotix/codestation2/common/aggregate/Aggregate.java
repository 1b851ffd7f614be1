/*
 * Represents a set of stored items described by a table file and backed by data files in a
 * permanent directory, or reached only through a StreamFactory when there is no directory. Static
 * helpers normalize and validate item paths and render item type codes. Every read or write first
 * loads the table through readTable, which retries failing local reads on Windows with growing
 * pauses. Readers come from the AggregateReaderFactory. Writes go through one AggregateWriter at a
 * time: openWriter records it in the writer field, and writerClosed must clear it before another
 * can open. The write, delete and setMetaOnly helpers each open, use and close their own writer.
 */
package com.torrotix.codestation2.common.aggregate;

import com.torrotix.codestation2.common.aggregate.streams.SeekableInputStream;
import com.torrotix.codestation2.common.aggregate.streams.StreamFactory;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class Aggregate {
    /**
     * Names the table file inside permDir, or the stream name passed to the stream factory when
     * there is no permDir; its prefix makes isSpecialDataFile true.
     */
    public static final String FILE_TABLE_NAME = ".torrotix-file-table";
    /**
     * A data file name meaning the item has no stored bytes; readers serve such items as streams
     * of zeros of the item's length.
     */
    public static final String ZERO_FILE_NAME = ".torrotix-zero";
    
    /**
     * Item type codes kept in the low 31 bits; typeToString ignores the top bit when matching
     * them.
     */
    public static final int FILE = 1;
    public static final int DIR = 2;
    public static final int SYMLINK = 3;
    // top bit of type is META_ONLY
    public static final int META_ONLY_FLAG = 0x80000000;
    
    
    /**
     * Creates a new aggregate without a temporary directory.  This
     *   aggregate can only be read; it cannot be written.
     * 
     * @param permDir the directory with the table and the data files.
     * @return the aggregate
     */
    public static Aggregate createReadOnly(File permDir) {
        if (permDir == null) {
            throw new NullPointerException("permDir");
        }
        
        // No temp dir means openWriter always throws for this aggregate, and no stream factory
        // means the default reader reads data files from permDir.
        File tempDir = null;
        StreamFactory streamFactory = null;
        return new Aggregate(permDir, tempDir, streamFactory);
    }
    
    /**
     * Creates a new aggregate.
     * 
     * @param permDir the directory with the table and the data files.
     * @param tempDir a directory that will be used to store temporary files.
     * @return the aggregate
     */
    public static Aggregate createReadWrite(File permDir, File tempDir) {
        if (permDir == null) {
            throw new NullPointerException("permDir");
        }
        if (tempDir == null) {
            throw new NullPointerException("tempDir");
        }
        
        StreamFactory streamFactory = null;
        return new Aggregate(permDir, tempDir, streamFactory);
    }
    
    /**
     * Creates a new aggregate that can open an InputStream for a file, but which otherwise is
     *   not able to perform directory operations (like direct file access, deletion, etc).
     * 
     * @param streamFactory the stream factory to find the files.
     * @return the aggregate
     */
    public static Aggregate createReadOnlyStreaming(StreamFactory streamFactory) {
        // With no permDir, tableFile stays null, so readTable opens the table through the factory,
        // getDataFiles returns an empty list and openWriter throws.
        File permDir = null;
        File tempDir = null;
        return new Aggregate(permDir, tempDir, streamFactory);
    }
    
    /**
     * Creates a new aggregate with a reader factory to create the reader for this aggregate.
     * 
     * @param streamFactory the stream factory to find the files.
     * @param readerFactory the reader factory to create readers for this aggregate.
     * @return the aggregate
     */
    public static Aggregate createReadOnlyStreaming(StreamFactory streamFactory, 
            AggregateReaderFactory readerFactory) {
        File permDir = null;
        File tempDir = null;
        // The supplied reader factory replaces the default AggregateReaderImpl-based one that the
        // constructor would build.
        return new Aggregate(permDir, tempDir, streamFactory, readerFactory);
    }
    
    public static String typeToString(int type) {
        String result;
        
        // Clears the meta-only bit before matching, so a flagged FILE still reads "file"; any
        // other value, such as 0, gives "<unknown>".
        int t = type & 0x7fffffff;
        switch (t) {
            case FILE:
                result = "file";
                break;
            case DIR:
                result = "dir";
                break;
            case SYMLINK:
                result = "symlink";
                break;
            default:
                result = "<unknown>";
                break;
        }
        
        if ((type & META_ONLY_FLAG) != 0) {
            result += " [meta-only]";
        }
        
        return result;
    }
    
    public static boolean isSpecialDataFile(String name) {
        // True for the table name, the zero-file name and any other name with the shared prefix; a
        // null name throws NullPointerException.
        return name.startsWith(".torrotix-");
    }
    
    static boolean isWindows() {
        // quick check for Windows based on the file separator
        return File.separatorChar == '\\';
    }
    
    /**
     * An interrupt ends the pause early and is swallowed, so the retry loops in exists and
     * readTable simply try again sooner.
     */
    static void sleep(long timeout) {
        try {
            Thread.sleep(timeout);
        }
        catch (InterruptedException exc) {
            // nothing to do
        }
    }
    
    /**
     * Sanitize the path by remove superflous or incorrect slashes from the path.
     * 
     * @param path the path to sanitize
     * @return the sanitized path.
     * @throws NullPointerException if 'path' is null.
     * @throws IllegalArgumentException if the resulting path is empty.
     */
    public static String sanitizePath(String path) {
        // special handling for paths that do not need sanitization
        if (isPathSanitized(path)) {
            // Returns the same instance unchanged; isPathSanitized has already rejected null with
            // NullPointerException and an empty path with IllegalArgumentException.
            return path;
        }
        
        int len = path.length();
        StringBuilder sb = new StringBuilder(len);
        
        // Copies characters, collapsing each run of '/' or '\\' into one '/' and dropping runs at
        // the start or end; for "\\a//b/" the leading run is dropped, "//" becomes "/", and the
        // trailing "/" is dropped, giving "a/b".
        for (int i = 0; i < len; ) {
            char c = path.charAt(i);
            if ((c == '/') || (c == '\\')) {
                // skip over the slashes, keeping a single slash
                int j = skipSlashes(path, i);
                // i > 0 drops a leading run and j < len drops a trailing run, which is why
                // skipSlashes must return the index just past the whole run.
                if ((i > 0) && (j < len)) {
                    sb.append('/');
                }
                i = j;
            }
            else {
                sb.append(c);
                i++;
            }
        }
        
        path = sb.toString();
        
        // A path made only of slashes, such as "//", reaches here empty.
        if (path.length() == 0) {
            throw new IllegalArgumentException("Path empty");
        }
        
        return path;
    }
    
    /**
     * Returns the first index at or after i that is neither a slash nor a backslash, or
     * path.length() if the rest is all slashes.
     */
    private static int skipSlashes(String path, int i) {
        for ( ; (i < path.length()); ++i) {
            char c = path.charAt(i);
            if ((c != '/') && (c != '\\')) {
                break;
            }
        }
        return i;
    }
    
    /**
     * Checks if the path has no redundant slashes or backslashes, and contains no leading or
     *   trailing slashes.
     * 
     * @param path the path to check
     * @return true if the path is already sanitized.
     */
    public static boolean isPathSanitized(String path) {
        if (path == null) {
            throw new NullPointerException("path");
        }
        // end is the last index, used to reject a slash in the first or last position.
        int end = path.length() - 1;
        // Tracks whether the previous character was '/', so two in a row return false.
        boolean sawSlash = false;
        for (int i = 0; i < path.length(); ++i) {
            char c = path.charAt(i);
            
            // Any backslash fails, since sanitizePath turns every one into '/'.
            if (c == '\\') {
                return false;
            }
            else if (c != '/') {
                sawSlash = false;
            }
            else {
                if (c == '/') {
                    if (sawSlash) {
                        return false;
                    }
                    
                    if ((i == 0) || (i == end)) {
                        return false;
                    }
                    
                    sawSlash = true;
                }
            }
        }
        
        // Checked after the loop because an empty string passes it; this makes "" an error rather
        // than a sanitized path.
        if (path.length() == 0) {
            throw new IllegalArgumentException("Path empty");
        }
        
        return true;
    }
    
    public static boolean isPathValid(String path) {
        if (path == null) {
            return false;
        }
        
        // Checked before isPathSanitized, which would throw on an empty path instead of returning
        // false.
        if (path.length() == 0) {
            return false;
        }
        
        if (!isPathSanitized(path)) {
            return false;
        }
        
        // Rejects "." and ".." only as whole segments; names that merely contain dots, like "a..b"
        // or ".hidden", still pass.
        return !(path.startsWith("../") ||
                path.endsWith("/..") ||
                path.startsWith("./") ||
                path.endsWith("/.") ||
                path.contains("/../") ||
                path.contains("/./") ||
                path.equals("..") ||
                path.equals("."));
    }
    
    /**
     * Unlike sanitizePath, returns a usable name for null or dot-laden input instead of rejecting
     * it: it strips dot segments and stray slashes pass by pass until isPathValid holds, otherwise
     * returning a random "file-" name; for example "./a//b" becomes "a//b" and then "a/b".
     */
    static String unsafeSanitize(String path) {
        String prev = null;
        while (!isPathValid(path)) {
            if (path == null) {
                return "file-" + UUID.randomUUID();
            }
            
            // prev holds the previous pass's replaced path; if sanitizePath left it unchanged and
            // it is still invalid, this returns a random name instead of running another pass.
            if (path.equals(prev)) {
                // certain special values get mapped to themselves.  For instance,
                //   sanitize("..") == ".."; if that's the path, just use "file-UUID"
                return "file-" + UUID.randomUUID();
            }
            
            // apply the replacement one at a time, repeated until it's sanitized.
            
            // remove leading ".."
            path = path.replaceAll("^\\.\\./", "");
            
            // remove leading "."
            path = path.replaceAll("^\\./", "");
            
            // remove trailing ".."
            path = path.replaceAll("/\\.\\.$", "");
            
            // remove trailing "."
            path = path.replaceAll("/\\.$", "");
            
            // remove "/./" -> "/"
            path = path.replaceAll("/\\./", "/");
            
            // remove "/../" -> "/"
            path = path.replaceAll("/\\.\\./", "/");
            
            // remove duplicate slashes, slash at start and end
            path = path.replaceAll("/+", "/");
            path = path.replaceAll("^/", "");
            path = path.replaceAll("/$", "");
            
            // convert ".." -> "file-UUID"
            if (path.equals("..")) {
                return "file-" + UUID.randomUUID();
            }
            
            // convert "." -> "file-UUID"
            if (path.equals(".")) {
                return "file-" + UUID.randomUUID();
            }
            
            // convert "" -> "file-UUID"
            if (path.length() == 0) {
                return "file-" + UUID.randomUUID();
            }
            
            // Replacements can leave backslashes, so sanitizePath normalizes them; prev lets the
            // next pass detect when this call changed nothing.
            prev = path;
            path = sanitizePath(path);
        }
        return path;
    }
    
    
    // =======================================================================
    // private variables
    
    private File permDir;
    /**
     * Null for read-only aggregates; openWriter requires it.
     */
    private File tempDir;
    /**
     * Null exactly when permDir is null; readTable then loads the table through streamFactory
     * instead.
     */
    private File tableFile;
    /**
     * The one open writer, or null; set by openWriter and cleared only by writerClosed.
     */
    private AggregateWriter writer;
    /**
     * May be null; when permDir is also null, readTable throws IOException.
     */
    private StreamFactory streamFactory;
    /**
     * Never null after construction; defaults to a factory that builds AggregateReaderImpl.
     */
    private AggregateReaderFactory readerFactory;
    
    
    // =======================================================================
    // public constructor
    
    public Aggregate(File permDir, File tempDir) {
        this(permDir, tempDir, null);
    }
    
    public Aggregate(File permDir, File tempDir, StreamFactory streamFactory) {
        this(permDir, tempDir, streamFactory, null);
    }
    
    public Aggregate(
            File permDir,
            File tempDir, 
            StreamFactory streamFactory,
            AggregateReaderFactory readerFactory) {
        // Stores absolute forms so the stored paths do not depend on the current working
        // directory.
        if (permDir != null) {
            permDir = permDir.getAbsoluteFile();
        }
        if (tempDir != null) {
            tempDir = tempDir.getAbsoluteFile();
        }
        
        this.permDir = permDir;
        this.tempDir = tempDir;
        this.streamFactory = streamFactory;
        
        if (permDir != null) {
            tableFile = new File(permDir, FILE_TABLE_NAME);
        }
        
        if (readerFactory == null) {
            // The default reads the Aggregate.this fields at each openReader call, so it uses this
            // aggregate's permDir and streamFactory.
            this.readerFactory = new AggregateReaderFactory() {
                @Override
                public AggregateReader openReader(ItemTable table) throws IOException {
                    return new AggregateReaderImpl(Aggregate.this.permDir, table, Aggregate.this.streamFactory);
                }
            };
        }
        else {
            this.readerFactory = readerFactory;
        }
    }
    
    
    // =======================================================================
    // getter methods
    
    public File getTableFile() {
        return tableFile;
    }
    
    public List<File> getDataFiles() throws IOException {
        if (permDir == null) {
            return new ArrayList<File>();
        }
        
        // A set, since many items can share one data file; the returned list's order follows
        // HashSet iteration and is unspecified.
        Set<String> names = new HashSet<String>();
        ItemTableRW table = readTable();
        for (AggregateItem item : table) {
            names.add(item.getDataFileName());
        }
        
        List<File> files = new ArrayList<File>();
        for (String name : names) {
            File f = new File(permDir, name);
            // Names with no regular file behind them are left out, so the list holds only data
            // files that exist on disk.
            if (f.isFile()) {
                files.add(f);
            }
        }
        
        return files;
    }
    
    /**
     * Renames data files in the table to other data file names.
     */
    public void renameDataFiles(Map<String, String> renaming) throws IOException {
        // openWriter throws IllegalStateException if another writer is open or the aggregate has
        // no perm or temp directory; close then runs in finally whether or not the rename
        // succeeds.
        AggregateWriter writer = openWriter();
        try {
            writer.renameDataFiles(renaming);
        }
        finally {
            writer.close();
        }
    }
    
    public boolean exists() {
        if (tableFile == null) {
            return false;
        }
        
        // On Windows, check a second time before concluding the table doesn't exist
        int timeout = 25;
        for (int tries = 0; true; ) {
            ++tries;
            
            boolean isFile = tableFile.isFile();
            if (isFile || !isWindows() || (tries >= 2)) {
                return isFile;
            }
            
            // pause before checking again
            sleep(timeout);
            timeout *= 2;
        }
    }
    
    public File getPermDir() {
        return permDir;
    }
    
    public File getTempDir() {
        return tempDir;
    }
    
    /**
     * Opens an ItemTable iterator, which allows the caller to examine the current members of
     *   the aggregate.
     * 
     * @param filter the filter used to pre-scan the table; may be null.
     * @return the ItemTable iterator
     * @throws IOException if there was an error reading the table.
     */
    public ItemTable getTable(PathFilter filter) throws IOException {
        // Each call rereads the table through readTable, so two calls can differ if the stored
        // table changes between them.
        if (filter == null) {
            return new ItemTableRO(readTable());
        }
        else {
            return new ItemTableFiltered(readTable(), filter);
        }
    }
    
    
    // =======================================================================
    // reading methods
    
    /**
     * Open a stream for reading the file with the given path.
     * 
     * @param path the path of the file to read.
     * @return an InputStream to read the file, or null if the file does not exist.
     * @throws IOException if there is an I/O exception opening the stream.
     */
    public AggregateInputStream read(String path) throws IOException {
        // The reader is closed in finally before the caller uses the returned stream; with
        // AggregateReaderImpl, read(path) never touches the cached file reader that close
        // releases.
        AggregateReader r = openReader(null);
        try {
            return r.read(path);
        }
        finally {
            r.close();
        }
    }
    
    /**
     * Opens an AggregateReader for this aggregate, allowing OOP-style access to the aggregate objects
     *   stored in the aggregate.
     * 
     * @param filter a filter selecting which paths are included; may be null.
     * @return the AggregateReader
     * @throws IOException if there is an error opening the reader.
     */
    public AggregateReader openReader(PathFilter filter) throws IOException {
        return readerFactory.openReader(getTable(filter));
    }
    
    public boolean isMetaOnly() throws IOException {
        // Reads the whole table to answer, so every call repeats the table read.
        return readTable().isMetaOnly();
    }
    
    
    // =======================================================================
    // writing methods
    
    public void setMetaOnly(boolean metaOnly) throws IOException {
        // Same pattern as write and delete: close on success, then abort in finally on every path,
        // including after close or when setMetaOnly throws.
        AggregateWriter w = openWriter();
        try {
            w.setMetaOnly(metaOnly);
            w.close();
        }
        finally {
            w.abort();
        }
    }
    
    public AggregateWriter openWriter() throws IOException {
        // Only one writer at a time per Aggregate instance; the field is cleared only through
        // writerClosed.
        if (writer != null) {
            throw new IllegalStateException("writer already open");
        }
        if (permDir == null) {
            throw new IllegalStateException("cannot write without a perm directory");
        }
        if (tempDir == null) {
            throw new IllegalStateException("cannot write without a temp directory");
        }
        
        assert (tableFile != null);
        // The writer starts from the table as it is read now.
        ItemTableRW table = readTable();
        writer = new AggregateWriter(this, table, permDir, tempDir, tableFile);
        return writer;
    }
    
    /**
     * Writes the contents of the InputStream to the aggregate.  The aggregate's table will be updated
     *   to add or replace the item in the table.
     * 
     * @param meta metadata about the item to write.
     * @param in input stream containing the contents of the file.
     * @param dig message digest used to compute digests; must be in-sync with the data stream.
     * @return the written item
     * @throws IOException if there was a table error or an I/O error writing the file.
     */
    public AggregateItem write(AggregateItemMeta meta, InputStream in, MessageDigest dig) 
            throws IOException {
        // If write or close throws, abort still runs in finally and the exception propagates
        // without returning an item.
        AggregateWriter w = openWriter();
        AggregateItem item;
        try {
            item = w.write(meta, in, dig);
            w.close();
        }
        finally {
            w.abort();
        }
        return item;
    }
    
    /**
     * Deletes the object from the aggregate.
     * 
     * @param path the path to delete.
     * @return the old item for the path, or null if no item was in the table.
     * @throws IOException if there was a table error or an I/O error deleting the file.
     */
    public AggregateItem delete(String path) throws IOException {
        AggregateItem item = null;
        AggregateWriter w = openWriter();
        try {
            item = w.delete(path);
            w.close();
        }
        finally {
            w.abort();
        }
        return item;
    }
    
    
    // =======================================================================
    // methods used by the AggregateWriter
    
    void writerClosed() {
        // Lets openWriter succeed again; without this call every later write on this instance
        // throws IllegalStateException.
        writer = null;
    }
    
    ItemTableRW readTable() throws IOException {
        // With neither a table file nor a stream factory there is nowhere to read the table from.
        if ((tableFile == null) && (streamFactory == null)) {
            throw new IOException("No perm directory or stream factory");
        }
        
        ItemTableRW table = new ItemTableRW();
        
        // Only local table reads on Windows are retried, up to five tries; pauses double from 25
        // ms, so four failures wait 25+50+100+200 = 375 ms before the fifth failure is thrown.
        for (int timeout = 25, tries = 0; true; timeout *= 2) {
            try {
                tries++;
                if (tableFile == null) {
                    // With no permDir the table comes from the stream named FILE_TABLE_NAME, which
                    // is closed in finally even if parsing fails.
                    SeekableInputStream in = streamFactory.openInput(FILE_TABLE_NAME);
                    try {
                        table.read(in);
                    }
                    finally {
                        in.close();
                    }
                }
                else {
                    table.read(tableFile);
                }
                // Leaves the loop after the first successful read; reaching the sleep below means
                // a retry is allowed.
                break;
            }
            catch (IOException exc) {
                // on Windows, retry reading the table file a few times with
                //   increasing pauses before giving up.
                if ((tableFile == null) || !isWindows() || (tries >= 5)) {
                    throw exc;
                }
            }
            
            // we get here if we need to pause and try again
            sleep(timeout);
        }
        
        return table;
    }

}
