package Telvirel.jdbc.driver;

import java.util.Properties;

final class aTokenizer {
    private aTokenizer() {
    }

    /**
     * Puts the URL options, key=value pairs separated by '&', into props.
     */
    static void setProperties(String options, Properties props) {
        for (String pair : options.split("&")) {
            int i = pair.indexOf('=');

            if (i > 0)
                props.put(pair.substring(0, i), pair.substring(i + 1));
        }
    }
}
