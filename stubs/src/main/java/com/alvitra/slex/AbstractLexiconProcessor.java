// Stand-in for the Alvitra platform's AbstractLexiconProcessor: finds the registered operation whose syntax matches a
// command and runs it; help; completion of the parameter a partial command ends in.
package com.alvitra.slex;

import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.slex.lang.AbstractDSLOperation;
import com.alvitra.slex.lang.DSLAction;
import com.alvitra.slex.lang.DSLStatement;
import com.alvitra.slex.lang.DSLSyntax;
import com.alvitra.slex.lang.completion.DSLCompletion;
import com.alvitra.slex.lang.completion.ScriptCompleter;
import com.alvitra.slex.lang.modifier.Modifier;
import com.alvitra.slex.lang.parameter.Parameter;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public abstract class AbstractLexiconProcessor<S> implements SemanticLexiconProcessor {
    private final DSLComponent<S> dslComponent;
    private DSLProvider provider;

    protected AbstractLexiconProcessor(LexiconManager lexiconManager, DSLComponent<S> dslComponent) {
        this.dslComponent = dslComponent;
    }

    protected abstract DSLProvider createBaseProvider(DSLComponent<S> dslComponent);

    private synchronized DSLProvider getProvider() {
        if (provider == null) {
            provider = createBaseProvider(dslComponent);
        }
        return provider;
    }

    @Override
    public SLResponse invoke(String command, MFSession session, long timeout) throws Exception {
        String words = command.trim().replaceAll("\\s+", " ");
        if (words.equalsIgnoreCase("help")) {
            StringBuilder text = new StringBuilder();
            for (AbstractDSLOperation<?> operation : getProvider().getOperations()) {
                text.append(operation.getSyntax().getAction().getText()).append(" - ")
                        .append(operation.getSyntax().getDescription()).append('\n');
            }
            return new SLResponse(text.toString().trim());
        }
        if (words.regionMatches(true, 0, "help ", 0, 5)) {
            return help(words.substring(5));
        }
        for (AbstractDSLOperation<?> operation : getProvider().getOperations()) {
            DSLStatement statement = match(operation.getSyntax(), command);
            if (statement != null) {
                return operation.invoke(operation.convertDslToSl(statement), session, timeout);
            }
        }
        return new SLResponse("Unknown command: " + command.trim(), false);
    }

    private SLResponse help(String action) {
        for (AbstractDSLOperation<?> operation : getProvider().getOperations()) {
            DSLSyntax syntax = operation.getSyntax();
            if (syntax.getAction().match(action, 0) == action.length()) {
                StringBuilder text = new StringBuilder(syntax.getAction().getText()).append(" - ").append(syntax.getDescription());
                if (syntax.getCompactSyntax() != null) {
                    text.append("\nSyntax: ").append(syntax.getCompactSyntax());
                }
                if (!syntax.getSyntaxDescription().isEmpty()) {
                    text.append('\n').append(syntax.getSyntaxDescription());
                }
                if (!syntax.getExamples().isEmpty()) {
                    text.append("\nExamples:\n").append(syntax.getExamples());
                }
                return new SLResponse(text.toString());
            }
        }
        return new SLResponse("Unknown command: " + action, false);
    }

    private static DSLStatement match(DSLSyntax syntax, String command) {
        int pos = syntax.getAction().match(command, 0);
        if (pos < 0) {
            return null;
        }
        Map<String, String> values = new HashMap<>();
        pos = matchParameters(syntax.getActionParameters(), command, pos, values);
        Set<String> modifiers = new HashSet<>();
        while (pos >= 0 && (pos = DSLAction.skipSpaces(command, pos)) < command.length()) {
            int next = -1;
            for (Modifier modifier : syntax.getModifiers()) {
                int end = modifier.getKeyword().match(command, pos);
                if (!modifiers.contains(modifier.getName()) && end >= 0
                        && (next = matchParameters(modifier.getParameters(), command, end, values)) >= 0) {
                    modifiers.add(modifier.getName());
                    break;
                }
            }
            pos = next;
        }
        return pos < 0 ? null : new DSLStatement(command, values, modifiers);
    }

    private static int matchParameters(Iterable<Parameter> parameters, String command, int pos, Map<String, String> values) {
        for (Parameter parameter : parameters) {
            int[] found = parameter.match(command, pos);
            if (found == null) {
                return -1;
            }
            values.put(parameter.getName(), command.substring(found[0], found[1]));
            pos = found[2];
        }
        return pos;
    }

    @Override
    public DSLCompletion complete(String partialCommand, MFSession session) {
        for (AbstractDSLOperation<?> operation : getProvider().getOperations()) {
            DSLSyntax syntax = operation.getSyntax();
            int pos = syntax.getAction().match(partialCommand, 0);
            Iterable<Parameter> parameters = syntax.getActionParameters();
            while (pos >= 0) {
                for (Parameter parameter : parameters) {
                    int[] found = parameter.match(partialCommand, pos);
                    if (found == null || found[2] >= partialCommand.length()) {
                        return complete(parameter, partialCommand.substring(DSLAction.skipSpaces(partialCommand, pos)), session);
                    }
                    pos = found[2];
                }
                int keywordStart = DSLAction.skipSpaces(partialCommand, pos);
                pos = -1;
                for (Modifier modifier : syntax.getModifiers()) {
                    if (keywordStart < partialCommand.length() && (pos = modifier.getKeyword().match(partialCommand, keywordStart)) >= 0) {
                        parameters = modifier.getParameters();
                        break;
                    }
                }
            }
        }
        return null;
    }

    /** Hands the text of the parameter the partial command ends in to the parameter's completer. */
    @SuppressWarnings("unchecked")
    private DSLCompletion complete(Parameter parameter, String text, MFSession session) {
        ScriptCompleter<S> completer = (ScriptCompleter<S>) parameter.getCompleter();
        return completer == null ? null : completer.complete(text, "", dslComponent.getCallable(), session);
    }
}
