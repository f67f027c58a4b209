/*
 * Contract for an argument inside a parsed Mongo call: the argument reports its static type,
 * produces its runtime value, converts itself to a target type and appends its own text.
 */
package com.alvitra.lib.nosql.mongo.dsl.parser;

import com.alvitra.lib.nosql.mongo.client.MongoFactoryConnectionService;
import com.alvitra.sef.factory.connection.external.ExternalExecutionContext;
import com.alvitra.sef.factory.connection.external.ExternalResolveTypeContext;

import java.util.List;

public interface MongoMethodArgument 
{
	Class<?> resolveType(ExternalResolveTypeContext typeResolver);
	Object execute(MongoFactoryConnectionService service, ExternalExecutionContext executionContext) throws Exception;
	/**
	 * Returns an argument, possibly a new one, whose value matches the given class.
	 */
	MongoMethodArgument castTo(Class<?> clazz, ExternalResolveTypeContext executionResolveTypeContext);
	List<Object> getExternalExpressions();
	/**
	 * Appends this argument's text to the shared builder rather than returning a string.
	 */
	void toString(StringBuilder builder);
}
