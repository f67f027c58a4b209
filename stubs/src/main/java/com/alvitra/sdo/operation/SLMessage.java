// Stand-in for the Alvitra platform's SLMessage: a text raised to a session (null text: a background operation ended).
package com.alvitra.sdo.operation;

import com.alvitra.slex.MFSession;

public class SLMessage {
    private final MFSession session;
    private final String text;
    private final boolean error;

    public SLMessage(MFSession session, String text, boolean error) {
        this.session = session;
        this.text = text;
        this.error = error;
    }

    public MFSession getSession() {
        return session;
    }

    public String getText() {
        return text;
    }

    public boolean isError() {
        return error;
    }
}
