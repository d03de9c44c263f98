/*
 * XAException whose second constructor sets a message and the public errorCode together.
 */
package Telvirel.jdbc.driver;

import javax.transaction.xa.XAException;

class ABXAException extends XAException {
    static final long serialVersionUID = 1L;

    ABXAException(int errcode) {
        super(errcode);
    }

    ABXAException(String msg, int errcode) {
        super(msg);
        errorCode = errcode;
    }
}
