/*
 * Implements the driver's MongoCollection interface by forwarding each method to one wrapped
 * collection, with no added checks, state or logic, so results, exceptions and nulls come straight
 * from the driver. Subclasses override selected methods and inherit plain pass-through for the
 * rest. The constructor is package-private, so instances are created from inside this package, as
 * MongoCollectionWrapper does. The with* methods hand back the driver's own object rather than a
 * new delegate, so calls made on that result skip any subclass override.
 */
package com.alvitra.lib.nosql.mongo.dsl.parser;

import com.mongodb.MongoNamespace;
import com.mongodb.ReadConcern;
import com.mongodb.ReadPreference;
import com.mongodb.WriteConcern;
import com.mongodb.bulk.BulkWriteResult;
import com.mongodb.client.AggregateIterable;
import com.mongodb.client.DistinctIterable;
import com.mongodb.client.FindIterable;
import com.mongodb.client.ListIndexesIterable;
import com.mongodb.client.MapReduceIterable;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.model.BulkWriteOptions;
import com.mongodb.client.model.CountOptions;
import com.mongodb.client.model.FindOneAndDeleteOptions;
import com.mongodb.client.model.FindOneAndReplaceOptions;
import com.mongodb.client.model.FindOneAndUpdateOptions;
import com.mongodb.client.model.IndexModel;
import com.mongodb.client.model.IndexOptions;
import com.mongodb.client.model.InsertManyOptions;
import com.mongodb.client.model.InsertOneOptions;
import com.mongodb.client.model.RenameCollectionOptions;
import com.mongodb.client.model.UpdateOptions;
import com.mongodb.client.model.WriteModel;
import com.mongodb.client.result.DeleteResult;
import com.mongodb.client.result.UpdateResult;

import java.util.List;

import org.bson.Document;
import org.bson.codecs.configuration.CodecRegistry;
import org.bson.conversions.Bson;

public class MongoCollectionDelegate<T> implements MongoCollection<T> {

	/**
	 * The single forwarding target, set in the constructor and never reassigned; if null is passed
	 * in, every method call then throws NullPointerException.
	 */
	private MongoCollection<T> colleciton;
	
	MongoCollectionDelegate(MongoCollection<T> collection)
	{
		this.colleciton = collection;
	}
	
	@Override
	public MongoNamespace getNamespace() {
		return colleciton.getNamespace();
	}

	@Override
	public Class<T> getDocumentClass() {
		return colleciton.getDocumentClass();
	}

	@Override
	public CodecRegistry getCodecRegistry() {
		return colleciton.getCodecRegistry();
	}

	@Override
	public ReadPreference getReadPreference() {
		return colleciton.getReadPreference();
	}

	@Override
	public WriteConcern getWriteConcern() {
		return colleciton.getWriteConcern();
	}

	@Override
	public ReadConcern getReadConcern() {
		return colleciton.getReadConcern();
	}

	/**
	 * The retyped collection is returned unwrapped, so MongoCollectionWrapper's result-class
	 * recording does not apply to calls made on it.
	 */
	@Override
	public <NewTDocument> MongoCollection<NewTDocument> withDocumentClass(Class<NewTDocument> clazz) {
		return colleciton.withDocumentClass(clazz);
	}

	/**
	 * Like the other with* methods, this returns the driver's new collection object directly, not
	 * a delegate around it.
	 */
	@Override
	public MongoCollection<T> withCodecRegistry(CodecRegistry codecRegistry) {
		return colleciton.withCodecRegistry(codecRegistry);
	}

	@Override
	public MongoCollection<T> withReadPreference(ReadPreference readPreference) {
		return colleciton.withReadPreference(readPreference);
	}

	@Override
	public MongoCollection<T> withWriteConcern(WriteConcern writeConcern) {
		return colleciton.withWriteConcern(writeConcern);
	}

	@Override
	public MongoCollection<T> withReadConcern(ReadConcern readConcern) {
		return colleciton.withReadConcern(readConcern);
	}

	/**
	 * The count overloads pass filter and options to the driver exactly as given, null included.
	 */
	@Override
	public long count() {
		return colleciton.count();
	}

	@Override
	public long count(Bson filter) {
		return colleciton.count(filter);
	}

	@Override
	public long count(Bson filter, CountOptions options) {
		return colleciton.count(filter, options);
	}

	/**
	 * The distinct overloads pass the result class to the driver unchanged; the subclass does not
	 * override them, so they record no result class.
	 */
	@Override
	public <TResult> DistinctIterable<TResult> distinct(String fieldName, Class<TResult> resultClass) {
		return colleciton.distinct(fieldName, resultClass);
	}

	@Override
	public <TResult> DistinctIterable<TResult> distinct(String fieldName, Bson filter, Class<TResult> resultClass) {
		return colleciton.distinct(fieldName, filter, resultClass);
	}

	/**
	 * These find overloads return iterables typed with the collection's document class T.
	 */
	@Override
	public FindIterable<T> find() {
		return colleciton.find();
	}

	/**
	 * This overload is not overridden by MongoCollectionWrapper, which offers findOfType instead;
	 * here the class really reaches the driver.
	 */
	@Override
	public <TResult> FindIterable<TResult> find(Class<TResult> resultClass) {
		return colleciton.find(resultClass);
	}

	@Override
	public FindIterable<T> find(Bson filter) {
		return colleciton.find(filter);
	}

	/**
	 * MongoCollectionWrapper overrides this to record resultClass and call find(filter), so this
	 * forwarding body is not reached for wrapper instances.
	 */
	@Override
	public <TResult> FindIterable<TResult> find(Bson filter, Class<TResult> resultClass) {
		return colleciton.find(filter, resultClass);
	}

	/**
	 * The pipeline list is handed to the driver as is; no stage is inspected or copied here.
	 */
	@Override
	public AggregateIterable<T> aggregate(List<? extends Bson> pipeline) {
		return colleciton.aggregate(pipeline);
	}

	/**
	 * Overridden in MongoCollectionWrapper, which drops resultClass from the driver call and only
	 * records it.
	 */
	@Override
	public <TResult> AggregateIterable<TResult> aggregate(List<? extends Bson> pipeline, Class<TResult> resultClass) {
		return colleciton.aggregate(pipeline, resultClass);
	}

	@Override
	public MapReduceIterable<T> mapReduce(String mapFunction, String reduceFunction) {
		return colleciton.mapReduce(mapFunction, reduceFunction);
	}

	/**
	 * Overridden in MongoCollectionWrapper the same way as aggregate with a result class.
	 */
	@Override
	public <TResult> MapReduceIterable<TResult> mapReduce(String mapFunction, String reduceFunction, Class<TResult> resultClass) {
		return colleciton.mapReduce(mapFunction, reduceFunction, resultClass);
	}

	/**
	 * The write operations from here on return the driver's result objects unchanged and never
	 * touch result-class tracking.
	 */
	@Override
	public BulkWriteResult bulkWrite(List<? extends WriteModel<? extends T>> requests) {
		return colleciton.bulkWrite(requests);
	}

	@Override
	public BulkWriteResult bulkWrite(List<? extends WriteModel<? extends T>> requests, BulkWriteOptions options) {
		return colleciton.bulkWrite(requests, options);
	}

	/**
	 * insertOne and insertMany return nothing, so failures surface only as exceptions thrown by
	 * the driver.
	 */
	@Override
	public void insertOne(T document) {
		colleciton.insertOne(document);
	}

	@Override
	public void insertOne(T document, InsertOneOptions options) {
		colleciton.insertOne(document, options);
	}

	@Override
	public void insertMany(List<? extends T> documents) {
		colleciton.insertMany(documents);
	}

	@Override
	public void insertMany(List<? extends T> documents, InsertManyOptions options) {
		colleciton.insertMany(documents, options);
	}

	@Override
	public DeleteResult deleteOne(Bson filter) {
		return colleciton.deleteOne(filter);
	}

	@Override
	public DeleteResult deleteMany(Bson filter) {
		return colleciton.deleteMany(filter);
	}

	@Override
	public UpdateResult replaceOne(Bson filter, T replacement) {
		return colleciton.replaceOne(filter, replacement);
	}

	@Override
	public UpdateResult replaceOne(Bson filter, T replacement, UpdateOptions updateOptions) {
		return colleciton.replaceOne(filter, replacement, updateOptions);
	}

	@Override
	public UpdateResult updateOne(Bson filter, Bson update) {
		return colleciton.updateOne(filter, update);
	}

	@Override
	public UpdateResult updateOne(Bson filter, Bson update, UpdateOptions updateOptions) {
		return colleciton.updateOne(filter, update, updateOptions);
	}

	@Override
	public UpdateResult updateMany(Bson filter, Bson update) {
		return colleciton.updateMany(filter, update);
	}

	@Override
	public UpdateResult updateMany(Bson filter, Bson update, UpdateOptions updateOptions) {
		return colleciton.updateMany(filter, update, updateOptions);
	}

	/**
	 * The findOneAnd* methods return the matched document typed as T, or whatever the driver
	 * returns when nothing matches.
	 */
	@Override
	public T findOneAndDelete(Bson filter) {
		return colleciton.findOneAndDelete(filter);
	}

	@Override
	public T findOneAndDelete(Bson filter, FindOneAndDeleteOptions options) {
		return colleciton.findOneAndDelete(filter, options);
	}

	@Override
	public T findOneAndReplace(Bson filter, T replacement) {
		return colleciton.findOneAndReplace(filter, replacement);
	}

	@Override
	public T findOneAndReplace(Bson filter, T replacement, FindOneAndReplaceOptions options) {
		return colleciton.findOneAndReplace(filter, replacement, options);
	}

	@Override
	public T findOneAndUpdate(Bson filter, Bson update) {
		return colleciton.findOneAndUpdate(filter, update);
	}

	@Override
	public T findOneAndUpdate(Bson filter, Bson update, FindOneAndUpdateOptions options) {
		// Options objects are forwarded by reference; this class keeps no copy of them.
		return colleciton.findOneAndUpdate(filter, update, options);
	}

	/**
	 * The delegate keeps its reference after drop, so later calls still go to the same collection
	 * object.
	 */
	@Override
	public void drop() {
		colleciton.drop();
	}

	@Override
	public String createIndex(Bson keys) {
		return colleciton.createIndex(keys);
	}

	@Override
	public String createIndex(Bson keys, IndexOptions indexOptions) {
		return colleciton.createIndex(keys, indexOptions);
	}

	@Override
	public List<String> createIndexes(List<IndexModel> indexes) {
		return colleciton.createIndexes(indexes);
	}

	@Override
	public ListIndexesIterable<Document> listIndexes() {
		return colleciton.listIndexes();
	}

	/**
	 * Overridden in MongoCollectionWrapper, which calls the untyped listIndexes and records
	 * resultClass instead.
	 */
	@Override
	public <TResult> ListIndexesIterable<TResult> listIndexes(Class<TResult> resultClass) {
		return colleciton.listIndexes(resultClass);
	}

	@Override
	public void dropIndex(String indexName) {
		colleciton.dropIndex(indexName);
	}

	@Override
	public void dropIndex(Bson keys) {
		colleciton.dropIndex(keys);
	}

	@Override
	public void dropIndexes() {
		colleciton.dropIndexes();
	}

	/**
	 * The field is not updated after a rename; later calls still go through the same collection
	 * object held here.
	 */
	@Override
	public void renameCollection(MongoNamespace newCollectionNamespace) {
		colleciton.renameCollection(newCollectionNamespace);
	}

	@Override
	public void renameCollection(MongoNamespace newCollectionNamespace, RenameCollectionOptions renameCollectionOptions) {
		colleciton.renameCollection(newCollectionNamespace, renameCollectionOptions);
	}

}
