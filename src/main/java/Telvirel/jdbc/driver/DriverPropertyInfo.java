/*
 * Adds a constructor that leaves value null and fills the choices array.
 */
package Telvirel.jdbc.driver;

class DriverPropertyInfo extends java.sql.DriverPropertyInfo {
    DriverPropertyInfo(String name, String value) {
        super(name, value);
    }

    DriverPropertyInfo(String name, String[] choices) {
        super(name, null);
        this.choices = choices;
    }
}
