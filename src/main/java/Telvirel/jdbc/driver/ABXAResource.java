/*
 * Maps the XAResource contract onto an ABConnection. start, end, prepare, commit, rollback and
 * forget each send the Xid, a function id, the fixed resource-manager id and flags through the
 * private xa_trans wrapper, which turns negative return codes and SQLExceptions into XAExceptions.
 * recover calls the connection directly, then reads one Xid per reported entry. start and end set
 * the connection's XA-started flag only after the call returns without throwing. The transaction
 * timeout is stored but never sent.
 */
package Telvirel.jdbc.driver;

import java.sql.SQLException;

import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

public class ABXAResource 
        implements XAResource, ABXAConsts {
    static final long serialVersionUID = 11242352364797L;

    /**
     * The connection every XA call goes over; only the package-private constructor sets it.
     */
    private ABConnection con;
    /**
     * Sent as the resource-manager id on every call and also returned by hashCode, so all
     * instances hash alike.
     */
    private static final int rmid = 0x451;

    /**
     * Written by setTransactionTimeout and read back by getTransactionTimeout; no XA call uses it.
     */
    private int timeout_ignored;

    ABXAResource(ABConnection aConnection) throws SQLException {
        con = aConnection;
    }

    public void commit(Xid xid, boolean onePhase) throws XAException {
        int flags = TMNOFLAGS;

        if (onePhase)
            flags |= TMONEPHASE;

        // Unlike the other operations, any result other than XA_OK is thrown here, so a positive
        // code that the wrapper lets through still fails the commit.
        int ret = xa_trans(xid, MMD_FID_XA_COMMIT, rmid, flags);
        if (ret != XA_OK)
            throw new ABXAException(ret);
    }

    public void end(Xid xid, int flags) throws XAException {
        if (xid == null)
            throw new ABXAException(XAER_INVAL);
        // The return code is discarded; only a negative code, which the wrapper throws, keeps the
        // flag from being cleared.
        xa_trans(xid, MMD_FID_XA_END, rmid, flags);
        con.setXaStarted(false);
    }

    public void forget(Xid xid) throws XAException {
        if (xid == null)
            throw new ABXAException(XAER_INVAL);
        xa_trans(xid, MMD_FID_XA_FORGET, rmid, TMNOFLAGS);
    }

    public int getTransactionTimeout() throws XAException {
        return timeout_ignored;
    }

    public int hashCode() {
        return rmid;
    }

    public boolean isSameRM(XAResource res) throws XAException {
        // Reference identity, so two resource objects over the same server still count as
        // different managers.
        return res == this;
    }

    public int prepare(Xid xid) throws XAException {
        if (xid == null)
            throw new ABXAException(XAER_INVAL);
        // The non-negative server code is handed back to the transaction manager as the vote.
        return xa_trans(xid, MMD_FID_XA_PREPARE, rmid, TMNOFLAGS);
    }

    public Xid[] recover(int flag) throws XAException {
        Xid[] rv = new Xid[0];

        try {
            // The result is the count of pending Xids, and the connection then yields them one at
            // a time through readXid, so exactly that many reads must follow.
            int ret =
                con.xa_exec_conn(null, MMD_FID_XA_RECOVER, rmid, flag, 1024L);
            if (ret < XA_OK)
                throw new ABXAException(ret);
            // A count of zero returns the empty array, never null.
            if (ret > 0) {
                rv = new Xid[ret];
                for (int i = 0; i < ret; i++)
                    rv[i] = con.readXid();
            }
        } catch (SQLException se) {
            // Connection errors surface as XAER_PROTO with the SQLException text.
            throw new ABXAException(se.toString(), XAException.XAER_PROTO);
        }
        return rv;
    }

    public void rollback(Xid xid) throws XAException {
        if (xid == null)
            throw new ABXAException(XAER_INVAL);
        xa_trans(xid, MMD_FID_XA_ROLLBACK, rmid, TMNOFLAGS);
    }

    public boolean setTransactionTimeout(int timeout) throws XAException {
        timeout_ignored = timeout;
        // false tells the caller that the timeout was not applied.
        return false;
    }

    public void start(Xid xid, int flags) throws XAException {
        if (xid == null)
            throw new ABXAException(XAER_INVAL);
        xa_trans(xid, MMD_FID_XA_START, rmid, flags);
        // A thrown XAException from the call above leaves the flag unchanged.
        con.setXaStarted(true);
    }

    /**
     * Shared wrapper. A negative rc becomes an XAException with that code, and an SQLException
     * becomes XAER_PROTO with its message.
     */
    private final int xa_trans(Xid id, byte funcId, int rmid, long flags)
                               throws XAException {
        try {
            int rc = con.xa_trans(id, funcId, rmid, flags, 0L);

            if (rc < 0)
                throw new ABXAException(rc);

            return rc;
        } catch (SQLException e) {
            throw new ABXAException(e.getMessage(), XAException.XAER_PROTO);
        }
    }

    final int rmid() {
        return rmid;
    }

    static final String flagsToString(long flag) {
        // Only single flag values match; a combination of two flags falls through to UNKNOWN. Each
        // match carries a leading space.
        switch ((int) flag) {
        case TMNOFLAGS:
            return " TMNOFLAGS";
        case TMONEPHASE:
            return " TMONEPHASE";
        case TMRESUME:
            return " TMRESUME";
        case TMSUCCESS:
            return " TMSUCCESS";
        case TMSUSPEND:
            return " TMSUSPEND";
        case TMASYNC:
            return " TMASYNC";
        case TMFAIL:
            return " TMFAIL";
        case TMNOWAIT:
            return " TMNOWAIT";
        case TMJOIN:
            return " TMJOIN";
        case TMREGISTER:
            return " TMREGISTER";
        case TMNOMIGRATE:
            return " TMNOMIGRATE";
        case TMUSEASYNC:
            return " TMUSEASYNC";
        case TMMIGRATE:
            return " TMMIGRATE";
        case TMMULTIPLE:
            return " TMMULTIPLE";
        case TMSTARTRSCAN:
            return " TMSTARTRSCAN";
        case TMENDRSCAN:
            return " TMENDRSCAN";
        default:
            return "UNKNOWN";
        }
    }

    static final String getFunToString(int funcId) {
        // Unknown ids yield an empty string rather than a marker.
        switch (funcId) {
        case MMD_FID_XA_OPEN:
            return " MMD_FID_XA_OPEN";
        case MMD_FID_XA_RECOVER:
            return " MMD_FID_XA_RECOVER";
        case MMD_FID_XA_START:
            return " MMD_FID_XA_START";
        case MMD_FID_XA_END:
            return " MMD_FID_XA_END";
        case MMD_FID_XA_PREPARE:
            return " MMD_FID_XA_PREPARE";
        case MMD_FID_XA_COMMIT:
            return " MMD_FID_XA_COMMIT";
        case MMD_FID_XA_ROLLBACK:
            return " MMD_FID_XA_ROLLBACK";
        case MMD_FID_XA_FORGET:
            return " MMD_FID_XA_FORGET";
        case MMD_FID_XA_CLOSE:
            return " MMD_FID_XA_CLOSE";
        default:
            return "";
        }
    }
}
