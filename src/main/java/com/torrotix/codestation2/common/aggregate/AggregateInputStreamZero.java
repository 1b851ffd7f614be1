/*
 * Serves an item's content as item.getLength() zero bytes without opening any data file; the
 * readers use it for meta-only items and for items whose data file is the zero-file name. A single
 * position counter tracks progress, and -1 in it marks the stream closed.
 */
package com.torrotix.codestation2.common.aggregate;

import java.io.IOException;
import java.util.Arrays;

public class AggregateInputStreamZero extends AggregateInputStream {
    
    private final AggregateItem item;
    /**
     * Bytes served so far, or -1 once closed, which checkOpen treats as the closed state.
     */
    private long pos;
    
    public AggregateInputStreamZero(AggregateItem item) {
        this.item = item;
    }
    
    @Override
    public AggregateItem getItem() {
        return item;
    }
    
    @Override
    public synchronized int read() throws IOException {
        checkOpen();
        if (pos >= item.getLength()) {
            return -1;
        }
        pos += 1;
        return 0;
    }
    
    @Override
    public synchronized int read(byte[] b, int off, int len) throws IOException {
        if (b == null) {
            throw new NullPointerException();
        }
        if ((off < 0) || (len < 0) || (b.length - off < len)) {
            throw new IndexOutOfBoundsException();
        }
        
        checkOpen();
        
        if (pos >= item.getLength()) {
            return -1;
        }
        
        // Serves the smaller of what remains and len; with length 10 and pos 7, a request for 8
        // fills 3 zeros and the next call returns -1.
        int n = (int)Math.min(item.getLength() - pos, len);
        Arrays.fill(b, off, off + n, (byte)0);
        pos += n;
        return n;
    }
    
    @Override
    public synchronized int available() throws IOException {
        checkOpen();
        
        if (pos >= item.getLength()) {
            return 0;
        }
        // Clamped because available returns an int while the length is a long.
        return (int) Math.min(item.getLength() - pos, Integer.MAX_VALUE);
    }
    
    @Override
    public synchronized long skip(long n) throws IOException {
        checkOpen();
        
        if (pos >= item.getLength()) {
            return 0L;
        }
        
        n = Math.min(item.getLength() - pos, n);
        pos += n;
        return n;
    }

    
    @Override
    public synchronized void close() throws IOException {
        // Does not call checkOpen, so closing twice is allowed.
        pos = -1;
    }
    
    private void checkOpen() throws IOException {
        if (pos == -1) {
            throw new IOException("Stream closed");
        }
    }
}
