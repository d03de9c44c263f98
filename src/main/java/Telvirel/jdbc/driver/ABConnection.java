/*
 * Holds one server session on a cmp channel, which the constructor opens and logs in on. Every
 * object the connection creates uses that same channel: createBlob binds a new server LOB to it,
 * and the XA methods pass requests and recovered Xids through it for ABXAResource. Of the
 * Connection methods, only createBlob, close and isClosed work. Every other one throws with vendor
 * code 30.
 */
package Telvirel.jdbc.driver;

import java.sql.Array;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.DatabaseMetaData;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Struct;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executor;

import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

/**
 * A session on the server over one cmp channel. Only what the driver's LOB and XA jobs need is
 * supported; every other method throws code 30.
 */
public class ABConnection implements java.sql.Connection {
    /**
     * Package-private so that Blob.init and the tests can reach the channel; its calls are
     * serialised because each cmp request method is synchronized.
     */
    final cmp chn;
    private boolean xaStarted;

    /**
     * Reads serverName, portNumber, databaseName, user and password from props; user and password
     * default to empty strings.
     */
    public ABConnection(Properties props) throws SQLException {
        // open is overridable and is called here, so ABRConnection can swap in its standby channel
        // before login runs.
        chn = open(props);
        try {
            chn.login(props.getProperty("databaseName"), props.getProperty("user", ""),
                    props.getProperty("password", ""));
        } catch (SQLException e) {
            // A failed login would otherwise leave the socket open with no object left to close
            // it; the login error is rethrown unchanged.
            chn.close();
            throw e;
        }
    }

    /**
     * Opens the channel to serverName:portNumber; ABRConnection falls back to its standby here.
     */
    cmp open(Properties props) throws SQLException {
        // Integer.parseInt throws NumberFormatException, not SQLException, when portNumber is
        // missing or not a number, so ABRConnection's fallback does not catch that case.
        return new cmp(props.getProperty("serverName"),
                Integer.parseInt(props.getProperty("portNumber")));
    }

    public XAResource getXAResource() throws SQLException {
        // Each call returns a new resource object, so two resources from one connection are
        // distinct objects even though they share one channel.
        return new ABXAResource(this);
    }

    int xa_trans(Xid xid, byte funcId, int rmid, long flags, long count) throws SQLException {
        // The server's return code comes back unchanged; turning it into an XA result or an
        // XAException is left to the caller.
        return chn.xa(xid, funcId, rmid, flags, count);
    }

    /**
     * The same request as xa_trans, for recover: the code is the number of Xids that follow.
     */
    int xa_exec_conn(Xid xid, byte funcId, int rmid, long flags, long count)
            throws SQLException {
        // For recover, the returned count tells how many readXid calls must follow before any
        // other request is sent on this channel, since those Xids sit in the stream right after
        // this reply.
        return xa_trans(xid, funcId, rmid, flags, count);
    }

    Xid readXid() throws SQLException {
        // Reads only from the input stream and sends nothing, so it is valid only while the Xids
        // of a recover reply are still unread.
        return chn.readXid();
    }

    void setXaStarted(boolean started) {
        xaStarted = started;
    }

    public java.sql.Blob createBlob() throws SQLException {
        // The Blob is bound to a locator the server has just created and to this connection's
        // channel, so all its reads and writes travel on this session's socket.
        Blob lob = new Blob();
        lob.init(chn.lobCreate(), chn);
        lob.open();
        return lob;
    }

    public void close() throws SQLException {
        // Only the socket is closed and no message is sent to the server; Blobs and XA resources
        // made from this connection fail on their next request.
        chn.close();
    }

    public boolean isClosed() throws SQLException {
        // Reflects only whether close was called locally; a socket whose server has gone away
        // still reports open until a request fails.
        return chn.isClosed();
    }

    public Statement createStatement() throws SQLException {
        // ex.exception always throws, so the generic return type only satisfies the compiler;
        // vendor code 30 gives the message "Not supported".
        return ex.exception((short) 30);
    }

    public PreparedStatement prepareStatement(String sql) throws SQLException {
        return ex.exception((short) 30);
    }

    public CallableStatement prepareCall(String sql) throws SQLException {
        return ex.exception((short) 30);
    }

    public String nativeSQL(String sql) throws SQLException {
        return ex.exception((short) 30);
    }

    public void setAutoCommit(boolean autoCommit) throws SQLException {
        // Void stubs call ex.exception without return, and it throws all the same.
        ex.exception((short) 30);
    }

    public boolean getAutoCommit() throws SQLException {
        return ex.exception((short) 30);
    }

    public void commit() throws SQLException {
        ex.exception((short) 30);
    }

    public void rollback() throws SQLException {
        ex.exception((short) 30);
    }

    public DatabaseMetaData getMetaData() throws SQLException {
        return ex.exception((short) 30);
    }

    public void setReadOnly(boolean readOnly) throws SQLException {
        ex.exception((short) 30);
    }

    public boolean isReadOnly() throws SQLException {
        return ex.exception((short) 30);
    }

    public void setCatalog(String catalog) throws SQLException {
        ex.exception((short) 30);
    }

    public String getCatalog() throws SQLException {
        return ex.exception((short) 30);
    }

    public void setTransactionIsolation(int level) throws SQLException {
        ex.exception((short) 30);
    }

    public int getTransactionIsolation() throws SQLException {
        return ex.exception((short) 30);
    }

    public SQLWarning getWarnings() throws SQLException {
        return ex.exception((short) 30);
    }

    public void clearWarnings() throws SQLException {
        ex.exception((short) 30);
    }

    public Statement createStatement(int resultSetType, int resultSetConcurrency)
            throws SQLException {
        return ex.exception((short) 30);
    }

    public PreparedStatement prepareStatement(String sql, int resultSetType,
            int resultSetConcurrency) throws SQLException {
        return ex.exception((short) 30);
    }

    public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency)
            throws SQLException {
        return ex.exception((short) 30);
    }

    public Map<String, Class<?>> getTypeMap() throws SQLException {
        return ex.exception((short) 30);
    }

    public void setTypeMap(Map<String, Class<?>> map) throws SQLException {
        ex.exception((short) 30);
    }

    public void setHoldability(int holdability) throws SQLException {
        ex.exception((short) 30);
    }

    public int getHoldability() throws SQLException {
        return ex.exception((short) 30);
    }

    public Savepoint setSavepoint() throws SQLException {
        return ex.exception((short) 30);
    }

    public Savepoint setSavepoint(String name) throws SQLException {
        return ex.exception((short) 30);
    }

    public void rollback(Savepoint savepoint) throws SQLException {
        ex.exception((short) 30);
    }

    public void releaseSavepoint(Savepoint savepoint) throws SQLException {
        ex.exception((short) 30);
    }

    public Statement createStatement(int resultSetType, int resultSetConcurrency,
            int resultSetHoldability) throws SQLException {
        return ex.exception((short) 30);
    }

    public PreparedStatement prepareStatement(String sql, int resultSetType,
            int resultSetConcurrency, int resultSetHoldability) throws SQLException {
        return ex.exception((short) 30);
    }

    public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency,
            int resultSetHoldability) throws SQLException {
        return ex.exception((short) 30);
    }

    public PreparedStatement prepareStatement(String sql, int autoGeneratedKeys)
            throws SQLException {
        return ex.exception((short) 30);
    }

    public PreparedStatement prepareStatement(String sql, int[] columnIndexes)
            throws SQLException {
        return ex.exception((short) 30);
    }

    public PreparedStatement prepareStatement(String sql, String[] columnNames)
            throws SQLException {
        return ex.exception((short) 30);
    }

    public Clob createClob() throws SQLException {
        return ex.exception((short) 30);
    }

    public NClob createNClob() throws SQLException {
        return ex.exception((short) 30);
    }

    public SQLXML createSQLXML() throws SQLException {
        return ex.exception((short) 30);
    }

    public boolean isValid(int timeout) throws SQLException {
        return ex.exception((short) 30);
    }

    public void setClientInfo(String name, String value) throws SQLClientInfoException {
        // The signature allows only SQLClientInfoException, so ex.exception cannot be used here;
        // vendor code 30 matches the other stubs.
        throw new SQLClientInfoException("Not supported", null, 30, null);
    }

    public void setClientInfo(Properties properties) throws SQLClientInfoException {
        throw new SQLClientInfoException("Not supported", null, 30, null);
    }

    public String getClientInfo(String name) throws SQLException {
        return ex.exception((short) 30);
    }

    public Properties getClientInfo() throws SQLException {
        return ex.exception((short) 30);
    }

    public Array createArrayOf(String typeName, Object[] elements) throws SQLException {
        return ex.exception((short) 30);
    }

    public Struct createStruct(String typeName, Object[] attributes) throws SQLException {
        return ex.exception((short) 30);
    }

    public void setSchema(String schema) throws SQLException {
        ex.exception((short) 30);
    }

    public String getSchema() throws SQLException {
        return ex.exception((short) 30);
    }

    public void abort(Executor executor) throws SQLException {
        ex.exception((short) 30);
    }

    public void setNetworkTimeout(Executor executor, int milliseconds) throws SQLException {
        ex.exception((short) 30);
    }

    public int getNetworkTimeout() throws SQLException {
        return ex.exception((short) 30);
    }

    public <T> T unwrap(Class<T> iface) throws SQLException {
        // Even the wrapper checks throw rather than answer, so isWrapperFor never returns false.
        return ex.exception((short) 30);
    }

    public boolean isWrapperFor(Class<?> iface) throws SQLException {
        return ex.exception((short) 30);
    }
}
