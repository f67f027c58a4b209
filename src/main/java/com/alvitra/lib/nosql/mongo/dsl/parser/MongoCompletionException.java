/*
 * Parser exception that carries a call sequence and a prefix string given by the code that throws
 * it; the message is always the fixed text "MongoCompletionException".
 */
package com.alvitra.lib.nosql.mongo.dsl.parser;

import com.alvitra.tools.parser.ParserException;

public class MongoCompletionException extends ParserException
{
	private MongoCallSequence calls;
	private String prefix;
	
	/**
	 * Protected, so only subclasses or code in this package can create it; both values are stored
	 * as given, null included.
	 */
	protected MongoCompletionException(MongoCallSequence calls, String prefix)
	{
		super("MongoCompletionException");
		this.calls = calls;
		this.prefix = prefix;
	}
	
	public MongoCallSequence getCalls()
	{
		return this.calls;
	}
	
	public String getPrefix()
	{
		return this.prefix;
	}
}
