package Telvirel.jdbc.driver;

/**
 * XA function ids of the channel, and the X/Open flags that XAResource does not declare.
 */
interface ABXAConsts {
    byte MMD_FID_XA_OPEN = 1;
    byte MMD_FID_XA_RECOVER = 2;
    byte MMD_FID_XA_START = 3;
    byte MMD_FID_XA_END = 4;
    byte MMD_FID_XA_PREPARE = 5;
    byte MMD_FID_XA_COMMIT = 6;
    byte MMD_FID_XA_ROLLBACK = 7;
    byte MMD_FID_XA_FORGET = 8;
    byte MMD_FID_XA_CLOSE = 9;

    int TMASYNC = 0x80000000;
    int TMNOWAIT = 0x10000000;
    int TMREGISTER = 0x00000001;
    int TMNOMIGRATE = 0x00000002;
    int TMUSEASYNC = 0x00000004;
    int TMMIGRATE = 0x00100000;
    int TMMULTIPLE = 0x00400000;

    int XAER_INVAL = -5;
}
