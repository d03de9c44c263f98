package Telvirel.jdbc.driver;

import java.sql.SQLException;

/**
 * A value written to the server when its statement executes (deferred execute).
 */
interface LobUpdater {
    void doExecute() throws SQLException;
}
