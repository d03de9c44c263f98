/*
 * Speaks the driver's request and reply protocol over one socket. Every request method is
 * synchronized and writes an operation byte and its fields through send, then calls reply, which
 * flushes the buffered output and reads the status byte. A status of 0 lets the method read its
 * result fields. Any other status raises SQLException with the server's text, and an I/O failure
 * becomes SQLState 08006 through lost. The XA recover reply is the one exception, because its Xids
 * follow the count and must be read by separate readXid calls.
 */
package Telvirel.jdbc.driver;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.sql.SQLException;

import javax.transaction.xa.Xid;

/**
 * The message channel to the server: one TCP socket, one request and one reply at a time.
 * A request is an operation byte and its fields; a reply is 0 and its fields, or 1 and the
 * server's error message.
 */
class cmp {
    /**
     * Operation codes sent as the first byte of each request.
     */
    static final byte LOGIN = 1;
    static final byte LOB_CREATE = 2;
    static final byte LOB_SIZE = 3;
    static final byte LOB_GET = 4;
    static final byte LOB_PUT = 5;
    static final byte LOB_TRUNCATE = 6;
    static final byte LOB_FREE = 7;
    static final byte XA = 8;

    private final Socket socket;
    private final DataInputStream in;
    private final DataOutputStream out;

    cmp(String host, int port) throws SQLException {
        try {
            socket = new Socket(host, port);
            in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
            out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
        } catch (IOException e) {
            // Any failure to open the socket or its streams becomes SQLState 08001, and the
            // IOException is kept as the cause.
            throw new SQLException("Cannot connect to " + host + ":" + port + ": " + e, "08001", e);
        }
    }

    synchronized void login(String database, String user, String password) throws SQLException {
        try {
            // send returns the output stream so the first field can be chained; the remaining
            // fields follow in the order the server reads them.
            send(LOGIN).writeUTF(database);
            out.writeUTF(user);
            out.writeUTF(password);
            // Only the status byte is read, and a refused login throws from reply.
            reply();
        } catch (IOException e) {
            throw lost(e);
        }
    }

    synchronized long lobCreate() throws SQLException {
        try {
            send(LOB_CREATE);
            // The new LOB is known from here on only by this 64-bit locator.
            return reply().readLong();
        } catch (IOException e) {
            throw lost(e);
        }
    }

    synchronized long lobSize(long loc) throws SQLException {
        try {
            send(LOB_SIZE).writeLong(loc);
            return reply().readLong();
        } catch (IOException e) {
            throw lost(e);
        }
    }

    /**
     * Reads up to len bytes of the LOB from offset into b at off, and gives the count.
     */
    synchronized int lobGet(long loc, long offset, byte[] b, int off, int len)
            throws SQLException {
        try {
            send(LOB_GET).writeLong(loc);
            out.writeLong(offset);
            out.writeInt(len);
            // The server sends its own count n before the bytes, and readFully then blocks until
            // exactly n have arrived.
            int n = reply().readInt();
            // For example, len 7000 near the end of a 3003-byte LOB can bring back n below 7000,
            // and only that many bytes are read.
            in.readFully(b, off, n);
            return n;
        } catch (IOException e) {
            throw lost(e);
        }
    }

    /**
     * Replaces the bytes from offset to oldLimit with the buffer's remaining bytes, and consumes
     * them.
     */
    synchronized void lobPut(long loc, long offset, long oldLimit, ByteBuffer bb)
            throws SQLException {
        try {
            send(LOB_PUT).writeLong(loc);
            out.writeLong(offset);
            out.writeLong(oldLimit);
            // The byte count goes first. The bytes come straight from the backing array, starting
            // at arrayOffset plus position, so bb must be array-backed.
            out.writeInt(bb.remaining());
            out.write(bb.array(), bb.arrayOffset() + bb.position(), bb.remaining());
            reply();
            // The position moves only after the server accepts the write, so on an error bb still
            // holds the unsent bytes. For example, with position 2 and limit 10, eight bytes go
            // out and the position becomes 10.
            bb.position(bb.limit());
        } catch (IOException e) {
            throw lost(e);
        }
    }

    synchronized void lobTruncate(long loc, long oldLimit, long len) throws SQLException {
        try {
            send(LOB_TRUNCATE).writeLong(loc);
            out.writeLong(oldLimit);
            out.writeLong(len);
            reply();
        } catch (IOException e) {
            throw lost(e);
        }
    }

    synchronized void lobFree(long loc) throws SQLException {
        try {
            send(LOB_FREE).writeLong(loc);
            reply();
        } catch (IOException e) {
            throw lost(e);
        }
    }

    /**
     * Sends one XA call and gives the server's return code as is. For recover the code is the
     * number of Xids that follow, each read by readXid.
     */
    synchronized int xa(Xid xid, byte funcId, int rmid, long flags, long count)
            throws SQLException {
        try {
            send(XA).writeByte(funcId);
            out.writeInt(rmid);
            out.writeLong(flags);
            out.writeLong(count);
            // A presence flag comes before the Xid fields, so a call without an Xid sends only the
            // flag.
            out.writeBoolean(xid != null);
            if (xid != null) {
                out.writeInt(xid.getFormatId());
                // Each byte array is sent as an int length followed by the bytes (see writeBytes).
                writeBytes(xid.getGlobalTransactionId());
                writeBytes(xid.getBranchQualifier());
            }
            return reply().readInt();
        } catch (IOException e) {
            throw lost(e);
        }
    }

    synchronized Xid readXid() throws SQLException {
        try {
            int formatId = in.readInt();
            // Java evaluates arguments from left to right, so the first readBytes yields the
            // global id and the second the branch qualifier, matching the order xa writes them.
            return new ABXid(formatId, readBytes(), readBytes());
        } catch (IOException e) {
            throw lost(e);
        }
    }

    /**
     * Not synchronized, so it does not wait for a call in progress. A thread blocked in a read
     * then gets an IOException, which lost reports as a failed connection.
     */
    void close() throws SQLException {
        try {
            socket.close();
        } catch (IOException e) {
            throw lost(e);
        }
    }

    boolean isClosed() {
        return socket.isClosed();
    }

    private DataOutputStream send(byte op) throws IOException {
        out.writeByte(op);
        return out;
    }

    /**
     * Without the flush, a request could sit in the buffer while readByte waited for its answer
     * forever.
     */
    private DataInputStream reply() throws IOException, SQLException {
        out.flush();
        if (in.readByte() != 0)
            throw new SQLException(in.readUTF());
        return in;
    }

    private void writeBytes(byte[] b) throws IOException {
        out.writeInt(b.length);
        out.write(b);
    }

    private byte[] readBytes() throws IOException {
        // Mirrors writeBytes: an int length, then exactly that many bytes.
        byte[] b = new byte[in.readInt()];
        in.readFully(b);
        return b;
    }

    private static SQLException lost(IOException e) {
        // SQLState 08006 marks a connection lost after it was established, as opposed to 08001 in
        // the constructor.
        return new SQLException("Connection to the server failed: " + e, "08006", e);
    }
}
