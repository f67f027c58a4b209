/*
 * Extends the forwarding collection so that the typed find, aggregate, mapReduce and listIndexes
 * variants, plus an extra findOneAndDelete overload, record the requested result class. Each of
 * these then calls the untyped super method. The driver therefore decodes with the collection's
 * own document class, and the result is only cast to the requested type.
 * MongoCallSequence.getResultObjectClass reads the recorded class through MongoGetCollectionCall.
 */
package com.alvitra.lib.nosql.mongo.dsl.parser;

import com.mongodb.client.AggregateIterable;
import com.mongodb.client.FindIterable;
import com.mongodb.client.ListIndexesIterable;
import com.mongodb.client.MapReduceIterable;
import com.mongodb.client.MongoCollection;

import java.util.List;

import org.bson.conversions.Bson;

public class MongoCollectionWrapper<T> extends MongoCollectionDelegate<T>
{
	/**
	 * The class most recently requested by one of the typed methods; it is null until one of them
	 * runs, and each later call overwrites it.
	 */
	private Class<?> resultObjectClazz;
	
	@SuppressWarnings("rawtypes")
	MongoCollectionWrapper(MongoCollection collection)
	{
		super(collection);
	}
	
	/**
	 * Records resultClass, then runs an unfiltered find with the collection's document class; the
	 * returned iterable is cast, not re-decoded.
	 */
	public <TResult> FindIterable<TResult> findOfType(Class<TResult> resultClass)
	{
		this.resultObjectClazz = resultClass;
		return (FindIterable<TResult>) super.find();
	}
	
	/**
	 * A plain filtered find under a distinct name, returning documents of the collection's class
	 * T.
	 */
	public FindIterable<T> findWithFilter(Bson filter)
	{
		return super.find(filter);
	}
	
	@Override
	public <TResult> FindIterable<TResult> find(Bson filter, Class<TResult> resultClass)
	{
		this.resultObjectClazz = resultClass;
		return (FindIterable<TResult>) super.find(filter);
	}
	
	/**
	 * An overload added here, not in the driver interface: it deletes through the one-argument
	 * form and casts the deleted document to TResult.
	 */
	public <TResult> TResult findOneAndDelete(Bson filter, Class<TResult> resultClass)
	{
		this.resultObjectClazz = resultClass;
		return (TResult) super.findOneAndDelete(filter);
	}

	@Override
	public <TResult> AggregateIterable<TResult> aggregate(List<? extends Bson> pipeline, Class<TResult> resultClass)
	{
		this.resultObjectClazz = resultClass;
		return (AggregateIterable<TResult>) super.aggregate(pipeline);
	}
	
	@Override
	public <TResult> MapReduceIterable<TResult> mapReduce(String mapFunction, String reduceFunction, Class<TResult> resultClass)
	{
		this.resultObjectClazz = resultClass;
		return (MapReduceIterable<TResult>) super.mapReduce(mapFunction, reduceFunction);
	}

	@Override
	public <TResult> ListIndexesIterable<TResult> listIndexes(Class<TResult> resultClass)
	{
		this.resultObjectClazz = resultClass;
		return (ListIndexesIterable<TResult>) super.listIndexes();
	}
	
	/**
	 * Reports the last recorded class, so its value depends on which typed method ran most
	 * recently.
	 */
	public Class<?> getResultObjectClass()
	{
		return resultObjectClazz;
	}
}
