package com.alvitra.lib.nosql.mongo.client.serialization.jackson;

import com.alvitra.omf.json.jackson.MapJsonParser;

import org.bson.Document;
import org.bson.types.Binary;

/**
 * This class is used to convert Mongo document to Java MongoSDO.
 * It is Jackson-based serialization although this class is relaying
 * more on mongo java driver methods to navigate throw document's nodes.
 */
public class DocumentJsonParser extends MapJsonParser
{
	public DocumentJsonParser(Document document)
	{
		super(document);
	}

	protected Object convertEmbeddedObjectValue(Object currentValue)
	{
		// Convert binary to byte[]
		if (currentValue instanceof Binary)
		{
			return ((Binary)currentValue).getData();
		}

		return currentValue;
	}
}
