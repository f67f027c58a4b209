/*
 * Represents a parsed chain of Mongo calls and runs it against a database wrapper built from the
 * connection service. Both resolveResultClass and execute walk the calls in list order: each
 * step's type or value is the input of the next, starting from MongoDatabaseWrapper. The wrapper
 * created by execute is kept in a field. getResultObjectClass therefore only gives a non-null
 * answer after execute has run.
 */
package com.alvitra.lib.nosql.mongo.dsl.parser;

import com.alvitra.lib.nosql.mongo.client.MongoFactoryConnectionService;
import com.alvitra.sef.factory.connection.external.ExternalExecutionContext;
import com.alvitra.sef.factory.connection.external.ExternalResolveTypeContext;

import java.util.ArrayList;
import java.util.List;

public class MongoCallSequence 
{
	/**
	 * Calls in the order they were added; that order is both the execution order and the dotted
	 * text order.
	 */
	private List<MongoCall> callSequence = new ArrayList<MongoCall>();
	private MongoDatabaseWrapper wrapper = null;
	
	public void addCall(MongoCall mongoCall)
	{
		callSequence.add(mongoCall);
	}
	
	public List<MongoCall> getCalls()
	{
		return callSequence;
	}
	
	/**
	 * Returns null when no call has been added yet.
	 */
	public MongoCall getLastCall()
	{
		return callSequence.size() > 0 ? callSequence.get(callSequence.size() - 1) : null;
	}
	
	public boolean isEmpty()
	{
		return callSequence.isEmpty();
	}
	
	/**
	 * Folds the static type through the calls, starting from MongoDatabaseWrapper.class. With no
	 * calls the result is that class; once a call returns null, the loop stops and null is
	 * returned.
	 */
	public Class<?> resolveResultClass(ExternalResolveTypeContext executionResolveTypeContext)
	{
		Class<?> clazz =  MongoDatabaseWrapper.class;
		
		for(MongoCall call: callSequence)
		{
			clazz = call.resolveResultClass(clazz, executionResolveTypeContext);
			
			if(clazz == null)
				break;
		}
		
		return clazz;
	}
	
	/**
	 * Each run opens a new database wrapper and replaces the stored one. Each call receives the
	 * previous call's result, so with no calls the wrapper itself is returned.
	 */
	public Object execute(MongoFactoryConnectionService service, ExternalExecutionContext executionContext) throws Exception
	{
		wrapper = new MongoDatabaseWrapper(service.getConnection().getDatabase(), service.getConnection());
		Object res = (Object) wrapper;
		
		for(MongoCall call: callSequence)
		{
			res = call.execute(service, res, executionContext);
		}
		
		return res;
	}
	
	/**
	 * Joins the calls with dots, e.g. a collection call "users" followed by a find call prints
	 * "users." then the find call's own text.
	 */
	public void toString(StringBuilder builder)
	{
		boolean first = true;
		
		for(MongoCall call: callSequence)
		{
			if(!first)
				builder.append(".");

			call.toString(builder);
			first = false;
		}
	}
	
	public String toString() 
	{
		StringBuilder builder = new StringBuilder();
		toString(builder);
		return builder.toString();
	}
	
	/**
	 * When the first call is a collection call, the class comes from that call's collection, or
	 * null if it has not executed. The database wrapper is consulted only when the first call is
	 * something else.
	 */
	public Class<?> getResultObjectClass()
	{
		if(callSequence.size() > 0 && callSequence.get(0) instanceof MongoGetCollectionCall)
		{
			MongoGetCollectionCall call = (MongoGetCollectionCall) callSequence.get(0);
			
			if(call.getMongoCollection() != null)
			{
				return call.getMongoCollection().getResultObjectClass();
			}
		}
		else if(wrapper != null)
		{
			return wrapper.getResultObjectClass();
		}
		
		return null;
	}
}
