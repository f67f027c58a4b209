// Stand-in for the Alvitra platform's MFSession: a console session, its data and the listener of raised messages.
package com.alvitra.slex;

import com.alvitra.sdo.operation.SLMessage;

import java.util.function.Consumer;

public class MFSession {
    private final SLSessionData slSessionData = new SLSessionData();
    private volatile Consumer<SLMessage> messageListener = message -> { };

    public SLSessionData getSLSessionData() {
        return slSessionData;
    }

    public void setMessageListener(Consumer<SLMessage> messageListener) {
        this.messageListener = messageListener;
    }

    public void raise(SLMessage message) {
        messageListener.accept(message);
    }
}
