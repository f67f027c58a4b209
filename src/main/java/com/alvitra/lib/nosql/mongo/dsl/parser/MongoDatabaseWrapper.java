/*
 * Database forwarder that ties the driver database to a client connection's codec. Commands and
 * collections are decoded with the codec's document class, and the class a caller asked for is
 * only recorded for later lookup. The JSON and document conversion helpers all go through that
 * codec. Semantic type names are turned into classes through the runtime's semantic type cache and
 * class loader chain.
 */
package com.alvitra.lib.nosql.mongo.dsl.parser;

import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoDatabase;
import com.mongodb.client.model.UpdateOneModel;
import com.mongodb.client.model.UpdateOptions;
import com.alvitra.lib.nosql.mongo.client.MongoClientConnection;
import com.alvitra.lib.nosql.mongo.client.serialization.MongoSdoCodecException;
import com.alvitra.repository.types.SemanticType;
import com.alvitra.runtime.RuntimeContext;

import java.util.Map;

import org.bson.conversions.Bson;

public class MongoDatabaseWrapper extends MongoDatabaseDelegate {

	/**
	 * Set only by runCommand with a result class and null before it; MongoCallSequence returns it
	 * when the sequence does not start with a collection call.
	 */
	private Class<?> resultObjectClazz;
	private MongoClientConnection mongoClientConnection;
	
	public MongoDatabaseWrapper(MongoDatabase database, MongoClientConnection mongoClientConnection) 
	{
		super(database);
		this.mongoClientConnection = mongoClientConnection;
	}

	public Class<?> getResultObjectClass()
	{
		return resultObjectClazz;
	}

	/**
	 * Records resultClass, but the command result is decoded as the codec's document class and
	 * cast to TResult without any check.
	 */
	public <TResult> TResult	runCommand(Bson command, Class<TResult> resultClass)
	{
		this.resultObjectClazz = resultClass;
		return super.runCommand(command, (Class<TResult>) mongoClientConnection.getCodec().getDocumentClass());
	}
	
	/**
	 * Used by MongoGetCollectionCall so that documents read from the collection use the codec's
	 * document class rather than the driver's default.
	 */
	public MongoCollection<?> getCollectionForCodec(String collectionName)
	{
		return super.getCollection(collectionName, (Class<Object>) mongoClientConnection.getCodec().getDocumentClass());
	}

	public String toJson(Object element) throws MongoSdoCodecException
	{
		return this.mongoClientConnection.getCodec().toJson(element);
	}

	public String toJson(Object element, boolean prettyPrint) throws MongoSdoCodecException
	{
		return this.mongoClientConnection.getCodec().toJson(element, prettyPrint);
	}

	/**
	 * The semantic type name is resolved to a class first, so an unknown or unloadable name fails
	 * before the codec sees the JSON.
	 */
	public Object fromJson(String json, String semanticType) throws MongoSdoCodecException 
	{
		return this.mongoClientConnection.getCodec().fromJson(json, getClass(semanticType));
	}

	public Map newDocument() throws MongoSdoCodecException 
	{
		return this.mongoClientConnection.getCodec().newDocument();
	}

	public Map<String, Object> toDocument(Object element) throws MongoSdoCodecException 
	{
		return this.mongoClientConnection.getCodec().toDocument(element);
	}

	public Object fromDocument(Object document, String semanticType) throws MongoSdoCodecException 
	{
		return this.mongoClientConnection.getCodec().fromDocument(document, getClass(semanticType));
	}

	/**
	 * Builds the driver's update model typed as Object, which fits collections obtained through
	 * getCollectionForCodec.
	 */
	public UpdateOneModel<?> createUpdateOneModel(Bson filter, Bson update)
	{
		return new UpdateOneModel<Object>(filter, update);
	}

	public UpdateOneModel<?> createUpdateOneModel(Bson filter, Bson update, UpdateOptions options)
	{
		return new UpdateOneModel<Object>(filter, update, options);
	}

	/**
	 * Throws MongoSdoCodecException in two cases: when the cache has no type of that name, and
	 * when its class name cannot be loaded. No null is ever returned.
	 */
	private Class<?> getClass(String semanticTypeName) throws MongoSdoCodecException 
	{
		SemanticType type = RuntimeContext.getInstance().getSemanticTypeCache().lookupSemanticType(semanticTypeName);
		
		if(type == null) 
		{
			throw new MongoSdoCodecException("Semantic type '" + semanticTypeName + "' doesn't exist.");
		}
		
		Class<?> clazz = null;

		try 
		{
			clazz = RuntimeContext.getInstance().getSystemClassLoaderChain().loadClass(type.getClassName());
		}
		catch (ClassNotFoundException ex) 
		{
			throw new MongoSdoCodecException("Failed to load semantic type " + semanticTypeName);
		}

		return clazz;
	}

}
