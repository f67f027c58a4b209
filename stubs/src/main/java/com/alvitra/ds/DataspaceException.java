// Stand-in for the Alvitra platform's DataspaceException: an unchecked data access error.
package com.alvitra.ds;

public class DataspaceException extends RuntimeException {

    public DataspaceException(Throwable cause) {
        super(cause);
    }
}
