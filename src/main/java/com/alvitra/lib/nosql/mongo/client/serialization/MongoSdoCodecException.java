/*
 * Checked exception that carries a message and, optionally, a wrapped cause.
 */
package com.alvitra.lib.nosql.mongo.client.serialization;

public class MongoSdoCodecException extends Exception
{
	public MongoSdoCodecException(String message)
	{
		super(message);
	}

	/**
	 * The cause is typed as Exception, so an Error cannot be wrapped here.
	 */
	public MongoSdoCodecException(String message, Exception cause)
	{
		super(message,cause);
	}
}
