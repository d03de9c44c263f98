/*
 * Tests Blob reads and writes on one connection per test against the in-process server. Blobs are
 * written with setBytes, output streams or deferred execute, and read back with getBytes and input
 * streams. Refused calls are checked by the vendor code in getErrorCode.
 */
package Telvirel.jdbc.driver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.SequenceInputStream;
import java.sql.Connection;
import java.sql.SQLException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class BlobTest extends StandInServerTest {
    Connection con;

    @Before
    public void open() throws SQLException {
        con = connect();
    }

    @After
    public void close() throws SQLException {
        con.close();
    }

    static byte[] bytes(int n) {
        // The byte cast keeps the low eight bits of each value. Adding i/251 stops the pattern
        // from repeating every 256 bytes; for example, i = 300 gives 2100 + 1 = 2101, stored as
        // 53.
        byte[] b = new byte[n];
        for (int i = 0; i < n; i++)
            b[i] = (byte) (i * 7 + i / 251);
        return b;
    }

    static void assertCode(int code, SQLException e) {
        assertEquals(code, e.getErrorCode());
    }

    @Test
    public void setBytesWritesTwoBlobsAndOverwritesFromPosition() throws SQLException {
        java.sql.Blob a = con.createBlob(), b = con.createBlob();
        a.setBytes(1, "hello".getBytes());
        b.setBytes(1, "world!".getBytes());
        assertEquals(5, a.length());
        assertArrayEquals("world!".getBytes(), b.getBytes(1, 100));

        // Writing "XY" at position 3 of "hello" must leave "heXY" with length 4, so a write also
        // drops the old tail after the bytes written.
        a.setBytes(3, "XY".getBytes());
        assertEquals(4, a.length());
        assertArrayEquals("heXY".getBytes(), a.getBytes(1, 100));
    }

    @Test
    public void binaryStreamWritesWhatIsReadBack() throws Exception {
        java.sql.Blob blob = con.createBlob();
        byte[] big = bytes(3000);
        OutputStream out = blob.setBinaryStream(1);
        out.write('a');
        out.write('b');
        out.write(big);
        out.write('z');
        out.close();

        byte[] expected = new byte[3003];
        expected[0] = 'a';
        expected[1] = 'b';
        System.arraycopy(big, 0, expected, 2, 3000);
        expected[3002] = 'z';
        assertEquals(3003, blob.length());
        // Asking for 5000 bytes must return only the 3003 that exist.
        assertArrayEquals(expected, blob.getBytes(1, 5000));
        try (InputStream in = blob.getBinaryStream()) {
            assertArrayEquals(expected, in.readAllBytes());
        }
    }

    @Test
    public void inputStreamReadsSkipsAndCountsAcrossBufferRefills() throws Exception {
        java.sql.Blob blob = con.createBlob();
        byte[] data = bytes(100000);
        blob.setBytes(1, data);
        // A read from the middle comes first, so the stream that follows must still start at
        // position 1.
        blob.getBytes(50000, 10);

        InputStream in = blob.getBinaryStream();
        assertEquals(data[0] & 0xFF, in.read());
        // After one byte of 100000 is read, 99999 must remain.
        assertEquals(99999, in.available());
        assertEquals(40000, in.skip(40000));
        // The skip ends on index 40001, the byte after 1 + 40000 consumed.
        assertEquals(data[40001] & 0xFF, in.read());
        byte[] rest = new byte[100000];
        int n = 0;
        for (int r; (r = in.read(rest, n, 7000)) > 0; n += r)
            ;
        // The loop stops once read returns 0 or less; the 7000-byte chunks must together bring
        // exactly the 59998 bytes left after index 40001.
        assertEquals(100000 - 40002, n);
        for (int i = 0; i < n; i++)
            assertEquals(data[40002 + i], rest[i]);
        assertEquals(-1, in.read());
        assertEquals(0, in.available());
    }

    static InputStream shortThenLongReads() {
        // The first read gives at most the five bytes of "hello", so a deferred copy must keep
        // reading until the stream ends or the length is reached.
        return new SequenceInputStream(new ByteArrayInputStream("hello".getBytes()),
                new ByteArrayInputStream(", deferred world".getBytes()));
    }

    @Test
    public void deferredExecuteCopiesTheStreamUpToItsLength() throws SQLException {
        // A length of -1 copies the whole stream, while 12 stops after the first 12 bytes, "hello,
        // defer".
        for (long length : new long[] {-1, 12}) {
            Blob blob = new Blob(shortThenLongReads(), length);
            // Borrows the locator of a fresh server LOB so that doExecute has a target to write
            // into.
            blob.init(((Blob) con.createBlob()).locator(), ((ABConnection) con).chn);
            blob.doExecute();
            String expected = (length < 0) ? "hello, deferred world" : "hello, defer";
            assertArrayEquals(expected.getBytes(), blob.getBytes(1, 100));
        }
    }

    @Test
    public void truncateDropsTheTail() throws SQLException {
        java.sql.Blob blob = con.createBlob();
        blob.setBytes(1, "0123456789".getBytes());
        blob.truncate(4);
        assertEquals(4, blob.length());
        assertArrayEquals("0123".getBytes(), blob.getBytes(1, 10));
    }

    @Test
    public void freeDropsTheServerLob() throws SQLException {
        Blob blob = (Blob) con.createBlob();
        blob.setBytes(1, "gone".getBytes());
        long locator = blob.locator();
        blob.free();
        try {
            blob.length();
            fail();
        } catch (SQLException e) {
            // Once freed, the Blob reports code 47 for its length, and the server rejects the old
            // locator too.
            assertCode(47, e);
        }
        try {
            ((ABConnection) con).chn.lobSize(locator);
            fail();
        } catch (SQLException expected) {
        }
    }

    @Test
    public void refusesBadPositionsSecondStreamsAndPatternSearch() throws SQLException {
        java.sql.Blob blob = con.createBlob();
        blob.setBytes(1, "abc".getBytes());
        try {
            // Positions are 1-based, so 0 must give code 85.
            blob.getBytes(0, 1);
            fail();
        } catch (SQLException e) {
            assertCode(85, e);
        }
        blob.getBinaryStream();
        try {
            // A second stream while the first is still open must give code 103.
            blob.getBinaryStream();
            fail();
        } catch (SQLException e) {
            assertCode(103, e);
        }
        try {
            // Pattern search must give code 30, Not supported.
            blob.position("b".getBytes(), 1);
            fail();
        } catch (SQLException e) {
            assertCode(30, e);
        }
    }
}
