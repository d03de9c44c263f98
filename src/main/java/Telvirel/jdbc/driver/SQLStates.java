package Telvirel.jdbc.driver;

/**
 * Fixed messages of the driver, read by slot. Only the slots that the driver reads hold a message.
 */
interface SQLStates {
    String[] mFixmsg = {
        null, null, null, null, null, null, null, null, null, null,
        null, null, null, null, null, null, null, null, null, null,
        null, null, null, null, null, null, null, null, null,
        "Invalid URL: ",                                 // 29, the URL is appended
        null,
        "A stream is already open on this LOB",          // 31
        "Position is past the end of the LOB",           // 32
        "End of the LOB reached"                         // 33
    };
}
