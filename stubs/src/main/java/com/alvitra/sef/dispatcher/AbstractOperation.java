// Stand-in for the Alvitra platform's AbstractOperation: raises a message to its session.
package com.alvitra.sef.dispatcher;

import com.alvitra.sdo.operation.SLMessage;

public abstract class AbstractOperation {

    public static void raiseSLMessage(SLMessage message) {
        message.getSession().raise(message);
    }
}
