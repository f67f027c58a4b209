// Stand-in for the Alvitra platform's Modifier: a keyword with its parameters, after an action's parameters.
package com.alvitra.slex.lang.modifier;

import com.alvitra.slex.lang.DSLAction;
import com.alvitra.slex.lang.parameter.Parameter;

import java.util.ArrayList;
import java.util.List;

public class Modifier {
    private final DSLAction keyword;
    private String name;
    private boolean required;
    private final List<Parameter> parameters = new ArrayList<>();

    public Modifier(String keyword) {
        this(keyword, false);
    }

    public Modifier(String keyword, boolean required) {
        this.keyword = new DSLAction(keyword);
        this.name = keyword;
        this.required = required;
    }

    public Modifier setName(String name) {
        this.name = name;
        return this;
    }

    public String getName() {
        return name;
    }

    public Modifier setRequired(boolean required) {
        this.required = required;
        return this;
    }

    public boolean isRequired() {
        return required;
    }

    public Modifier addParameter(Parameter parameter) {
        parameters.add(parameter);
        return this;
    }

    public List<Parameter> getParameters() {
        return parameters;
    }

    public DSLAction getKeyword() {
        return keyword;
    }
}
