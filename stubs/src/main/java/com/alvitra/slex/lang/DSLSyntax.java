// Stand-in for the Alvitra platform's DSL syntax of an operation: action, parameters, modifiers and help texts.
package com.alvitra.slex.lang;

import com.alvitra.slex.lang.modifier.Modifier;
import com.alvitra.slex.lang.parameter.Parameter;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class DSLSyntax {
    private final String name;
    private DSLAction action;
    private final List<Parameter> actionParameters = new ArrayList<>();
    private final List<Modifier> modifiers = new ArrayList<>();
    private final Set<String> tags = new LinkedHashSet<>();
    private String description = "";
    private String syntaxDescription = "";
    private String examples = "";
    private String compactSyntax;

    public DSLSyntax(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setAction(String action) {
        this.action = new DSLAction(action);
    }

    public DSLAction getAction() {
        return action;
    }

    public void addActionParameter(Parameter parameter) {
        actionParameters.add(parameter);
    }

    public List<Parameter> getActionParameters() {
        return actionParameters;
    }

    public void addModifier(Modifier modifier) {
        modifiers.add(modifier);
    }

    public List<Modifier> getModifiers() {
        return modifiers;
    }

    public void addTag(String tag) {
        tags.add(tag);
    }

    public void addTag(OperationTag tag) {
        tags.add(tag.name());
    }

    public void setNoSpacesAfter() {
        action.setNoSpacesAfter();
    }

    public void setCompactSyntax(String compactSyntax) {
        this.compactSyntax = compactSyntax;
    }

    public String getCompactSyntax() {
        return compactSyntax;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }

    public void setSyntaxDescription(String syntaxDescription) {
        this.syntaxDescription = syntaxDescription;
    }

    public String getSyntaxDescription() {
        return syntaxDescription;
    }

    public void setExamples(String examples) {
        this.examples = examples;
    }

    public String getExamples() {
        return examples;
    }
}
