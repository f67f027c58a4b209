/*
 * Chain step that turns a MongoDatabaseWrapper into a MongoCollectionWrapper for one collection
 * name. Execution fails for any other input, so the step works only where the previous result is
 * the database wrapper, as at the start of a MongoCallSequence. The created collection is kept so
 * that MongoCallSequence can read its recorded result class after execution.
 */
package com.alvitra.lib.nosql.mongo.dsl.parser;

import com.alvitra.lib.nosql.mongo.client.MongoFactoryConnectionService;
import com.alvitra.sef.factory.connection.external.ExternalExecutionContext;
import com.alvitra.sef.factory.connection.external.ExternalResolveTypeContext;

public class MongoGetCollectionCall implements MongoCall 
{
	private String collectionName;
	/**
	 * Null until execute succeeds; each later execution replaces it with a new wrapper.
	 */
	private MongoCollectionWrapper mongoCollection;
	
	public MongoGetCollectionCall(String collectionName)
	{
		this.collectionName = collectionName;
	}
	
	public String getCollectionName()
	{
		return collectionName;
	}
	
	/**
	 * Ignores the incoming type and always reports MongoCollectionWrapper, matching what execute
	 * returns.
	 */
	public Class<?> resolveResultClass(Class<?> clazz, ExternalResolveTypeContext executionResolveTypeContext) 
	{
		return MongoCollectionWrapper.class;
	}

	public Object execute(MongoFactoryConnectionService service, Object object, ExternalExecutionContext executionContext) throws Exception 
	{
		if((object instanceof MongoDatabaseWrapper))
		{
			MongoDatabaseWrapper mongoDatabaseWrapper = (MongoDatabaseWrapper)object;
			mongoCollection = new MongoCollectionWrapper(mongoDatabaseWrapper.getCollectionForCodec(collectionName));
			return mongoCollection;
		}
		
		// The message names the actual input class, or "null", to show what the previous step
		// produced.
		throw new Exception("Failed to get collection from object of type '" + (object != null ? object.getClass().getName() : "null") + "'.");
	}

	public MongoCollectionWrapper getMongoCollection() 
	{
		return mongoCollection;
	}
	
	/**
	 * Appends only the collection name, which becomes the first segment of MongoCallSequence's
	 * dotted text.
	 */
	public void toString(StringBuilder builder)
	{
		builder.append(collectionName);
	}
	
	public String toString() 
	{
		StringBuilder builder = new StringBuilder();
		toString(builder);
		return builder.toString();
	}
}
