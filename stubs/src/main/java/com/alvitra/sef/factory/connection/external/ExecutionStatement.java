// Stand-in for the Alvitra platform's ExecutionStatement: a statement an external parser read, with its result type.
package com.alvitra.sef.factory.connection.external;

public interface ExecutionStatement {

    Class<?> resolveType(ExternalExecutionContext executionContext);

    Object execute(ExternalExecutionContext executionContext, Class<?> targetClass) throws Exception;
}
