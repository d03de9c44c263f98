/*
 * Runs the driver end to end from the command line, with args[0] as the JDBC URL and a fixed
 * login. It writes a short Blob and prints its length and bytes. It then drives one XA branch
 * through start, end, prepare, a recover scan and a two-phase commit, printing the prepare vote,
 * each recovered global id and the number of branches still listed afterwards.
 */
import java.sql.Blob;
import java.sql.Connection;
import java.sql.DriverManager;

import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

import Telvirel.jdbc.driver.ABConnection;

/**
 * Connects through DriverManager, writes a Blob and reads it back, then runs one XA branch
 * through prepare, recover and commit. Run against the stand-in server:
 * java -cp target/classes example/Example.java jdbc:Telvirel://localhost:20300/mydb
 */
public class Example {
    public static void main(String[] args) throws Exception {
        try (Connection con = DriverManager.getConnection(args[0], "SYS", "MANAGER")) {
            Blob blob = con.createBlob();
            blob.setBytes(1, "Hello, LOB".getBytes());
            System.out.println("blob length " + blob.length() + ": "
                    + new String(blob.getBytes(1, (int) blob.length())));

            // Connection itself has no getXAResource, so the driver's own class must be used
            // through a cast.
            XAResource xa = ((ABConnection) con).getXAResource();
            // The time suffix gives each run a distinct global id.
            byte[] global = ("example-" + System.currentTimeMillis()).getBytes();
            Xid xid = new Xid() {
                public int getFormatId() {
                    return 1;
                }

                public byte[] getGlobalTransactionId() {
                    return global;
                }

                public byte[] getBranchQualifier() {
                    return "branch-1".getBytes();
                }
            };
            xa.start(xid, XAResource.TMNOFLAGS);
            xa.end(xid, XAResource.TMSUCCESS);
            System.out.println("prepare: " + xa.prepare(xid));
            for (Xid r : xa.recover(XAResource.TMSTARTRSCAN))
                System.out.println("recovered: " + new String(r.getGlobalTransactionId()));
            // onePhase is false because the branch was already prepared above.
            xa.commit(xid, false);
            System.out.println("committed; prepared branches left: "
                    + xa.recover(XAResource.TMSTARTRSCAN).length);
        }
    }
}
