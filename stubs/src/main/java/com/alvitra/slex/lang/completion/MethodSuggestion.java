// Stand-in for the Alvitra platform's MethodSuggestion: a method's name, arguments and return type.
package com.alvitra.slex.lang.completion;

import java.util.ArrayList;
import java.util.List;

public class MethodSuggestion extends TokenSuggestion {
    private final String returnType;
    private final List<MethodArgument> arguments = new ArrayList<>();

    public MethodSuggestion(String name, String returnType, SuggestionGroup group) {
        super(name, group);
        this.returnType = returnType;
    }

    public void addArgument(MethodArgument argument) {
        arguments.add(argument);
    }

    @Override
    public String getText() {
        StringBuilder text = new StringBuilder(getToken()).append('(');
        for (int i = 0; i < arguments.size(); i++) {
            text.append(i > 0 ? ", " : "").append(String.join("|", arguments.get(i).types)).append(' ').append(arguments.get(i).name);
        }
        return text.append(')').toString();
    }

    @Override
    public String toString() {
        return getText() + " : " + returnType;
    }

    public static class MethodArgument {
        private final String name;
        private final String[] types;

        public MethodArgument(String name, String[] types) {
            this.name = name;
            this.types = types;
        }
    }
}
