/*
 * Starts one server per test class with standin.Server on port 0, so the system picks a free port,
 * and closes it after the class. connect opens a DriverManager session to that port's mydb with a
 * fixed login. deadPort returns a port that was bound and then released, so nothing listens on it.
 */
package Telvirel.jdbc.driver;

import java.io.IOException;
import java.net.ServerSocket;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import org.junit.AfterClass;
import org.junit.BeforeClass;

/**
 * Starts the stand-in server of stubs/ in-process for the tests of a class.
 */
abstract class StandInServerTest {
    static ServerSocket server;

    @BeforeClass
    public static void startServer() throws IOException {
        server = standin.Server.start(0);
    }

    @AfterClass
    public static void stopServer() throws IOException {
        server.close();
    }

    static String url() {
        return "jdbc:Telvirel://localhost:" + server.getLocalPort() + "/mydb";
    }

    static Connection connect() throws SQLException {
        return DriverManager.getConnection(url(), "SYS", "MANAGER");
    }

    static int deadPort() throws IOException {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }
}
