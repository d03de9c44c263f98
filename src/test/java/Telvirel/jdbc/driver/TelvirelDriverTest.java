/*
 * JUnit tests of TelvirelDriver, run against the server set up by the inherited base class and
 * reached through its connect(), url(), deadPort() and server members. They check that the driver
 * parses URLs and properties, that it rejects URLs of another kind and URLs with no database, and
 * that it fails over to a standby URL when the primary port does not answer.
 */
package Telvirel.jdbc.driver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.junit.Test;

public class TelvirelDriverTest extends StandInServerTest {
    @Test
    public void connectsThroughDriverManagerAndCloses() throws SQLException {
        Connection c = connect();
        assertFalse(c.isClosed());
        c.close();
        assertTrue(c.isClosed());
    }

    @Test
    public void urlWithoutPortTakesTheDefaultAndOptionsLandInProperties() {
        Properties props = new Properties();
        try {
            // The connect may throw because nothing answers on the default port. The empty catch
            // lets the assertions below run either way, because they only check what the driver
            // wrote into props.
            new TelvirelDriver().connect("jdbc:Telvirel://localhost/mydb?a=1&b=host:2", props).close();
        } catch (SQLException noServerOnTheDefaultPort) {
        }
        // With no port in the URL, the port becomes 20300. In "b=host:2" the value keeps its
        // colon, so options are split on "&" and then on the first "=".
        assertEquals("20300", props.get("portNumber"));
        assertEquals("localhost", props.get("serverName"));
        assertEquals("mydb", props.get("databaseName"));
        assertEquals("1", props.get("a"));
        assertEquals("host:2", props.get("b"));
    }

    @Test
    public void refusesUrlsOfOtherKindsMalformedUrlsAndDeadPorts() throws Exception {
        TelvirelDriver driver = new TelvirelDriver();
        assertFalse(driver.acceptsURL("jdbc:other://localhost/mydb"));
        // JDBC drivers answer a URL of another kind with null rather than an exception.
        assertNull(driver.connect("jdbc:other://localhost/mydb", null));

        // Neither URL has a "/database" part. Both must fail with SQLState 01S00 and a message
        // ending in the URL.
        for (String bad : new String[] {"jdbc:Telvirel://localhost", "jdbc:Telvirel://localhost:1"}) {
            try {
                DriverManager.getConnection(bad);
                fail(bad);
            } catch (SQLException e) {
                assertEquals("01S00", e.getSQLState());
                assertTrue(e.getMessage().endsWith(bad));
            }
        }
        try {
            DriverManager.getConnection("jdbc:Telvirel://localhost:" + deadPort() + "/mydb");
            fail();
        } catch (SQLException expected) {
        }
    }

    @Test
    public void propertyInfoFillsDefaultsAndOffersEncodingChoices() throws SQLException {
        Properties info = new Properties();
        info.setProperty("user", "ME");
        TelvirelDriver driver = new TelvirelDriver();
        driver.getPropertyInfo(url(), info);
        Map<String, java.sql.DriverPropertyInfo> byName = new HashMap<>();
        // Only the result of this second call on the same info is checked.
        for (java.sql.DriverPropertyInfo p : driver.getPropertyInfo(url(), info))
            byName.put(p.name, p);

        // A value set in info is kept; the absent properties come back with defaults.
        assertEquals("ME", byName.get("user").value);
        assertEquals("MANAGER", byName.get("password").value);
        assertEquals("1", byName.get("AUTO_COMMIT").value);
        assertEquals("1", byName.get("CONNTYPE").value);
        assertEquals("1024", byName.get("FETCH_ENOUGH").value);
        assertArrayEquals(new String[] {"KSC5601", "US7ASCII", "KOI8-R", "CP1251", "GB2312",
            "BIG5", "UTF-8"}, byName.get("encoding").choices);
    }

    @Test
    public void failsOverToTheStandbyAndFailsWhenBothAreDead() throws Exception {
        // The standby is named by the SLAVE_URL option. Its port is appended per call: first a
        // live one, then another dead one.
        String primary = "jdbc:Telvirel://localhost:" + deadPort() + "/mydb?SLAVE_URL=localhost:";
        Connection c = DriverManager.getConnection(primary + server.getLocalPort(), "SYS", "MANAGER");
        assertTrue(c instanceof ABRConnection);
        assertFalse(c.isClosed());
        c.close();
        try {
            DriverManager.getConnection(primary + deadPort(), "SYS", "MANAGER");
            fail();
        } catch (SQLException expected) {
        }
    }
}
