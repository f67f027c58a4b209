// Stand-in for the Alvitra platform's AbstractDSLOperation: an operation's syntax, its callable, result columns,
// and the messages and feedback it raises to the session.
package com.alvitra.slex.lang;

import com.alvitra.lib.utils.SQLType;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLMessage;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sdo.rowset.RowMetaData;
import com.alvitra.slex.MFSession;

public abstract class AbstractDSLOperation<S> {
    protected DSLSyntax syntax;
    protected S callable;

    protected void createDSLSyntax(String name) {
        syntax = new DSLSyntax(name);
    }

    public DSLSyntax getSyntax() {
        return syntax;
    }

    public void setCallable(S callable) {
        this.callable = callable;
    }

    protected static void addColumn(RowMetaData metaData, String name) {
        metaData.addColumn(name, SQLType.STRING);
    }

    public abstract SLStatement convertDslToSl(DSLStatement statement) throws ParsingException;

    public abstract SLResponse invoke(SLStatement statement, MFSession session, long timeout) throws Exception;

    protected void raiseSLMessage(String text, MFSession session) {
        doRaiseSLMessage(new SLMessage(session, text, false));
    }

    protected void raiseSLMessageError(String text, MFSession session) {
        doRaiseSLMessage(new SLMessage(session, text, true));
    }

    protected void doRaiseSLMessage(SLMessage message) {
        message.getSession().raise(message);
    }

    /** Raises an operation's feedback to the session as it comes. */
    public static class FeedbackInvoker {
        private final AbstractDSLOperation<?> operation;
        private final MFSession session;

        public FeedbackInvoker(AbstractDSLOperation<?> operation, MFSession session) {
            this.operation = operation;
            this.session = session;
        }

        public MFSession getMFSession() {
            return session;
        }

        public void addFeedback(String text) {
            operation.raiseSLMessage(text, session);
        }

        public void addOK() {
            addFeedback("OK");
        }
    }

    /** The feedback of an operation run in the background. */
    public static class AsyncFeedbackInvoker extends FeedbackInvoker implements AutoCloseable {

        public AsyncFeedbackInvoker(AbstractDSLOperation<?> operation, MFSession session) {
            super(operation, session);
        }

        @Override
        public void close() {
        }
    }
}
