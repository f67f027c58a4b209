// Stand-in for the Alvitra platform's ConnectionState: the states of a client connection.
package com.alvitra.sdo.enums;

public enum ConnectionState {
    CLOSED, CONNECTING, CONNECTED, RECONNECTING, CLOSING
}
