// Stand-in for the Alvitra platform's console: starts the plug-in as the platform does and sends it what is typed.
// Arguments: the URL (mongodb://host:port), then name=value factory properties (user and password: the default user).
// Lines: a command; a line ending in TAB: its completion; `let NAME = VALUE` and `eval SCRIPT`: the platform's script
// language, reduced; a line ending in \ goes on on the next line; `exit` or the end of input ends.
package stubs;

import com.alvitra.lib.nosql.mongo.client.MongoClientConnection;
import com.alvitra.runtime.RuntimeContext;
import com.alvitra.sdo.operation.PseudoSLResponse;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.rowset.Row;
import com.alvitra.sdo.rowset.RowSet;
import com.alvitra.sdo.rowset.RowSetClientIteratorImpl;
import com.alvitra.sef.factory.connection.FactoryConnectionService;
import com.alvitra.sef.factory.connection.external.ExecutionStatement;
import com.alvitra.sef.factory.connection.external.ExternalExecutionContext;
import com.alvitra.sef.factory.connection.external.ExternalParser;
import com.alvitra.sef.factory.connection.external.ExternalParserContext;
import com.alvitra.service.osf.clients.ClientFactory;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.SLSessionData;
import com.alvitra.slex.lang.completion.DSLCompletion;
import com.alvitra.slex.lang.completion.TokenSuggestion;
import com.alvitra.tools.parser.AbstractParserException;
import com.alvitra.tools.parser.ParserCompletionException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class Console {
    private static final ObjectMapper VALUES = new ObjectMapper().enable(JsonParser.Feature.ALLOW_SINGLE_QUOTES);

    private final FactoryConnectionService service;
    private final MFSession session = new MFSession();
    private final Map<String, Object> variables = new HashMap<>();

    Console(FactoryConnectionService service) {
        this.service = service;
        session.setMessageListener(message -> {
            if (message.getText() != null) {
                System.out.println(message.isError() ? "Error: " + message.getText() : message.getText());
            }
        });
    }

    public static void main(String[] args) throws Exception {
        Map<String, String> properties = new HashMap<>();
        for (int i = 1; i < args.length; i++) {
            int equals = args[i].indexOf('=');
            properties.put(args[i].substring(0, equals), args[i].substring(equals + 1));
        }
        ClientFactory factory = new ClientFactory(args[0], properties, properties.get("user"), properties.get("password"));
        MongoClientConnection connection = new MongoClientConnection();
        connection.setExceptionEventListener(event -> System.out.println("Connection event: " + event.getMessage()));
        connection.init(factory);
        FactoryConnectionService service = connection.createConnectionService();
        try {
            service.init();
        } catch (Exception ex) {
            System.out.println("Error: " + ex.getMessage());
            System.exit(1);
        }
        new Console(service).run(new BufferedReader(new InputStreamReader(System.in)));
        service.destroy();
    }

    private void run(BufferedReader input) throws Exception {
        StringBuilder text = new StringBuilder();
        for (String line; (line = input.readLine()) != null; ) {
            if (line.endsWith("\\")) {
                text.append(line, 0, line.length() - 1).append('\n');
                continue;
            }
            String command = text.append(line).toString();
            text.setLength(0);
            if (command.trim().equals("exit")) {
                break;
            }
            try {
                handle(command);
            } catch (Exception ex) {
                System.out.println("Error: " + ex.getMessage() + (ex instanceof AbstractParserException
                        ? " (line " + ((AbstractParserException) ex).getLineNumber()
                        + ", position " + ((AbstractParserException) ex).getPositionInLine() + ")" : ""));
            }
        }
    }

    private void handle(String command) throws Exception {
        String trimmed = command.strip();
        if (trimmed.startsWith("let ")) {
            int equals = trimmed.indexOf('=');
            variables.put(trimmed.substring(4, equals).trim(), VALUES.readValue(trimmed.substring(equals + 1).trim(), Object.class));
        } else if (trimmed.startsWith("eval ")) {
            eval(command.substring(command.indexOf("eval ") + 5), command.endsWith("\t"));
        } else if (command.endsWith("\t")) {
            print(service.getLexiconProcessor().complete(command.substring(0, command.length() - 1), session));
        } else if (!trimmed.isEmpty()) {
            print(service.getLexiconProcessor().invoke(command, session, 0));
        }
    }

    private void eval(String script, boolean complete) throws Exception {
        ScriptContext context = new ScriptContext(service, session, variables, script.stripTrailing());
        ExternalParser parser = service.getExternalParser();
        parser.setCompleteMode(complete);
        ExecutionStatement statement;
        try {
            statement = parser.parse(context.script, context);
        } catch (ParserCompletionException ex) {
            print(ex.getCompletion());
            return;
        }
        String rest = context.script.substring(context.position).trim();
        Class<?> targetClass = rest.startsWith("as ")
                ? Class.forName(rest.substring(3).trim(), true, context.getClassLoader()) : null;
        System.out.println("Type: " + statement.resolveType(context).getName());
        Object result = statement.execute(context, targetClass);
        if (result instanceof RowSet) {
            print((RowSet) result);
        } else if (result instanceof List || result instanceof Iterator) {
            Iterator<?> items = result instanceof List ? ((List<?>) result).iterator() : (Iterator<?>) result;
            items.forEachRemaining(System.out::println);
        } else {
            System.out.println(result);
        }
    }

    private static void print(DSLCompletion completion) {
        if (completion == null || completion.getCompletion() == null && completion.getSuggestions().isEmpty()) {
            System.out.println("No completion" + (completion != null && completion.getException() != null
                    ? ": " + completion.getException().getMessage() : ""));
            return;
        }
        if (completion.getCompletion() != null) {
            System.out.println("Completion: " + completion.getCompletion().getText());
        }
        for (TokenSuggestion suggestion : completion.getSuggestions()) {
            System.out.println("  " + suggestion);
        }
    }

    private static void print(SLResponse response) {
        if (response instanceof PseudoSLResponse) {
            return;
        }
        if (response.getObject() instanceof RowSetClientIteratorImpl) {
            RowSetClientIteratorImpl pages = (RowSetClientIteratorImpl) response.getObject();
            for (int page = 1; pages.hasNext(); page++) {
                System.out.println("-- page " + page + " --");
                print(pages.next());
            }
        } else if (!response.isSuccess()) {
            System.out.println("Error: " + response.getMessage());
        } else if (response.getMessage() != null) {
            System.out.println(response.getMessage());
        } else if (response.getRowSet() != null) {
            print(response.getRowSet());
        } else {
            System.out.println("OK");
        }
    }

    private static void print(RowSet rowSet) {
        System.out.println(String.join(" | ", rowSet.getMetaData().getColumnNames()));
        for (Row row : rowSet.getRows()) {
            StringBuilder line = new StringBuilder();
            for (Object value : row.getValues()) {
                line.append(line.length() > 0 ? " | " : "").append(value);
            }
            System.out.println(line);
        }
    }

    /** The script around a Mongo call: its expressions are variable names, numbers, quoted strings, true/false. */
    public static class ScriptContext implements ExternalParserContext<String>, ExternalExecutionContext {
        private final FactoryConnectionService service;
        private final MFSession session;
        private final Map<String, ?> variables;
        public final String script;
        private int position;

        public ScriptContext(FactoryConnectionService service, MFSession session, Map<String, ?> variables, String script) {
            this.service = service;
            this.session = session;
            this.variables = variables;
            this.script = script;
        }

        @Override
        public void setPosition(int position) {
            this.position = position;
        }

        @Override
        public int getPosition() {
            return position;
        }

        @Override
        public String parseExpression() throws Exception {
            int start = position;
            while (start < script.length() && Character.isWhitespace(script.charAt(start))) {
                start++;
            }
            int end = start;
            if (end < script.length() && (script.charAt(end) == '\'' || script.charAt(end) == '"')) {
                end = script.indexOf(script.charAt(start), start + 1) + 1;
            } else {
                while (end < script.length() && (Character.isLetterOrDigit(script.charAt(end)) || "_$.-+".indexOf(script.charAt(end)) >= 0)) {
                    end++;
                }
            }
            if (end <= start) {
                throw new Exception("Expression expected at position " + (start + 1) + ".");
            }
            position = end;
            return script.substring(start, end);
        }

        @Override
        public Object getValue(Object expression) {
            String text = (String) expression;
            if (variables.containsKey(text)) {
                return variables.get(text);
            }
            try {
                return VALUES.readValue(text, Object.class);
            } catch (Exception ex) {
                throw new IllegalArgumentException("Unknown variable " + text);
            }
        }

        @Override
        public Class<?> resolveType(Object expression) {
            Object value = getValue(expression);
            return value != null ? value.getClass() : Object.class;
        }

        @Override
        public Object getCallable() {
            return service;
        }

        @Override
        public ClassLoader getClassLoader() {
            return RuntimeContext.getInstance().getSystemClassLoaderChain();
        }

        @Override
        public int getFetchSize() {
            return session.getSLSessionData().getFetchSize();
        }

        @Override
        public SLSessionData getSLSessionData() {
            return session.getSLSessionData();
        }
    }
}
