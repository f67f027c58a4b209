package com.alvitra.lib.nosql.mongo.client.serialization.jackson;

import com.alvitra.omf.json.jackson.MapJsonGenerator;

import org.bson.Document;

/**
 * Document generator is used by Jackson JSON processor to generate outcome
 * content. Jackson is responsible to travers over Mongo object
 * graph and generate tokens which are used to populate internal Mongo
 * Document instance. This is MongoSDO codec implementation based on Jackson.
 */
public class DocumentJsonGenerator extends MapJsonGenerator
{
	public DocumentJsonGenerator()
	{
		super(()->new Document());
	}
}
