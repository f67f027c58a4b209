package com.alvitra.lib.nosql.mongo.client.serialization;

import java.util.Map;

import org.bson.conversions.Bson;

/**
 * Mongo data object codec. It serializes Mongo data model (MongoDB annotations)
 * into Mongo Document.
 */
public interface MongoSdoCodec<T extends Map>
{
	/**
	 * Serilizes Mongo data object into Document (Map)
	 * @param object Mongo data object
	 * @return Document with the content serialized from the object
	 * @throws MongoSdoCodecException
	 */
	public T toDocument(Object object) throws MongoSdoCodecException;

	/**
	 * Serilizes Mongo data object into Document (Map). Instead of the object
	 * it is possible to pass Java String, Number or Boolean object (MongoDB
	 * and JSON understand basic objects when serializing).
	 * @param object Mongo data object
	 * @return Document with the content serialized from the object
	 * @throws MongoSdoCodecException
	 */
	public Object toDocumentOrPrimitiveObject(Object object) throws MongoSdoCodecException;

	/**
	 * Deserilizes Mongo data object from Document (Map).
	 * @param obj Document with content.
	 * @param type Type class of the desired object.
	 * @return Deserialized object.
	 * @throws MongoSdoCodecException
	 */
	public <TT> TT fromDocument(Object obj, Class<TT> type) throws MongoSdoCodecException;

	public Bson toBson(Object sdo) throws MongoSdoCodecException;

	/**
	 * Returns document class
	 * @return document class
	 */
	public Class<T> getDocumentClass();

	/**
	 * Creates and empty document
	 * @return an empty document
	 */
	public Map newDocument();

	/**
	 * Serializes MongoSdo object to JSON in Mongo extended format.
	 *
	 * @param obj MongoSdo object to serialize
	 * @return JSON string
	 * @throws MongoSdoCodecException
	 */
	public String toJson(Object obj) throws MongoSdoCodecException;

	/**
	 * Serializes Mongo data object into JSON or Mongo extended JSON
	 * @param obj object to serialize
	 * @param extendedJson if ture then Mongo Extended JSON is used
	 * @return JSON string
	 * @throws MongoSdoCodecException
	 */
	public String toJson(Object obj, boolean extendedJson) throws MongoSdoCodecException;

	/**
	 * Deserializes JSON object using MongoExtededJson, but if the string
	 * is a Mongo Document's json with $oid, $date, etc. then map fields to Java object's fields.
	 * @throws MongoSdoCodecException
	 */
	public <TT> TT fromJson(String jsonStream, Class<TT> type) throws MongoSdoCodecException;
}
