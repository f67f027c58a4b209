/*
 * Implements the driver's MongoDatabase interface by forwarding each method to one wrapped
 * database, with no checks, state or logic of its own. Subclasses such as MongoDatabaseWrapper
 * override selected methods and inherit plain forwarding for the rest. The with* methods and
 * getCollection return the driver's own objects unwrapped, so behaviour added by subclasses does
 * not carry over to them.
 */
package com.alvitra.lib.nosql.mongo.dsl.parser;

import com.mongodb.ReadConcern;
import com.mongodb.ReadPreference;
import com.mongodb.WriteConcern;
import com.mongodb.client.ListCollectionsIterable;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoDatabase;
import com.mongodb.client.MongoIterable;
import com.mongodb.client.model.CreateCollectionOptions;

import org.bson.Document;
import org.bson.codecs.configuration.CodecRegistry;
import org.bson.conversions.Bson;

public class MongoDatabaseDelegate implements MongoDatabase {

	/**
	 * The one database every method forwards to; it is fixed at construction, and if null is
	 * passed in, each call throws NullPointerException.
	 */
	private MongoDatabase datatabase;
	
	public MongoDatabaseDelegate(MongoDatabase database)
	{
		this.datatabase = database;
	}
	
	@Override
	public String getName() {
		return datatabase.getName();
	}

	@Override
	public CodecRegistry getCodecRegistry() {
		return datatabase.getCodecRegistry();
	}

	@Override
	public ReadPreference getReadPreference() {
		return datatabase.getReadPreference();
	}

	@Override
	public WriteConcern getWriteConcern() {
		return datatabase.getWriteConcern();
	}

	@Override
	public ReadConcern getReadConcern() {
		return datatabase.getReadConcern();
	}

	/**
	 * The with* methods return the driver's reconfigured database directly, not a new delegate.
	 */
	@Override
	public MongoDatabase withCodecRegistry(CodecRegistry codecRegistry) {
		return datatabase.withCodecRegistry(codecRegistry);
	}

	@Override
	public MongoDatabase withReadPreference(ReadPreference readPreference) {
		return datatabase.withReadPreference(readPreference);
	}

	@Override
	public MongoDatabase withWriteConcern(WriteConcern writeConcern) {
		return datatabase.withWriteConcern(writeConcern);
	}

	@Override
	public MongoDatabase withReadConcern(ReadConcern readConcern) {
		return datatabase.withReadConcern(readConcern);
	}

	/**
	 * Collections come back as plain driver objects; MongoGetCollectionCall wraps them in
	 * MongoCollectionWrapper after going through MongoDatabaseWrapper.
	 */
	@Override
	public MongoCollection<Document> getCollection(String collectionName) {
		return datatabase.getCollection(collectionName);
	}

	@Override
	public <TDocument> MongoCollection<TDocument> getCollection(String collectionName, Class<TDocument> documentClass) {
		return datatabase.getCollection(collectionName, documentClass);
	}

	@Override
	public Document runCommand(Bson command) {
		return datatabase.runCommand(command);
	}

	@Override
	public Document runCommand(Bson command, ReadPreference readPreference) {
		return datatabase.runCommand(command, readPreference);
	}

	/**
	 * MongoDatabaseWrapper overrides this overload to record resultClass and decode with the
	 * codec's document class instead.
	 */
	@Override
	public <TResult> TResult runCommand(Bson command, Class<TResult> resultClass) {
		return datatabase.runCommand(command, resultClass);
	}

	@Override
	public <TResult> TResult runCommand(Bson command, ReadPreference readPreference, Class<TResult> resultClass) {
		return datatabase.runCommand(command, readPreference, resultClass);
	}

	/**
	 * The reference is kept after drop, so further calls still target the same database object.
	 */
	@Override
	public void drop() {
		datatabase.drop();
	}

	@Override
	public MongoIterable<String> listCollectionNames() {
		return datatabase.listCollectionNames();
	}

	@Override
	public ListCollectionsIterable<Document> listCollections() {
		return datatabase.listCollections();
	}

	@Override
	public <TResult> ListCollectionsIterable<TResult> listCollections(Class<TResult> resultClass) {
		return datatabase.listCollections(resultClass);
	}

	/**
	 * Both createCollection overloads return nothing; a failure shows up only as an exception from
	 * the driver.
	 */
	@Override
	public void createCollection(String collectionName) {
		datatabase.createCollection(collectionName);
	}

	@Override
	public void createCollection(String collectionName, CreateCollectionOptions createCollectionOptions) {
		datatabase.createCollection(collectionName, createCollectionOptions);
	}
}
