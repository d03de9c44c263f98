package Telvirel.jdbc.driver;

import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.sql.SQLException;

/**
 * An <code>Blob</code> object in the Java programming language maps to an SQL <code>BLOB</code> value.
 * A <code>Blob</code> object holds a logical pointer, i.e. is a locator, to SQL <code>BLOB</code> data rather than to the actual data.
 */
class Blob implements java.sql.Blob, LobUpdater, SQLStates {
    /**
     * A locator of 0 means no server LOB. A capacity of -1 means the size is not yet fetched, and
     * open() fetches it.
     */
    protected long locator;
    protected cmp chn;
    protected long capacity;
    protected long limit;
    protected long position;
    protected long mark;
    /**
     * Holds at most one open stream or the stream for deferred execute; checkIsUse refuses a
     * second.
     */
    protected Object link;

    
    /**
     * Reads through a buffer refilled from the LOB whenever it runs empty. The buffer starts
     * empty, so the first read fetches.
     */
    static class InputStream extends java.io.InputStream {
        ByteBuffer bb;
        Blob lob;
        
        InputStream(Blob b) throws SQLException {
            ex.test(b.locator() == 0, (short) 21);

            lob = b;
            bb = ByteBuffer.allocate(32688);
            bb.limit(0);    // 초기에는 아무것도 없다. 
        }

        public int available() throws IOException {
            long rem = lob.remaining() + bb.remaining();
            // The LOB's unread bytes plus buffered bytes, clamped to int.
            return (rem < Integer.MAX_VALUE)? (int)rem : Integer.MAX_VALUE;

        }
        public void close() throws IOException {
            lob.free(this);
            lob = null;
            bb = null;
        }
        public synchronized void mark(int readlimit) {
            // Marks the LOB offset of the next byte to read. After filling 100 bytes from offset 0
            // and reading 30, position is 100 and the mark is 30. readlimit is ignored.
            lob.mark(-(bb.remaining()));
        }
        public int read() throws IOException {
            return remaining() > 0? (bb.get() & 0xFF) : -1;
        }
        public int read(byte[] b, int offset, int length) throws IOException {
            int v, sum = 0, len;
            // Keeps refilling until length is met or the LOB ends. A refill result of 0 or -1 ends
            // the loop.
            for (v = remaining(); length > 0 && v > 0; v = remaining()) {
                len = (v > length)? length : v;
                bb.get(b, offset, len);
                offset += len;
                length -= len;
                sum += len;
            }
            return (sum > 0)? sum : -1;
        }
        private final int remaining() throws IOException {
            int size = bb.remaining();

            if (size == 0) { // 0 이면 데이터를 채운다.
                try {
                    // At the end lob.read gives -1 and the buffer keeps limit 0.
                    size = lob.read(bb.array(), 0, bb.capacity());
                    if (size > 0) {
                        bb.clear().limit(size);
                    }
                } catch (SQLException se) {
                    throw new IOException(se.getMessage());
                }
            }

            return size;
        }
        public synchronized void reset() throws IOException {
            lob.reset();
            bb.limit(0);    // the next read refills from the mark
        }
        public long skip(long n) throws IOException {
            if (n <= 0) {
                return 0;
            }
            
            // Skipping 25 with 10 buffered drops the buffer and skips 15 in the LOB, which throws
            // EOFException past capacity, and returns 25.
            int buffered = bb.remaining();
            if ((n -= buffered) > 0) { 
                bb.limit(0);
                lob.skip(n);
                return n + buffered;
            }
            
            // With n = 4 and 10 buffered, n went to -6 and is restored to 4 here.
            bb.position((int)(bb.position() + (n += bb.remaining())));

            return n;
        }
    }

    /**
     * Buffers writes and appends them to the LOB at its current position on flush or close.
     */
    static class OutputStream extends java.io.OutputStream {
        ByteBuffer bb;
        Blob lob;
        
        OutputStream(Blob b) throws SQLException {
            ex.test(b.locator() == 0, (short) 21);

            bb = ByteBuffer.allocate(1400);
            lob = b;
        }
        public void close() throws IOException {
            flush();
            lob.free(this);
            lob = null;
            bb = null;
        }
        public void flush() throws IOException {
            if (bb.position() > 0) {
                try {
                    bb.flip();
                    lob.append(bb);
                    bb.clear();
                } catch (SQLException se) {
                    throw new IOException(se.getMessage());
                }
            }
        }
        public void write(byte[] b, int offset, int length) throws IOException {
            if (length > bb.remaining()) {
                // Pending bytes go first so the LOB receives data in order.
                flush();    // 일단 여기서 정리하고,

                if (length > bb.remaining()) {
                    // Data larger than the whole buffer is sent straight from the caller's array.
                    ByteBuffer wbb = ByteBuffer.wrap(b, offset, length);
                    try {
                        lob.append(wbb);
                    } catch (SQLException se) {
                        throw new IOException(se.getMessage());
                    }
                } else {
                    bb.put(b, offset, length);
                }
            } else {
                bb.put(b, offset, length);
            }
        }
        public void write(int b) throws IOException {
            if (bb.remaining() == 0) { // 이미 차있다면... 먼저 보내기!!
                flush();
            }
            
            bb.put((byte)b);
        }
    }


    /**
     * constructor without capacity
     * mutable
     */ 
    Blob() {
        // No locator and unknown size until init assigns one.
        capacity = -1;
        init(0L, null);
    }
    
    /**
     * Constructs a Blob object from an array of bytes
     * @param d array of bytes
     */
    public Blob(byte[] d) throws SQLException {

        this(d, 0, d.length);
    }

    /**
     * Constructs a Blob object from an array of bytes
     * @param d array of bytes
     * @param offset the offset of data
     * @param length count of valid data
     */
    public Blob(byte[] d, int offset, int length) throws SQLException {
        // Always throws code 30, as the pattern-search methods do.
        ex.exception((short) 30);
    }

    /**
     * constructor using input stream
     */ 
    Blob(java.io.InputStream is) throws SQLException {
        link = is;
        capacity = Long.MAX_VALUE;
    }
    
    /**
     * constructor with intput stream and length
     */
    Blob(java.io.InputStream is, long length) throws SQLException {
        link = is;
        // A non-positive length means unknown size, with no byte cap in doExecute.
        capacity = (length > 0) ? length : -1;
    }
    
    /* 
     * deferred execute
     */
    public void doExecute() throws SQLException {
        int bsize = (capacity < 0) ? 32000 : 32688;  // special case
        long size = (capacity < 0) ? Long.MAX_VALUE : capacity;

        open();

        if (link instanceof java.io.InputStream) {
            java.io.InputStream is = (java.io.InputStream) link;
            ByteBuffer ib = ByteBuffer.allocate(bsize);

            try {
                // Copies chunks until end of stream or until size bytes are copied.
                for (int i; size > 0; size -= i) {
                    i = is.read(ib.array(), 0, (int) Math.min(bsize, size));
                    
                    if (i <= 0)
                        break; // end of file.
    
                    // clear().position(i).flip() leaves exactly the i bytes read for append.
                    ib.clear().position(i).flip();
                    append(ib);
                }
            } catch (IOException ie) {
                throw new SQLException(ie.getMessage());
            }
        } else if (link == null) {
            // With nothing linked the server LOB is freed.
            setNull();
        } else {
            ex.exception((short) 103);
        }
    }

    /**
     * append data to this
     * @param bb data
     * @return count of written byte
     */
    protected int append(ByteBuffer bb) throws SQLException {
        // At position 100, appending 50 bytes makes position, limit and capacity all 150. lobPut
        // gets the old limit.
        capacity = position + bb.remaining();
        chn.lobPut(locator, position, limit, bb);
        position = capacity;
        limit = capacity;
        
        return bb.position();
    }

    final long capacity() {
        return capacity;
    }

    /**
     * The link must be null.
     */
    protected final void checkIsUse() throws SQLException {
        ex.test(link != null, (short) 103, mFixmsg[31]);
    }

    /**
     * initialize bounding
     */
    final void clear() {
        // Returns to offset 0 with the full size readable, no mark, and any stream detached.
        position = 0;
        limit = capacity;
        mark = -1;
        link = null;
    }

    /**
     * Pattern search in the <code>BLOB</code> value is not supported.
     *@exception SQLException always
     */
    public long position(byte[] p, long s) throws SQLException {
        ex.exception((short) 30);
        return position;
    }
    
    /**
     * Pattern search in the <code>BLOB</code> value is not supported.
     *@exception SQLException always
     */
    public long position(java.sql.Blob p, long s) throws SQLException {
        ex.exception((short) 30);
        return position;
    }

    /**
     * finalize
     * @exception Throwable exception
     */
    protected void finalize() throws Throwable {
        super.finalize();
    }

    /**
     * release closed resource
     * this method must be called at inputstream.close.
     */	
    protected void free(Object obj) {
        if (obj == link)
            link = null;
    }

    /**
     * Releases the server LOB, as setNull does.
     */
    public void free() throws SQLException {
        setNull();
    }

    /**
     * A stream over part of the value is not supported.
     *@exception SQLException always
     */
    public java.io.InputStream getBinaryStream(long pos, long length) throws SQLException {
        ex.exception((short) 30);
        return null;
    }

    /**
     * getting InputStream of this object.
     * 
     *@return an InputStream of <code>BLOB</code> object
     *@exception sqlexception
     */ 
    public synchronized java.io.InputStream getBinaryStream() throws SQLException {
        if (locator != 0L) {
            checkIsUse();
            position = 0;   // the stream reads the value from its first byte
            link = new InputStream(this);
            return (InputStream) link;
        } else {
            return null;
        }
    }

    private static byte[] zerob = new byte[0];
    
    /**
     * getting byte array from blob object.
     * 
     *@param begin position of stream. must be >= 1
     *@param length byte count to read
     *@return  byte array has length
     *@exception sqlexception
     */
    public byte[] getBytes(long begin, int length) throws SQLException {
        byte[] b = zerob;
        
        ex.test(begin <= 0, (short) 85);

        long remain;
        
        // begin is 1-based. begin 1 with length 10 and limit 4 reads offset 0 and returns 4 bytes.
        // The position moves as a side effect.
        position = --begin; // start offset of data
        remain = limit - position;
        length = (remain > length)? length : (int)remain;
        
        if (length > 0) {
            b = new byte[length];
            chn.lobGet(locator, position, b, 0, length);
        }
        
        return b;
    }

    /**
     * Returns a hash code for this <code>Blob</code> object.
     *@return  a hash code value for this <code>Blob</code> object
     */
    public int hashCode() {
        // Truncates the locator to int.
        return (int) locator;
    }

    /**
     * Initialization of this class
     * @param id locator id
     * @param channel message channel
     */
    final void init(long id, cmp channel) {
        chn = channel;

        // Only a change to a different locator drops the cached size. clear() then sets limit to
        // -1 until open() runs.
        if (locator != 0L && locator != id) {
            capacity = -1;
            clear();
        }

        locator = id;
    }

    /**
     * Is it empty?
     * @return status
     */
    final boolean isNull() {
        // Empty means a fetched size of 0, not a missing locator.
        return capacity == 0 && limit == 0;
    }

    /**
     * Returns the number of bytes in the <code>BLOB</code> value
 * designated by this <code>Blob</code> object.
     *@return  length of the <code>BLOB</code> in bytes
     *@exception SQLException if there is an error accessing the
     *			length of the <code>BLOB</code>
     */
    public long length() throws SQLException {
        // A negative limit means the size was never fetched; open() must run first.
        ex.test(limit < 0, (short) 47);

        return limit;
    }

    /**
     * private method : returns link field
     * @return link
     */
    final Object link() {
        return link;
    }

    /**
     * private method : returns a locator of this object.
     * @return locator
     */
    final long locator() {
        return locator;
    }

    /**
     * private method: set to mark
     * @param v mark point
     * @return current mark
     */
    final long mark(int v) {
        return mark = (position + v);
    }
    
    /**
     * private method : new size
     */
    final long newsize() {
        return capacity - position;
    }
    
    /**
     * private method : offset
     * @return current offset
     */
    final long offset() {
        return position;
    }
    
    /**
     * private method : old size
     */
    final long oldsize() {
        return limit - position;
    }
    
    /**
     * private method : open this.locator
     * @return capacity field.
     */
    final long open() throws SQLException {
        ex.test(locator == 0L, (short) 32);
        
        // The size is fetched once per locator. clear() then resets the cursor; a stream held for
        // deferred execute stays linked.
        if (capacity == -1L) {
            Object held = link;
            capacity = chn.lobSize(locator);
            clear();
            link = held;
        }
        
        return capacity;
    }

    /**
     * Returns the offset
     *@return  the offset of the object
     */
    protected final long position() {
        return position;
    }
    
    /**
     * Sets the input stream to be read on deferred execute
     *@param in the stream of reading
     *@param offset offset of this object
     *@param length count of bytes to read
     */
    synchronized void put(java.io.InputStream in, int offset, int length) throws SQLException {
        checkIsUse();
        link = in;
    }

    /**
     * Returns the <code>BLOB</code> value read from LOB engine
     *@param b data			buffer
     *@param offset offset
     *@param length the length of buffer
     *@return count of read bytes.
     */
    int read(byte[] b, int offset, int length) throws SQLException {
        int size = -1;
        long rem = remaining(); 

        if (rem > 0) {
            // If the lob has remaining bytes
            length = (rem >= length) ? length : (int) rem; // min
            size = chn.lobGet(locator, position, b, offset, length);
            position += size;
        }
        
        return size;
    }
    
    /**
     * private method : return remaining size of lob opened
     */
    public final long remaining() {
        return limit - position;
    }
    
    /**
     * private method : reset to mark
     * @return current mark position	
     */
    final long reset() {
        return (position = mark);
    }
    
    /**
     * Returns an output stream to write the blob value as well as setting the position. 
     *@param pos the position
     *@return light-weight OutputStream
     *@exception SQLException
     */
    public synchronized java.io.OutputStream setBinaryStream(long pos) throws SQLException {
        checkIsUse();
        // pos is 1-based, as in setBytes.
        ex.test(--pos > capacity, (short) 32, mFixmsg[32]);
        position = pos;
        link = new OutputStream(this);
        return (OutputStream) link;
    }
    
    /*
     * Writes the given array of bytes to the BLOB value that this Blob object
     * represents, starting at position pos, and returns the number of bytes
     * written.
     * Input: pos - the position in the BLOB object at which to start writing
     * bytes - the array of bytes to be written to the BLOB value that this Blob
     * object represents Output:the number of bytes written
     */
    public int setBytes(long pos, byte[] bytes) throws SQLException {
        return setBytes(pos, bytes, 0, bytes.length);
    }
    
    /*
     * Writes all or part of the given array of bytes to the BLOB value that
     * this Blob object represents and returns the number of bytes written.
     * Writing starts at position pos in the BLOB value; len bytes from the
     * given array of bytes are written.
     */
    public synchronized int setBytes(long pos, byte[] bytes, int offset, int len)
                                     throws SQLException {
        ByteBuffer bb = ByteBuffer.wrap(bytes, offset, len);
        
        // pos is 1-based. pos 1 with len 5 writes at offset 0 and sets capacity to 5.
        ex.test(--pos < 0, (short) 85);

        capacity = pos + len;
        position = pos;
        chn.lobPut(locator, position, limit, bb);
        clear();    // drop all others except now.

        return bb.position();
    }
    
    /**
     * private method : frees the locator of this lob
     */
    void setNull() throws SQLException {
        // The locator becomes 0, so a second call does nothing.
        if (locator != 0L) {
            chn.lobFree(locator);
            locator = 0L;
            capacity = -1;
            clear();
        }
    }
    /**
     * private method : skip within lob
     * @param n n bytes
     * @return new position
     */
    protected long skip(long n) throws IOException {
        // n becomes an absolute offset, and that offset is returned rather than a count.
        n += position;
        if (n > capacity) {
            throw new EOFException(mFixmsg[33]);
        } else {
            position = n;
        }
        return n;
    }
    /**
     * private method: to string of lob
     * @return string
     */
    public String toString() {
        return new StringBuffer().append(locator)
                                 .append(":[").append(position)
                                 .append('/').append(limit)
                                 .append('/').append(capacity)
                                 .append(']').toString();
    }

    /**
     * Truncates the <code>BLOB</code> value that this <code>Blob</code> 
 * object designates to have a length of <i>len</i>
 * bytes.
     * 
     *@param len the length, in bytes, to which the <code>BLOB</code> value that this
 *        <code>Blob</code> object designates should be truncated
     *@exception SQLException if there is an error accessing the blob value
     */
    public synchronized void truncate(long len) throws SQLException {
        checkIsUse();
        capacity = len;
        // lobTruncate gets the old limit, then clear() makes len the readable size.
        chn.lobTruncate(locator, limit, len);
        clear(); // drop all others except now.
    }
}
