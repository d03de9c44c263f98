/*
 * Holds the three Xid parts that cmp.readXid builds from a recover reply. The getters return the
 * stored arrays themselves, not copies.
 */
package Telvirel.jdbc.driver;

import javax.transaction.xa.Xid;

/**
 * An Xid read back from the server by recover.
 */
class ABXid implements Xid {
    private final int formatId;
    private final byte[] globalId;
    private final byte[] branchQualifier;

    ABXid(int formatId, byte[] globalId, byte[] branchQualifier) {
        this.formatId = formatId;
        this.globalId = globalId;
        this.branchQualifier = branchQualifier;
    }

    public int getFormatId() {
        return formatId;
    }

    public byte[] getGlobalTransactionId() {
        return globalId;
    }

    public byte[] getBranchQualifier() {
        return branchQualifier;
    }
}
