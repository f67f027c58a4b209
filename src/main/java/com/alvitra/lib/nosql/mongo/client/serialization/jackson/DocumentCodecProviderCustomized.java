/*
 * Returns a new DocumentCodecCustomized over the asking registry for exactly org.bson.Document,
 * and null for every other class.
 */
package com.alvitra.lib.nosql.mongo.client.serialization.jackson;

import org.bson.Document;
import org.bson.codecs.Codec;
import org.bson.codecs.configuration.CodecProvider;
import org.bson.codecs.configuration.CodecRegistry;

/**
 * Provides the Document codec of the connection's codec registry.
 */
public class DocumentCodecProviderCustomized implements CodecProvider
{
	@SuppressWarnings("unchecked")
	@Override
	public <T> Codec<T> get(Class<T> clazz, CodecRegistry registry)
	{
		if (clazz == Document.class)
		{
			// Null selects the default BsonTypeClassMap in the codec's constructor.
			return (Codec<T>) new DocumentCodecCustomized(registry, null);
		}
		return null;
	}
}
