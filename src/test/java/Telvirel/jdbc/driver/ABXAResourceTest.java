/*
 * Checks the XA behaviour of two connections against the in-process server. Branches go through
 * start, end and prepare or commit as the test needs. Recover results are compared by format id,
 * global id and branch qualifier, and failures are checked by XAException.errorCode.
 */
package Telvirel.jdbc.driver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.sql.Connection;
import java.sql.SQLException;

import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class ABXAResourceTest extends StandInServerTest {
    Connection con;
    XAResource xa;

    @Before
    public void open() throws SQLException {
        con = connect();
        xa = ((ABConnection) con).getXAResource();
    }

    @After
    public void close() throws SQLException {
        con.close();
    }

    /**
     * Every Xid here has format id 4660 and qualifier "b1", so two calls with the same string give
     * equal content but distinct objects.
     */
    static Xid xid(String global) {
        return new ABXid(4660, global.getBytes(), "b1".getBytes());
    }

    /**
     * Global ids are compared as strings because arrays use identity for equals; once a match is
     * found, the branch qualifier must match too.
     */
    static boolean listed(XAResource res, Xid x) throws XAException {
        for (Xid r : res.recover(XAResource.TMSTARTRSCAN))
            if (r.getFormatId() == x.getFormatId()
                    && new String(r.getGlobalTransactionId()).equals(new String(x.getGlobalTransactionId()))) {
                assertArrayEquals(x.getBranchQualifier(), r.getBranchQualifier());
                return true;
            }
        return false;
    }

    static void assertCode(int code, XAException e) {
        assertEquals(code, e.errorCode);
    }

    @Test
    public void branchesCommitTwoPhaseOnePhaseAndRollBack() throws XAException {
        Xid two = xid("two-phase"), one = xid("one-phase"), undo = xid("rolled-back");
        xa.start(two, XAResource.TMNOFLAGS);
        xa.end(two, XAResource.TMSUCCESS);
        assertEquals(XAResource.XA_OK, xa.prepare(two));
        xa.commit(two, false);

        xa.start(one, XAResource.TMNOFLAGS);
        xa.end(one, XAResource.TMSUCCESS);
        xa.commit(one, true);

        xa.start(undo, XAResource.TMNOFLAGS);
        xa.end(undo, XAResource.TMSUCCESS);
        xa.rollback(undo);
        try {
            // A second rollback must fail with XAER_NOTA, because the server no longer knows the
            // branch after the first rollback.
            xa.rollback(undo);
            fail();
        } catch (XAException e) {
            assertCode(XAException.XAER_NOTA, e);
        }
    }

    @Test
    public void preparedBranchIsRecoveredFromAnotherConnectionUntilCommitOrForget()
            throws Exception {
        try (Connection other = connect()) {
            XAResource second = ((ABConnection) other).getXAResource();
            for (Xid x : new Xid[] {xid("recover-commit"), xid("recover-forget")}) {
                xa.start(x, XAResource.TMNOFLAGS);
                xa.end(x, XAResource.TMSUCCESS);
                xa.prepare(x);
                // Branches prepared on the first connection must be listed by recover on the
                // second, so recover is not limited to one session.
                assertTrue(listed(second, x));
            }
            // A new Xid object with the same bytes is enough to commit, so the server matches
            // branches by content and not by the object that started them.
            second.commit(xid("recover-commit"), false);
            second.forget(xid("recover-forget"));
            assertFalse(listed(second, xid("recover-commit")));
            assertFalse(listed(second, xid("recover-forget")));
        }
    }

    @Test
    public void refusesNullUnknownDuplicateAndUnpreparedBranches() throws XAException {
        try {
            // A null Xid must give XAER_INVAL.
            xa.start(null, XAResource.TMNOFLAGS);
            fail();
        } catch (XAException e) {
            assertCode(XAException.XAER_INVAL, e);
        }
        try {
            xa.commit(xid("unknown"), true);
            fail();
        } catch (XAException e) {
            assertCode(XAException.XAER_NOTA, e);
        }
        Xid x = xid("twice");
        xa.start(x, XAResource.TMNOFLAGS);
        try {
            xa.start(x, XAResource.TMNOFLAGS);
            fail();
        } catch (XAException e) {
            assertCode(XAException.XAER_DUPID, e);
        }
        xa.end(x, XAResource.TMSUCCESS);
        try {
            // Two-phase commit of a branch that was ended but never prepared must fail; only the
            // exception type is checked, not its code.
            xa.commit(x, false);
            fail();
        } catch (XAException expected) {
        }
    }

    @Test
    public void timeoutIsKeptButNotAppliedAndOnlyTheSameResourceIsTheSameRM() throws Exception {
        // The timeout is stored and reported back, but the false result says it is not applied.
        assertFalse(xa.setTransactionTimeout(30));
        assertEquals(30, xa.getTransactionTimeout());
        assertTrue(xa.isSameRM(xa));
        // A second resource from the same connection is a different object, so isSameRM compares
        // by resource and not by connection.
        assertFalse(xa.isSameRM(((ABConnection) con).getXAResource()));
    }
}
