// Stand-in for the Alvitra platform's AbstractSLStatement: a named statement.
package com.alvitra.sdo.operation;

public abstract class AbstractSLStatement implements SLStatement {
    private final String name;

    protected AbstractSLStatement(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }
}
