// Stand-in for the Alvitra platform's DSLStatement: a matched command, its parameter values and modifiers.
package com.alvitra.slex.lang;

import java.util.Map;
import java.util.Set;

public class DSLStatement {
    private final String originalStatement;
    private final Map<String, String> parameters;
    private final Set<String> modifiers;

    public DSLStatement(String originalStatement, Map<String, String> parameters, Set<String> modifiers) {
        this.originalStatement = originalStatement;
        this.parameters = parameters;
        this.modifiers = modifiers;
    }

    public String getOriginalStatement() {
        return originalStatement;
    }

    public ParameterValue getParameter(String name) {
        return new ParameterValue(parameters.get(name), parameters.containsKey(name));
    }

    public boolean existsModifier(String name) {
        return modifiers.contains(name);
    }

    public static class ParameterValue {
        private final String value;
        private final boolean present;

        ParameterValue(String value, boolean present) {
            this.value = value;
            this.present = present;
        }

        public String getValue() {
            return value;
        }

        public boolean isPresent() {
            return present;
        }
    }
}
