/*
 * Builds a single shared JSONSerializer that reads and writes MongoDB extended JSON, and defines
 * the serializer and deserializer pairs it registers. The nested Holder class builds the
 * serializer in its static block the first time getSerializer is called. It applies notation
 * settings and adds a SimpleModule that maps java.util.Date, java.sql.Date, Timestamp, byte[],
 * Long, long, BigInteger, BigDecimal and Time to custom handlers. The module also adds a problem
 * handler that silently skips unknown "_id" properties, and an annotation introspector that sends
 * every member named "_id" through the oid pair. The wrapping deserializers accept either the
 * wrapped object form or a bare scalar, and after an object they leave the parser on its closing
 * brace.
 */
package com.alvitra.lib.nosql.mongo.client.serialization.jackson;

import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.core.Version;
import com.fasterxml.jackson.databind.AnnotationIntrospector;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.Module;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.cfg.PackageVersion;
import com.fasterxml.jackson.databind.deser.DeserializationProblemHandler;
import com.fasterxml.jackson.databind.deser.std.StdScalarDeserializer;
import com.fasterxml.jackson.databind.introspect.Annotated;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.databind.ser.std.StdScalarSerializer;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;
import com.alvitra.Trace;
import com.alvitra.omf.json.jackson.JSONSerializer;
import com.alvitra.omf.json.jackson.JsonDateTimeSerializers;
import com.alvitra.omf.json.jackson.JsonNotation;
import com.alvitra.omf.json.jackson.JsonNotationLevel;
import com.alvitra.runtime.RuntimeContext;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;

/**
 * Singleton holding the instance of JSONSerializer with MongoDB specific extensions.
 */
public class MongoExtendedJacksonSerializer
{
	/**
	 * Uses the initialization-on-demand holder idiom: the JVM runs the static block once, under
	 * class-initialization locking, only when getSerializer first reads the field.
	 */
	private static class Holder
	{
		/**
		 * Assigned only by the static block below and never reassigned, so every caller shares the
		 * same configured instance.
		 */
		private static JSONSerializer serializer;

		static
		{
			// If the build throws, the failure is logged and rethrown, so initialization of Holder
			// fails and the caller of getSerializer gets an ExceptionInInitializerError instead of
			// a null serializer.
			try
			{
				// Initialize the instance of JSONSerializer with extensions needed for MongoDB support
				serializer = RuntimeContext.getInstance()
					.getJSONSerializerFactory()
					.createSerializerDefaultBuilderLazy("MongoSerialzierExtended")
					.apply((b) ->
					{
						b.setJsonNotation(JsonNotation.TOP_ELEMENT);
						b.setJsonNotationLevel(JsonNotationLevel.POLYMORPHIC_OBJECTS, JsonNotationLevel.POLYMORPHIC_MAPS_AND_COLLECTIONS);

						// An anonymous subclass overrides setupModule so it can add a problem
						// handler and an introspector to the setup context. It calls super first
						// so the addSerializer and addDeserializer mappings registered below are
						// still applied.
						SimpleModule mongoExtendedJsonModule =
							new SimpleModule()
							{
								@Override
								public void setupModule(Module.SetupContext context)
								{
									super.setupModule(context);

									// Add a special custom problem handler to be able to handle _id
									// field and ignore it
									context.addDeserializationProblemHandler(new DeserializationProblemHandler()
									{
										@Override
										public boolean handleUnknownProperty(DeserializationContext ctxt, JsonParser jp, JsonDeserializer<?> deserializer, Object beanOrClass, String propertyName) throws IOException, JsonProcessingException
										{
											// Handles the case where a stored document carries
											// "_id" but the target class has no such property.
											// skipChildren consumes the whole value, for example a
											// nested {"$oid": ...} object, and returning true
											// tells Jackson the property was handled. Any other
											// name goes to the default handling, which returns
											// false.
											if (propertyName.equals("_id"))
											{
												jp.skipChildren();
												return true;
											}

											return super.handleUnknownProperty(ctxt, jp, deserializer, beanOrClass, propertyName);
										}
									});


									// Add a custom AnnotationIntrospector to use MongoOid serializers/deserializers for _id field
									context.insertAnnotationIntrospector(new AnnotationIntrospector()
									{
										// Inserted with the highest precedence, so this check runs
										// before the other introspectors. A null result defers to
										// them.
										@Override
										public Object findSerializer(Annotated am)
										{
											// Matches on the member name only, so a member named
											// exactly "_id" in any class gets the oid serializer,
											// whatever annotations it carries.
											if (am.getName().equals("_id"))
											{
												return new MongoExtendedJsonOidSerializer();
											}

											return null;
										}

										@Override
										public Object findDeserializer(Annotated am)
										{
											if (am.getName().equals("_id"))
											{
												return new MongoExtendedJsonOidDeserializer();
											}

											return null;
										}

										// AnnotationIntrospector requires a version. This one
										// reports the jackson-databind package version.
										@Override
										public Version version()
										{
											return PackageVersion.VERSION;
										}
									});
								}
							};

						// Add support for MongoDB specific JSON extensions

						// Mongo extended support for java.util.Date
						mongoExtendedJsonModule.addSerializer(java.util.Date.class, new MongoExtendedJsonDateSerializer());
						mongoExtendedJsonModule.addDeserializer(java.util.Date.class, new MongoExtendedJsonDateDeserializer());

						// Mongo extended support for java.sql.Date
						mongoExtendedJsonModule.addSerializer(Date.class, new MongoExtendedJsonDateSerializer());
						// java.sql.Date reuses the Date serializer because it is a subclass of
						// java.util.Date. It needs its own deserializer so the result is the SQL
						// subtype rather than a plain java.util.Date.
						mongoExtendedJsonModule.addDeserializer(Date.class, new MongoExtendedJsonSqlDateDeserializer());

						// Mongo extended support for java.sql.Timestamp
						mongoExtendedJsonModule.addSerializer(Timestamp.class, new MongoExtendedJsonDateSerializer());	// Same as Date
						// Timestamp also has its own deserializer so that fields of type Timestamp
						// receive a Timestamp instance.
						mongoExtendedJsonModule.addDeserializer(Timestamp.class, new MongoExtendedJsonSqlTimestampDeserializer());

						// Mongo extended support for binary
						mongoExtendedJsonModule.addSerializer(byte[].class, new MongoExtendedJsonByteArraySerializer());
						mongoExtendedJsonModule.addDeserializer(byte[].class, new MongoExtendedJsonByteArrayDeserializer());

						// Mongo extended support for long
						mongoExtendedJsonModule.addSerializer(Long.class, new MongoExtendedJsonLongSerializer());
						mongoExtendedJsonModule.addDeserializer(Long.class, new MongoExtendedJsonLongDeserializer());

						// Jackson looks up handlers by exact class, and long.class is not
						// Long.class, so primitive long fields need their own registration to get
						// the $numberLong form.
						mongoExtendedJsonModule.addSerializer(long.class, new MongoExtendedJsonLongSerializer());
						mongoExtendedJsonModule.addDeserializer(long.class, new MongoExtendedJsonLongDeserializer());

						// Mongo extended support for big integer
						mongoExtendedJsonModule.addSerializer(BigInteger.class, new MongoExtendedJsonBigIntegerSerializer());
						mongoExtendedJsonModule.addDeserializer(BigInteger.class, new MongoExtendedJsonBigIntegerDeserializer());

						// Mongo extended support for big decimal
						mongoExtendedJsonModule.addSerializer(BigDecimal.class, new MongoExtendedJsonBigDecimalSerializer());
						mongoExtendedJsonModule.addDeserializer(BigDecimal.class, new MongoExtendedJsonBigDecimalDeserializer());


						// java.sql.Time uses the default SQL time serializers
						mongoExtendedJsonModule.addSerializer(Time.class, new JsonDateTimeSerializers.DefaultSqlTimeSerializer());
						mongoExtendedJsonModule.addDeserializer(Time.class, (JsonDeserializer) new JsonDateTimeSerializers.DefaultSqlTimeDeserializer());

						b.addModule(mongoExtendedJsonModule);
					})
					.build();
			}
			catch (Exception ex)
			{
				Trace.logError(MongoExtendedJacksonSerializer.class, "Failed to initialize MongoSerializer");

				throw ex;
			}
		}
	}


	/**
	 * Returns the same instance on every call. The first call triggers construction and can
	 * therefore fail with the initialization error described above.
	 */
	public static JSONSerializer getSerializer()
	{
		return Holder.serializer;
	}

	/**
	 * Custom serializer for Date to align with Mongo naming convention.
	 */
	public static class MongoExtendedJsonDateSerializer extends StdScalarSerializer<java.util.Date>
	{
		protected MongoExtendedJsonDateSerializer()
		{
			super(java.util.Date.class);
		}

		/**
		 * Writes whole epoch milliseconds. For example, a date of 1447524935051 ms becomes
		 * {"$date":1447524935051}. Because it uses getTime, sub-millisecond nanos of a Timestamp
		 * are not written.
		 */
		@Override
		public void serialize(java.util.Date value, JsonGenerator jgen, SerializerProvider provider) throws IOException
		{
			jgen.writeStartObject();
			jgen.writeFieldName("$date");
			jgen.writeNumber(value.getTime());
			jgen.writeEndObject();
		}
	}

	public static class MongoExtendedJsonDateDeserializer extends StdScalarDeserializer<java.util.Date>
	{
		protected MongoExtendedJsonDateDeserializer()
		{
			super(java.util.Date.class);
		}

		/**
		 * The checks short-circuit in order: move to the field name, compare it with "$date", then
		 * move to the value. A failure reports whichever token the parser stopped on. A bare
		 * integer such as 1447524935051 takes the else branch and gives the same Date.
		 */
		@Override
		public java.util.Date deserialize(JsonParser jp, DeserializationContext ctxt) throws IOException
		{
			// The expected extended JSON format looks like:
			// { "timeModified" : { "$date" : 1447524935051 } }
			if (jp.getCurrentToken() == JsonToken.START_OBJECT)
			{
				if (jp.nextToken() != JsonToken.FIELD_NAME ||
					!jp.getCurrentName().equals("$date") ||
					jp.nextToken() != JsonToken.VALUE_NUMBER_INT)
				{
					throw ctxt.wrongTokenException(jp, jp.getCurrentToken(), "Invalid mongo date format. Should be in format {'$date' : <millis>}.");
				}

				java.util.Date date = new java.util.Date(jp.getLongValue());

				// Moves onto END_OBJECT, because Jackson expects a deserializer to end on the last
				// token of its own value. Without this step the enclosing object would read the
				// wrapper's closing brace as its own.
				jp.nextToken();	// Skip end object

				return date;
			}
			else
			{
				return new java.util.Date(jp.getLongValue());
			}
		}
	}

	public static class MongoExtendedJsonSqlDateDeserializer extends StdScalarDeserializer<Date>
	{
		protected MongoExtendedJsonSqlDateDeserializer()
		{
			super(Date.class);
		}

		/**
		 * Same token walk as the java.util.Date deserializer, but it builds a java.sql.Date from
		 * the milliseconds.
		 */
		@Override
		public Date deserialize(JsonParser jp, DeserializationContext ctxt) throws IOException
		{
			// The expected extended JSON format looks like:
			// { "timeModified" : { "$date" : 1447524935051 } }
			if (jp.getCurrentToken() == JsonToken.START_OBJECT)
			{
				if (jp.nextToken() != JsonToken.FIELD_NAME ||
					!jp.getCurrentName().equals("$date") ||
					jp.nextToken() != JsonToken.VALUE_NUMBER_INT)
				{
					throw ctxt.wrongTokenException(jp, jp.getCurrentToken(), "Invalid mongo date format. Should be in format {'$date' : <millis>}.");
				}

				Date date = new Date(jp.getLongValue());

				jp.nextToken();	// Skip end object

				return date;
			}
			else
			{
				return new Date(jp.getLongValue());
			}
		}
	}


	public static class MongoExtendedJsonSqlTimestampDeserializer extends StdScalarDeserializer<Timestamp>
	{
		protected MongoExtendedJsonSqlTimestampDeserializer()
		{
			super(Timestamp.class);
		}

		/**
		 * Same token walk as the java.util.Date deserializer, but it builds a Timestamp, so any
		 * fraction below the millisecond is zero.
		 */
		@Override
		public Timestamp deserialize(JsonParser jp, DeserializationContext ctxt) throws IOException
		{
			// The expected extended JSON format looks like:
			// { "timeModified" : { "$date" : 1447524935051 } }
			if (jp.getCurrentToken() == JsonToken.START_OBJECT)
			{
				if (jp.nextToken() != JsonToken.FIELD_NAME ||
					!jp.getCurrentName().equals("$date") ||
					jp.nextToken() != JsonToken.VALUE_NUMBER_INT)
				{
					throw ctxt.wrongTokenException(jp, jp.getCurrentToken(), "Invalid mongo date format. Should be in format {'$date' : <millis>}.");
				}

				Timestamp date = new Timestamp(jp.getLongValue());

				jp.nextToken();	// Skip end object

				return date;
			}
			else
			{
				return new Timestamp(jp.getLongValue());
			}
		}
	}


	public static final class MongoExtendedJsonByteArraySerializer extends StdSerializer<byte[]>
	{
		public MongoExtendedJsonByteArraySerializer()
		{
			super(byte[].class);
		}

		/**
		 * Lets Jackson's inclusion settings treat a null or zero-length array as empty.
		 */
		@Override
		public boolean isEmpty(byte[] value)
		{
			return (value == null) || (value.length == 0);
		}

		/**
		 * Encodes with the Base64 variant from the serializer configuration and writes the subtype
		 * as the string "0". For example, bytes 01 02 03 become {"$binary":"AQID","$type":"0"}.
		 */
		@Override
		public void serialize(byte[] value, JsonGenerator jgen, SerializerProvider provider) throws IOException, JsonGenerationException
		{
			jgen.writeStartObject();	// {
			jgen.writeFieldName("$binary");	// "$binary" :
			jgen.writeBinary(provider.getConfig().getBase64Variant(), value, 0, value.length);
			jgen.writeFieldName("$type");	// "$type" :
			jgen.writeString(Integer.toHexString(0));
			jgen.writeEndObject();	// }
		}
	}

	public static class MongoExtendedJsonByteArrayDeserializer extends StdScalarDeserializer<byte[]>
	{
		protected MongoExtendedJsonByteArrayDeserializer()
		{
			super(byte[].class);
		}

		/**
		 * In the object form, each loop pass starts on a FIELD_NAME token and ends on the next
		 * field name or END_OBJECT. This allows $binary and $type in either order; the $type value
		 * is read past and ignored. If $binary never appears, the result stays null. A bare Base64
		 * string takes the else branch.
		 */
		@Override
		public byte[] deserialize(JsonParser jp, DeserializationContext ctxt) throws IOException
		{
			if (jp.getCurrentToken() == JsonToken.START_OBJECT)
			{
				if (jp.nextToken() != JsonToken.FIELD_NAME)
				{
					ctxt.wrongTokenException(jp, jp.getCurrentToken(), "Invalid mongo binary format. Should be in format {'$binary' : <base64>, '$type' : 0}.");
				}

				byte[] result = null;

				while (jp.getCurrentToken() != JsonToken.END_OBJECT)
				{
					if (jp.getCurrentName().equals("$binary"))
					{
						jp.nextToken(); // Skip if value
						result = jp.getBinaryValue(); // Get embedded object (it will be converted to byte[] later)
						jp.nextToken(); // Go to next field name
					}
					else if (jp.getCurrentName().equals("$type"))
					{
						jp.nextToken(); // Skip if value
						jp.nextToken(); // Go to next field name
					}
					else
					{
						// Any field name other than $binary or $type fails here, so extra keys are
						// rejected rather than skipped.
						throw ctxt.wrongTokenException(jp, jp.getCurrentToken(), "Invalid mongo binary format. Should be in format {'$binary' : <base64>, '$type' : 0}.");
					}
				}

				return result;
			}
			else
			{
				return jp.getBinaryValue();
			}
		}
	}

	public static class MongoExtendedJsonLongSerializer extends StdScalarSerializer<Long>
	{
		protected MongoExtendedJsonLongSerializer()
		{
			super(Long.class);
		}
		/**
		 * Writes the number as a string inside the wrapper, for example 42L becomes
		 * {"$numberLong":"42"}.
		 */
		@Override
		public void serialize(Long value, JsonGenerator jgen, SerializerProvider provider) throws IOException, JsonProcessingException
		{
			jgen.writeStartObject();
			jgen.writeFieldName("$numberLong");
			jgen.writeString(value.toString());
			jgen.writeEndObject();
		}
	}

	public static class MongoExtendedJsonLongDeserializer extends StdScalarDeserializer<Long>
	{
		protected MongoExtendedJsonLongDeserializer()
		{
			super(Long.class);
		}

		/**
		 * The object form requires a string value, which getValueAsLong parses, so "42" gives 42.
		 * A bare JSON number also works. Per Jackson's getValueAsLong, text that cannot be
		 * converted gives 0 instead of an error.
		 */
		@Override
		public Long deserialize(JsonParser jp, DeserializationContext ctxt) throws IOException
		{
			// The expected extended JSON format looks like:
			// { "count" : { "$numberLong" : "1447524935051" } }
			if (jp.getCurrentToken() == JsonToken.START_OBJECT)
			{
				if (jp.nextToken() != JsonToken.FIELD_NAME ||
					!jp.getCurrentName().equals("$numberLong") ||
					jp.nextToken() != JsonToken.VALUE_STRING)
				{
					throw ctxt.wrongTokenException(jp, jp.getCurrentToken(), "Invalid mongo long format. Should be in format {'$numberLong' : '<value>'}.");
				}

				Long result = jp.getValueAsLong();

				jp.nextToken();	// Skip end object

				return result;
			}
			else
			{
				return jp.getValueAsLong();
			}
		}
	}

	public static class MongoExtendedJsonBigIntegerSerializer extends StdScalarSerializer<BigInteger>
	{
		protected MongoExtendedJsonBigIntegerSerializer()
		{
			super(BigInteger.class);
		}

		/**
		 * Writes a plain JSON string with no $numberLong wrapper, which keeps digits beyond the
		 * long range. For example, 12345678901234567890 is written as "12345678901234567890".
		 */
		@Override
		public void serialize(BigInteger value, JsonGenerator jgen, SerializerProvider provider) throws IOException, JsonProcessingException
		{
			jgen.writeString(value.toString());
		}
	}

	public static class MongoExtendedJsonBigIntegerDeserializer extends StdScalarDeserializer<BigInteger>
	{
		protected MongoExtendedJsonBigIntegerDeserializer()
		{
			super(BigInteger.class);
		}

		/**
		 * Accepts either a string or an integer token and parses its text. For example, "-17" or
		 * -17 gives -17. A string that is not numeric makes the BigInteger constructor throw
		 * NumberFormatException.
		 */
		@Override
		public BigInteger deserialize(JsonParser jp, DeserializationContext ctxt) throws IOException
		{
			if (jp.getCurrentToken() != JsonToken.VALUE_STRING && jp.getCurrentToken() != JsonToken.VALUE_NUMBER_INT)
			{
				throw ctxt.wrongTokenException(jp, jp.getCurrentToken(), "Invalid mongo big integer format. Should be string or int.");
			}

			return new BigInteger(jp.getValueAsString());
		}
	}

	public static class MongoExtendedJsonBigDecimalSerializer extends StdScalarSerializer<BigDecimal>
	{
		protected MongoExtendedJsonBigDecimalSerializer()
		{
			super(BigDecimal.class);
		}

		/**
		 * Writes toString as a JSON string, which keeps the scale. For example, 1.50 is written as
		 * "1.50", while a value such as 1E+3 keeps its exponent notation.
		 */
		@Override
		public void serialize(BigDecimal value, JsonGenerator jgen, SerializerProvider provider) throws IOException, JsonProcessingException
		{
			jgen.writeString(value.toString());
		}
	}

	public static class MongoExtendedJsonBigDecimalDeserializer extends StdScalarDeserializer<BigDecimal>
	{
		protected MongoExtendedJsonBigDecimalDeserializer()
		{
			super(BigDecimal.class);
		}

		/**
		 * Parses the token's text, so the float 1.50 or the string "1.50" gives scale 2, and
		 * "1E+3" round-trips from the serializer's exponent form.
		 */
		@Override
		public BigDecimal deserialize(JsonParser jp, DeserializationContext ctxt) throws IOException
		{
			if (jp.getCurrentToken() != JsonToken.VALUE_STRING && jp.getCurrentToken() != JsonToken.VALUE_NUMBER_FLOAT && jp.getCurrentToken() != JsonToken.VALUE_NUMBER_INT)
			{
				throw ctxt.wrongTokenException(jp, jp.getCurrentToken(), "Invalid mongo big decimal format. Should be string or number.");
			}

			return new BigDecimal(jp.getValueAsString());
		}
	}


	public static class MongoExtendedJsonOidSerializer extends StdScalarSerializer<String>
	{
		protected MongoExtendedJsonOidSerializer()
		{
			super(String.class);
		}

		/**
		 * Writes the id as a plain JSON string with no $oid wrapper, although the deserializer
		 * also accepts the wrapped form.
		 */
		@Override
		public void serialize(String value, JsonGenerator jgen, SerializerProvider provider) throws IOException, JsonProcessingException
		{
			jgen.writeString(value);
		}
	}

	public static class MongoExtendedJsonOidDeserializer extends StdScalarDeserializer<String>
	{
		protected MongoExtendedJsonOidDeserializer()
		{
			super(String.class);
		}

		/**
		 * Accepts {"$oid":"<value>"} or a bare token. In the bare case getText returns the token's
		 * text, so an integer 5 becomes "5".
		 */
		@Override
		public String deserialize(JsonParser jp, DeserializationContext ctxt) throws IOException
		{
			// The expected extended JSON format looks like:
			// { "_id" : { "$oid" : "<value>" } }
			if (jp.getCurrentToken() == JsonToken.START_OBJECT)
			{
				if (jp.nextToken() != JsonToken.FIELD_NAME ||
					!jp.getCurrentName().equals("$oid") ||
					jp.nextToken() != JsonToken.VALUE_STRING)
				{
					throw ctxt.wrongTokenException(jp, jp.getCurrentToken(), "Invalid mongo oid format. Should be in format {'$oid' : '<value>'}.");
				}

				String result = jp.getText();

				// Moves onto END_OBJECT so the parser ends on the last token of the wrapper, as in
				// the date deserializers.
				jp.nextToken();	// Skip end object

				return result;
			}
			else
			{
				return jp.getText();
			}
		}
	}
}
