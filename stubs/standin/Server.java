/*
 * STAND-IN for the database server, which can't be had here. It speaks the driver's channel
 * format (see Telvirel.jdbc.driver.cmp) and does the real work for what the driver asks:
 * login, a LOB store keyed by locator and XA branches keyed by Xid, shared by all connections.
 * It is no SQL engine. Start it with: java stubs/standin/Server.java [port]   (20300 by default)
 */
package standin;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static javax.transaction.xa.XAException.XAER_DUPID;
import static javax.transaction.xa.XAException.XAER_INVAL;
import static javax.transaction.xa.XAException.XAER_NOTA;
import static javax.transaction.xa.XAException.XAER_PROTO;
import static javax.transaction.xa.XAResource.TMJOIN;
import static javax.transaction.xa.XAResource.TMONEPHASE;
import static javax.transaction.xa.XAResource.TMRESUME;
import static javax.transaction.xa.XAResource.XA_OK;

public class Server {
    // operations of the channel
    static final byte LOGIN = 1, LOB_CREATE = 2, LOB_SIZE = 3, LOB_GET = 4, LOB_PUT = 5,
            LOB_TRUNCATE = 6, LOB_FREE = 7, XA = 8;
    // XA function ids
    static final byte RECOVER = 2, START = 3, END = 4, PREPARE = 5, COMMIT = 6, ROLLBACK = 7,
            FORGET = 8;
    static final int ACTIVE = 0, IDLE = 1, PREPARED = 2;

    private final Map<Long, byte[]> lobs = new HashMap<>();
    private long nextLocator = 1;
    private final Map<String, Branch> branches = new LinkedHashMap<>();

    static class Branch {
        final int formatId;
        final byte[] globalId, branchQualifier;
        int state = ACTIVE;

        Branch(int formatId, byte[] globalId, byte[] branchQualifier) {
            this.formatId = formatId;
            this.globalId = globalId;
            this.branchQualifier = branchQualifier;
        }

        String key() {
            return formatId + Arrays.toString(globalId) + Arrays.toString(branchQualifier);
        }
    }

    public static void main(String[] args) throws IOException {
        ServerSocket ss = start(args.length > 0 ? Integer.parseInt(args[0]) : 20300);
        System.out.println("stand-in server listening on port " + ss.getLocalPort());
    }

    /** Listens on port (0: a free one) and serves each connection on its own thread; requests
     *  are handled one at a time over the shared store. */
    public static ServerSocket start(int port) throws IOException {
        ServerSocket ss = new ServerSocket(port);
        Server server = new Server();
        new Thread(() -> {
            try {
                while (true) {
                    Socket s = ss.accept();
                    new Thread(() -> server.serve(s)).start();
                }
            } catch (IOException closed) {
            }
        }).start();
        return ss;
    }

    void serve(Socket s) {
        try (s) {
            DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
            DataOutputStream out =
                new DataOutputStream(new BufferedOutputStream(s.getOutputStream()));
            while (true) {
                byte op = in.readByte();
                try {
                    List<Object> reply = handle(op, in);
                    out.writeByte(0);
                    for (Object o : reply)
                        write(out, o);
                } catch (IllegalArgumentException e) {
                    out.writeByte(1);
                    out.writeUTF(e.getMessage());
                }
                out.flush();
            }
        } catch (IOException closed) {
        }
    }

    private static void write(DataOutputStream out, Object o) throws IOException {
        if (o instanceof Long)
            out.writeLong((Long) o);
        else if (o instanceof Integer)
            out.writeInt((Integer) o);
        else {
            out.writeInt(((byte[]) o).length);
            out.write((byte[]) o);
        }
    }

    private synchronized List<Object> handle(byte op, DataInputStream in) throws IOException {
        List<Object> reply = new ArrayList<>();
        switch (op) {
        case LOGIN:
            String database = in.readUTF();
            in.readUTF();
            in.readUTF();
            System.out.println("session on database " + database);
            break;
        case LOB_CREATE:
            lobs.put(nextLocator, new byte[0]);
            reply.add(nextLocator++);
            break;
        case LOB_SIZE:
            reply.add((long) lob(in.readLong()).length);
            break;
        case LOB_GET: {
            byte[] data = lob(in.readLong());
            int from = (int) Math.min(in.readLong(), data.length);
            int to = (int) Math.min((long) from + in.readInt(), data.length);
            reply.add(Arrays.copyOfRange(data, from, to));
            break;
        }
        case LOB_PUT: {
            long loc = in.readLong();
            int offset = (int) in.readLong(), oldLimit = (int) in.readLong();
            byte[] put = new byte[in.readInt()];
            in.readFully(put);
            byte[] data = lob(loc);
            int tail = Math.max(oldLimit, offset);
            byte[] value = Arrays.copyOf(data, offset + put.length + Math.max(0, data.length - tail));
            System.arraycopy(put, 0, value, offset, put.length);
            if (tail < data.length)
                System.arraycopy(data, tail, value, offset + put.length, data.length - tail);
            lobs.put(loc, value);
            break;
        }
        case LOB_TRUNCATE: {
            long loc = in.readLong();
            in.readLong();
            long len = in.readLong();
            byte[] data = lob(loc);
            if (len < 0 || len > data.length)
                throw new IllegalArgumentException("truncate to " + len + " past the end of LOB "
                        + loc + " (" + data.length + " bytes)");
            lobs.put(loc, Arrays.copyOf(data, (int) len));
            break;
        }
        case LOB_FREE: {
            long loc = in.readLong();
            lob(loc);
            lobs.remove(loc);
            break;
        }
        case XA:
            byte funcId = in.readByte();
            in.readInt();
            long flags = in.readLong();
            long count = in.readLong();
            Branch xid = in.readBoolean()
                    ? new Branch(in.readInt(), bytes(in), bytes(in)) : null;
            // Recovery here ignores the flags, so each call lists prepared branches from the first
            // one again, up to count, and never continues a scan. Under X/Open XA, a recover call
            // made without the start-scan flag instead continues from where the previous call of
            // the same scan stopped.
            if (funcId == RECOVER) {
                List<Branch> prepared = new ArrayList<>();
                for (Branch b : branches.values())
                    if (b.state == PREPARED && prepared.size() < count)
                        prepared.add(b);
                reply.add(prepared.size());
                for (Branch b : prepared) {
                    reply.add(b.formatId);
                    reply.add(b.globalId);
                    reply.add(b.branchQualifier);
                }
            } else {
                reply.add(xa(funcId, flags, xid));
            }
            break;
        default:
            throw new IllegalArgumentException("unknown operation " + op);
        }
        return reply;
    }

    /** One branch call; gives the XA return code. */
    private int xa(byte funcId, long flags, Branch xid) {
        if (xid == null)
            return XAER_INVAL;
        Branch b = branches.get(xid.key());
        if (funcId == START && (flags & (TMJOIN | TMRESUME)) == 0) {
            if (b != null)
                return XAER_DUPID;
            branches.put(xid.key(), xid);
            return XA_OK;
        }
        if (b == null)
            return XAER_NOTA;
        switch (funcId) {
        case START:
            return move(b, IDLE, ACTIVE);
        case END:
            return move(b, ACTIVE, IDLE);
        case PREPARE:
            return move(b, IDLE, PREPARED);
        case COMMIT:
            if (b.state != ((flags & TMONEPHASE) != 0 ? IDLE : PREPARED))
                return XAER_PROTO;
            branches.remove(xid.key());
            return XA_OK;
        case ROLLBACK:
            if (b.state == ACTIVE)
                return XAER_PROTO;
            branches.remove(xid.key());
            return XA_OK;
        case FORGET:
            branches.remove(xid.key());
            return XA_OK;
        default:
            return XAER_INVAL;
        }
    }

    private static int move(Branch b, int from, int to) {
        if (b.state != from)
            return XAER_PROTO;
        b.state = to;
        return XA_OK;
    }

    private byte[] lob(long loc) {
        byte[] data = lobs.get(loc);
        if (data == null)
            throw new IllegalArgumentException("no LOB with locator " + loc);
        return data;
    }


    private static byte[] bytes(DataInputStream in) throws IOException {
        byte[] b = new byte[in.readInt()];
        in.readFully(b);
        return b;
    }
}
