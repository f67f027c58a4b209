// Stand-in for the Alvitra platform's AbstractClientConnection: factory, state, exception listener, URL parts, logging.
package com.alvitra.service.osf.clients;

import com.alvitra.Trace;
import com.alvitra.sdo.enums.ConnectionState;
import com.alvitra.sdo.excp.ClientException;

public abstract class AbstractClientConnection {

    public interface ExceptionEventListener {
        void onEvent(ClientException exception);
    }

    protected ClientFactory factory;
    private volatile ConnectionState state = ConnectionState.CLOSED;
    private ExceptionEventListener exceptionEventListener;

    public ConnectionState getState() {
        return state;
    }

    protected void setState(ConnectionState state) {
        this.state = state;
    }

    public ExceptionEventListener getExceptionEventListener() {
        return exceptionEventListener;
    }

    public void setExceptionEventListener(ExceptionEventListener listener) {
        this.exceptionEventListener = listener;
    }

    protected abstract void checkState() throws ClientException;

    private static String hostAndPort(String url) {
        String rest = url.startsWith("mongodb://") ? url.substring("mongodb://".length()) : url;
        int slash = rest.indexOf('/');
        return slash >= 0 ? rest.substring(0, slash) : rest;
    }

    protected String getUrlHost(String url) {
        String hostAndPort = hostAndPort(url);
        int colon = hostAndPort.lastIndexOf(':');
        return colon >= 0 ? hostAndPort.substring(0, colon) : hostAndPort;
    }

    protected int getUrlPort(String url) {
        String hostAndPort = hostAndPort(url);
        int colon = hostAndPort.lastIndexOf(':');
        return colon >= 0 ? Integer.parseInt(hostAndPort.substring(colon + 1)) : 27017;
    }

    protected void logInfo(String message) {
        Trace.logInfo(this, message);
    }

    protected void logError(String message) {
        Trace.logError(this, message);
    }
}
