// Stand-in for the Alvitra platform's ExternalResolveTypeContext: the type of a script expression.
package com.alvitra.sef.factory.connection.external;

public interface ExternalResolveTypeContext {

    Class<?> resolveType(Object expression);
}
