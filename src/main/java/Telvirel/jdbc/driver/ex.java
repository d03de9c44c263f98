package Telvirel.jdbc.driver;

import java.sql.SQLException;

/**
 * Raises the driver's SQLExceptions. The code is the exception's vendor code.
 */
final class ex {
    private ex() {
    }

    /**
     * Always throws; the return type only lets a caller write {@code return ex.exception(..)}.
     */
    static <T> T exception(short code) throws SQLException {
        throw new SQLException(message(code), null, code);
    }

    static void test(boolean cond, short code) throws SQLException {
        if (cond)
            exception(code);
    }

    static void test(boolean cond, short code, String msg) throws SQLException {
        if (cond)
            throw new SQLException(msg, null, code);
    }

    private static String message(short code) {
        switch (code) {
        case 21:
            return "The LOB has no locator";
        case 30:
            return "Not supported";
        case 32:
            return "The LOB is not opened or the position is out of range";
        case 47:
            return "The length of the LOB is not known yet";
        case 85:
            return "Position below 1";
        case 103:
            return "The LOB is busy";
        default:
            return "Error " + code;
        }
    }
}
