package com.alvitra.lib.nosql.mongo.client.serialization.jackson;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.deser.std.StdScalarDeserializer;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.databind.ser.std.StdScalarSerializer;
import com.alvitra.Trace;
import com.alvitra.ds.types.TimestampData;
import com.alvitra.lib.nosql.mongo.client.serialization.JsonExtendedConverter;
import com.alvitra.lib.nosql.mongo.client.serialization.MongoSdoCodec;
import com.alvitra.lib.nosql.mongo.client.serialization.MongoSdoCodecException;
import com.alvitra.lib.nosql.mongo.dsl.parser.JsonArgumentHolder;
import com.alvitra.lib.nosql.mongo.dsl.parser.external.MongoMethodExternalArgument;
import com.alvitra.omf.json.jackson.JSONSerializer;
import com.alvitra.omf.json.jackson.JsonDateTimeSerializers;
import com.alvitra.omf.json.jackson.JsonNotation;
import com.alvitra.omf.json.jackson.JsonNotationLevel;
import com.alvitra.runtime.RuntimeContext;

import java.io.IOException;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.xml.bind.DatatypeConverter;

import org.bson.BsonDocument;
import org.bson.BsonDocumentWrapper;
import org.bson.Document;
import org.bson.codecs.configuration.CodecRegistry;
import org.bson.conversions.Bson;
import org.bson.json.JsonWriterSettings;
import org.bson.types.ObjectId;

public class MongoSdoCodecBasedOnJackson implements MongoSdoCodec<Document> {
	
	/**
	 * Holder class: the static block runs once, when `getSerializer` first touches this class, so
	 * the serializer is built on first use and the JVM's class-initialisation rules keep it a
	 * single shared instance. If building fails, the error is logged and rethrown, and later
	 * accesses to the class fail with `NoClassDefFoundError`.
	 */
	private static class JSONSerializerForBsonSerializationHolder {
		static JSONSerializer serializer;
		
		static {
			try {
				serializer = RuntimeContext.getInstance().getJSONSerializerFactory().
					createSerializerDefaultBuilderLazy("MongoSerialzierForDocumentSerialization").
					apply((serializerBuilder) -> {
						serializerBuilder.setJsonNotation(JsonNotation.TOP_ELEMENT);
						serializerBuilder.setJsonNotationLevel(JsonNotationLevel.POLYMORPHIC_OBJECTS, 
								JsonNotationLevel.POLYMORPHIC_MAPS_AND_COLLECTIONS);
						
						// `Date`, `java.sql.Date` and `Timestamp` are handed to and read from the
						// generator and parser as objects by the pass-through classes below, while
						// `Time` uses the shared SQL time converters.
						SimpleModule module = new SimpleModule();
						module.addSerializer(Date.class, new MongoAsItIsSerializer<Date>(Date.class));
						module.addDeserializer(Date.class, new MongoAsItIsDeserializer<Date>(Date.class));
						module.addSerializer(java.sql.Date.class, new MongoAsItIsSerializer<java.sql.Date>(java.sql.Date.class));
						module.addDeserializer(java.sql.Date.class, new MongoAsItIsDeserializer<java.sql.Date>(java.sql.Date.class));
						module.addSerializer(Timestamp.class, new MongoAsItIsSerializer<Timestamp>(Timestamp.class));
						module.addDeserializer(Timestamp.class, new MongoAsItIsDeserializer<Timestamp>(Timestamp.class));				
						module.addSerializer(Time.class, new JsonDateTimeSerializers.DefaultSqlTimeSerializer());
			            module.addDeserializer(Time.class, (JsonDeserializer)new JsonDateTimeSerializers.DefaultSqlTimeDeserializer());
						
						serializerBuilder.addModule(module);
						serializerBuilder.mapperConfiguration((objectMapper) -> {
							// Fields in a stored document that the target class does not declare
							// are ignored instead of failing deserialization.
							objectMapper.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
						});
					}).build();
			} catch (Exception e) {
				Trace.logError(MongoSdoCodecBasedOnJackson.class, "Failed to initialize MongoSerialzierForDocumentSerialization");
				throw e;
			} 
		}
	}
	
	/**
	 * Used by `toBson` to wrap converted documents and by `toJson` for its document codec.
	 */
	private CodecRegistry codecRegistry;
	
	public MongoSdoCodecBasedOnJackson(CodecRegistry codecRegistry) {
		this.codecRegistry = codecRegistry;
	}
	
	@Override
	public Document toDocument(Object object) throws MongoSdoCodecException {
		Object result = toDocumentOrPrimitiveObject(object);
		if (result instanceof Document) {
			return (Document)result;
		} else {
			throw new MongoSdoCodecException("Failed to convert object '"+object+"' to JSON document.") ;
		}
	}
	
	@Override
	public Bson toBson(Object object) throws MongoSdoCodecException {
		if (object instanceof Bson) {
			return (Bson)object;
		} else if (object instanceof String) {
			return BsonDocument.parse((String)object);
		} else {
			return BsonDocumentWrapper.asBsonDocument(toDocument(object), codecRegistry);
		}
	}
	
	@Override
	public Object toDocumentOrPrimitiveObject(Object object) throws MongoSdoCodecException {
		// The JSON-string check comes before the simple-object check, so a string that
		// `JsonArgumentHolder` recognises as JSON is parsed rather than returned as it is.
		if (object == null) {
			return null;
		} else if (object instanceof Document) {
			return object;
		} else if (JsonArgumentHolder.isJsonValue(object)) { 
			try {
				Document doc = Document.parse((String)object);
				// Any extended-JSON wrapper maps found in the parsed tree are replaced with Java
				// values.
				return replaceAllJsonExtendedElements(doc);
			} catch (Exception e) {
				throw new MongoSdoCodecException("Could not parse given String to save into a JSON document.", e);
			}
		} else if (JsonArgumentHolder.isSimpleObject(object) || (object instanceof Date) || (object instanceof TimestampData)) {
			return object;
		} else {
			try {
				DocumentJsonGenerator jsonGenerator = new DocumentJsonGenerator();
				getSerializer().serialize(object, jsonGenerator);
				return jsonGenerator.getDocument();
			} catch (Exception e) {
				throw new MongoSdoCodecException("Could not serialize given object to json.", e);
			}
		}
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public <TT> TT fromDocument(Object document, Class<TT> resultClass) throws MongoSdoCodecException {
		try {
			// The replacement edits nested maps and lists in place. If the top level is itself a
			// one-key wrapper such as `{"$oid": "..."}`, the result is not a `Document`, so the
			// cast throws and is reported as a codec exception.
			document = replaceAllJsonExtendedElements(document);
			DocumentJsonParser jsonParser = new DocumentJsonParser((Document)document);
			return (TT)getSerializer().deserialize(resultClass, jsonParser); 
		} catch (Exception e) {
			throw new MongoSdoCodecException("Could not deserialize result object from json.", e);
		}
	}
	
	@Override
	public Class<Document> getDocumentClass() {
		return Document.class;
	}
	
	@SuppressWarnings("rawtypes")
	@Override
	public Map newDocument() {
		return new Document();
	}
	
	@Override
	public <TT> TT fromJson(String json, Class<TT> resultClass) throws MongoSdoCodecException {
		// Extended-JSON wrappers left after parsing are handled by `fromDocument`.
		return fromDocument(Document.parse(json), resultClass);
	}
	
	@Override
	public String toJson(Object object) throws MongoSdoCodecException {
		return toJson(object, false);
	}
	
	@Override
	public String toJson(Object object, boolean pretty) throws MongoSdoCodecException {
		object = toDocument(object);
		object = replaceJsonBsonPrimitives(object);
		return ((Document)object).toJson(new JsonWriterSettings(pretty), 
				new DocumentCodecCustomized(codecRegistry, null));
	}
	
	private JSONSerializer getSerializer() {
		return JSONSerializerForBsonSerializationHolder.serializer;
	}
	
	private Document replaceJsonBsonPrimitives(Object element) {
		return (Document)element;
	}
	
	/**
	 * Recurses through maps and lists and mutates them in place, so both must be mutable. A map
	 * that is itself a wrapper is replaced whole and its children are not visited. For example,
	 * `{"a": {"$numberLong": "7"}}` becomes `{"a": 7L}`. Values that are neither maps nor lists
	 * are returned unchanged.
	 */
	public static Object replaceAllJsonExtendedElements(Object element) {
		if (element instanceof Map) {
			Object replacement = replaceJsonExtended(element);
			if (replacement != element) {
				return replacement;
			} else {
				for (Object entryObj: ((Map)element).entrySet()) {
					@SuppressWarnings("unchecked")
					Map.Entry<String, Object> entry = (Map.Entry<String, Object>)entryObj;
					entry.setValue(replaceAllJsonExtendedElements(entry.getValue()));
				}
			} 
		} else if (element instanceof List) {
			@SuppressWarnings("unchecked")
			List<Object> array = (List<Object>)element;
			for (int i=0;i<array.size();i++) {
				array.set(i, replaceAllJsonExtendedElements(array.get(i)));
			}
		}
		return element;
	}
	
	@SuppressWarnings("rawtypes")
	public static Object replaceJsonExtended(Object object) {
		if (!(object instanceof Map)) {
			return object;
		}
		
		Map map = (Map)object;
		Object value;
		// A map counts as a wrapper only at the exact size with a non-null value under the key. So
		// `{"$date": 0}` becomes the epoch `Date`, while `{"$date": 0, "x": 1}` is left as a map.
		// For `$binary`, a non-null `$type` must also be present, but only the payload is
		// converted and the type is dropped.
		if (map.size() == 1 &&  (value=map.get("$numberLong")) != null) {
			object = new JsonExtendedConverterLong().convert(value);
		} else if (map.size() == 1 &&  (value=map.get("$date")) != null) {
			object = new JsonExtendedConverterDate().convert(value);
		} else if (map.size() == 1 &&  (value=map.get("$oid")) != null) {
			object = new JsonExtendedConverterOid().convert(value);
		} else if (map.size() == 2 &&  (value=map.get("$binary")) != null && map.get("$type") != null) {
			object = new JsonExtendedConverterBinary().convert(value);
		}
		
		return object;
	}
	
	/**
	 * Numbers are truncated through `longValue` (3.9 becomes 3). Strings go through
	 * `Long.valueOf`, which throws `NumberFormatException` on input like "12a". An external
	 * argument gets this converter attached and is itself returned. Other types pass through
	 * unchanged.
	 */
	public static class JsonExtendedConverterLong implements JsonExtendedConverter {
		@Override
		public Object convert(Object value) {
			if (value instanceof Number) {
				value = ((Number)value).longValue();
			} else if (value instanceof String) {
				value = Long.valueOf((String)value);
			} else if (value instanceof MongoMethodExternalArgument) {
				((MongoMethodExternalArgument)value).setConverter(this);
			} 
			return value;
		}
	}
	
	/**
	 * Numbers and numeric strings are taken as epoch milliseconds: "1000" becomes one second after
	 * the epoch. An ISO-formatted date string makes `Long.valueOf` throw.
	 */
	public static class JsonExtendedConverterDate implements JsonExtendedConverter {
		@Override
		public Object convert(Object value) {
			if (value instanceof Number) {
				value = new Date(((Number)value).longValue());
			} else if (value instanceof String) {
				value = new Date(Long.valueOf((String)value));
			} else if (value instanceof MongoMethodExternalArgument) {
				((MongoMethodExternalArgument)value).setConverter(this);
			}
			return value;
		}
	}
	
	/**
	 * Only strings are converted. `ObjectId` throws `IllegalArgumentException` unless the string
	 * is a valid 24-hex-digit id. Other non-argument values pass through.
	 */
	public static class JsonExtendedConverterOid implements JsonExtendedConverter {
		@Override
		public Object convert(Object value) {
			if (value instanceof String) {
				value = new ObjectId((String)value);
			} else if (value instanceof MongoMethodExternalArgument) {
				((MongoMethodExternalArgument)value).setConverter(this);
			} 
			return value;
		}
	}
	
	/**
	 * Strings are decoded as base64. Byte arrays and other types are returned as they are.
	 */
	public static class JsonExtendedConverterBinary implements JsonExtendedConverter {
		@Override
		public Object convert(Object value) {
			if (value instanceof byte[]) {
				return value;
			} else if (value instanceof String) {
				value = DatatypeConverter.parseBase64Binary((String)value);
			} else if (value instanceof MongoMethodExternalArgument) {
				((MongoMethodExternalArgument)value).setConverter(this);
			} 
			return value;
		}
	}

	/**
	 * Passes the value object itself to `writeObject`, so the generator receives the date object
	 * rather than a formatted string.
	 */
	public static class MongoAsItIsSerializer<T> extends StdScalarSerializer<T> { 
	    protected MongoAsItIsSerializer(Class<T> t) { super(t); } 

		@Override
		public void serialize(T value, JsonGenerator jgen, SerializerProvider provider) throws IOException {
			jgen.writeObject(value);
		}
	}
	
	/**
	 * Reads the embedded object rather than a text token. A plain `java.util.Date` is rebuilt as
	 * `java.sql.Date` or `Timestamp` with the same millisecond value when that is the target. Any
	 * other class, including other `Date` subclasses, and null are returned unchanged.
	 */
	public static class MongoAsItIsDeserializer<T> extends StdScalarDeserializer<T> {  
		protected MongoAsItIsDeserializer(Class<T> clazz) {
			super(clazz);
		}
		
		@SuppressWarnings("unchecked")
		@Override
		public T deserialize(JsonParser jp, DeserializationContext ctxt) throws IOException {
			Object result = jp.getEmbeddedObject();
			if (result != null && result.getClass()!=_valueClass &&
					result.getClass() == Date.class) {
				if (_valueClass == java.sql.Date.class) {
					result = new java.sql.Date(((Date)result).getTime());
				} else if (_valueClass == Timestamp.class) {
					result = new Timestamp(((Date)result).getTime());
				}
			}
			return (T) result;
		}		
	}
}
