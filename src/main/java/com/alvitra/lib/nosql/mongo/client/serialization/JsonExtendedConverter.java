package com.alvitra.lib.nosql.mongo.client.serialization;

/**
 * Type converter used to transform Java object to JSON extended type.
 */
public interface JsonExtendedConverter
{
	/**
	 * Converts plain type to extended JSON type.
	 * @param value plain type to be converted (e.g. long).
	 * @return Document or other JSON serializable type (e.g. Map).
	 */
	public Object convert(Object value);
}
