package com.alvitra.lib.nosql.mongo.client.serialization.jackson;

import org.bson.codecs.BsonTypeClassMap;
import org.bson.codecs.DocumentCodec;
import org.bson.codecs.configuration.CodecRegistry;

/**
 * A Document codec over the connection's codec registry; a null BsonTypeClassMap stands for the default one.
 */
public class DocumentCodecCustomized extends DocumentCodec
{
	public DocumentCodecCustomized(CodecRegistry registry, BsonTypeClassMap bsonTypeClassMap)
	{
		super(registry, bsonTypeClassMap != null ? bsonTypeClassMap : new BsonTypeClassMap());
	}
}
