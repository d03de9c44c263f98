package Telvirel.jdbc.driver;

import java.sql.SQLException;
import java.util.Properties;

/**
 * A connection with a standby: when serverName:portNumber can't be reached, it connects to the
 * server named by SLAVE_URL (host:port) with the same database and login.
 */
public class ABRConnection extends ABConnection {
    public ABRConnection(Properties props) throws SQLException {
        super(props);
    }

    cmp open(Properties props) throws SQLException {
        try {
            return super.open(props);
        } catch (SQLException primary) {
            String slave = props.getProperty("SLAVE_URL");
            int i = slave.lastIndexOf(':');
            try {
                return new cmp(slave.substring(0, i), Integer.parseInt(slave.substring(i + 1)));
            } catch (SQLException standby) {
                standby.setNextException(primary);
                throw standby;
            }
        }
    }
}
