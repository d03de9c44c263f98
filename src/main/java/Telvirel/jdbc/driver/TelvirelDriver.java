package Telvirel.jdbc.driver;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Enumeration;
import java.util.Properties;

public class TelvirelDriver implements java.sql.Driver {
    static PrintWriter logger;

    static {
        try {
            DriverManager.registerDriver(new TelvirelDriver());
            // A registration failure is swallowed, which leaves the driver unregistered and the
            // logger null.
            logger = DriverManager.getLogWriter();
        } catch (SQLException se) {
        }
    }

    public TelvirelDriver() throws SQLException {
    }

    public boolean acceptsURL(String url) throws SQLException {
        if (url.length() < 13) {
            return false;
        }

        return url.substring(5, 13).equals("Telvirel");
    }

    public synchronized Connection connect(String url, Properties props) throws SQLException {
        // Kept for error messages, because url is cut down as parsing proceeds.
        String orig = url;

        // A caller's Properties object is written into directly; only a null one is replaced.
        if (props == null) {
            props = new Properties();
        }

        if (url.startsWith("jdbc:")) {
            if (url.length() < 6) {
                return null;
            }

            url = url.substring(5);
        }

        /* protocol section */
        if (!url.startsWith("Telvirel://")) {
            // Returning null instead of throwing lets DriverManager try other drivers on a foreign
            // URL.
            return null;
        }

        if (url.length() < 12) {
            return null;
        }

        url = url.substring(11);

        // A ':' before the first '/' means a port was given.
        int i = url.indexOf(':');
        // A colon after the first slash belongs to the database or options part. With no slash at
        // all, any colon is discarded too, and the missing slash then raises the error below.
        if (i > url.indexOf('/')) {
            i = -1;
        }

        if (i == -1) {
            props.put("portNumber", "20300");

            i = url.indexOf('/');

            if (i == -1) {
                throw new SQLException(SQLStates.mFixmsg[29] + orig, "01S00");
            }

            if (url.length() < (i + 1)) {
                throw new SQLException(SQLStates.mFixmsg[29] + orig, "01S00");
            }

            props.put("serverName", url.substring(0, i));
        } else {
            props.put("serverName", url.substring(0, i));

            if (url.length() < ++i) {
                throw new SQLException(SQLStates.mFixmsg[29] + orig, "01S00");
            }

            url = url.substring(i);

            i = url.indexOf('/');

            if ((i == -1) || (url.length() < (i + 1))) {
                throw new SQLException(SQLStates.mFixmsg[29] + orig, "01S00");
            }

            props.put("portNumber", url.substring(0, i));
        }

        // Steps past the slash. For "host:1234/mydb?user=a", serverName becomes "host" and
        // portNumber "1234". i moves to 5 in "1234/mydb?user=a", which leaves "mydb?user=a", so
        // databaseName is "mydb" and "user=a" goes to the tokenizer.
        i++;

        url = url.substring(i);
        i = url.indexOf('?');

        if (i == -1) {
            props.put("databaseName", url);
        } else {
            props.put("databaseName", url.substring(0, i++));
            url = url.substring(i);
            aTokenizer.setProperties(url, props);
        }

        // a SLAVE_URL property selects the failover connection
        if (props.getProperty("SLAVE_URL") == null) {
            return new ABConnection(props);
        } else {
            return new ABRConnection(props);
        }
    }

    public int getMajorVersion() {
        return 5;
    }

    public int getMinorVersion() {
        return 4;
    }

    public java.sql.DriverPropertyInfo[] getPropertyInfo(String url, Properties info)
            throws SQLException {
        info.setProperty("user", info.getProperty("user", "SYS    "));
        info.setProperty("password", info.getProperty("password", "MANAGER"));

        // An encoding already given as a String is kept; otherwise the entry becomes the array of
        // offered choices.
        if (info.get("encoding") instanceof String) {
            info.setProperty("encoding", info.getProperty("encoding"));
        } else {
            String[] encoding = {"KSC5601", "US7ASCII", "KOI8-R", "CP1251", "GB2312", //
                    "BIG5", "UTF-8"};
            info.put("encoding", encoding);
        }

        info.setProperty("AUTO_COMMIT", info.getProperty("AUTO_COMMIT", "1"));
        info.setProperty("CONNTYPE", info.getProperty("CONNTYPE", "1"));
        info.setProperty("FETCH_ENOUGH", info.getProperty("FETCH_ENOUGH", "1024"));

        DriverPropertyInfo[] ret = new DriverPropertyInfo[info.size()];

        int i = 0;

        for (Enumeration e = info.propertyNames(); e.hasMoreElements();) {
            String key = (String) e.nextElement();
            Object val = info.get(key);

            // String values become single-value entries, and the encoding array becomes a list of
            // choices.
            if (val instanceof String)
                ret[i] = new DriverPropertyInfo(key, (String) val);
            else
                ret[i] = new DriverPropertyInfo(key, (String[]) val);

            i++;
        }

        return ret;
    }

    public boolean jdbcCompliant() {
        return false;
    }

    public java.util.logging.Logger getParentLogger() throws SQLFeatureNotSupportedException {
        // Always throws, so no parent logger is offered.
        throw new SQLFeatureNotSupportedException();
    }
}
