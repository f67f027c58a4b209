// Stand-in for the Alvitra platform's SemanticType: a type name standing for a Java class.
package com.alvitra.repository.types;

public class SemanticType {
    private final String className;

    public SemanticType(String className) {
        this.className = className;
    }

    public String getClassName() {
        return className;
    }
}
