// Stand-in for the Alvitra platform's ClientException: a client connection error with its code.
package com.alvitra.sdo.excp;

public class ClientException extends Exception {
    private final int code;

    public ClientException(int code, String message) {
        this(code, message, null);
    }

    public ClientException(int code, Exception cause) {
        this(code, String.valueOf(cause != null ? cause.getMessage() : null), cause);
    }

    public ClientException(int code, String message, Exception cause) {
        super(message, cause);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
