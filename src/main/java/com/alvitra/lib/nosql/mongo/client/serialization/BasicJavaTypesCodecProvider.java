/*
 * Supplies BSON codecs for four JDK value types: Timestamp and Date are stored through their
 * epoch-millisecond value as BSON date-times, and BigDecimal and BigInteger through their toString
 * text as BSON strings. get picks the type by exact class and builds a new codec from an encode
 * lambda and a decode lambda through the private codec helper; any other class yields null.
 */
package com.alvitra.lib.nosql.mongo.client.serialization;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Date;
import java.sql.Timestamp;
import java.util.function.BiConsumer;
import java.util.function.Function;

import org.bson.BsonReader;
import org.bson.BsonWriter;
import org.bson.codecs.Codec;
import org.bson.codecs.DecoderContext;
import org.bson.codecs.EncoderContext;
import org.bson.codecs.configuration.CodecProvider;
import org.bson.codecs.configuration.CodecRegistry;

/**
 * Codecs for the Java values the Jackson codec puts into documents as they are and the driver has no codec for:
 * java.sql.Timestamp and java.sql.Date as BSON date-times, BigDecimal and BigInteger as strings.
 */
public class BasicJavaTypesCodecProvider implements CodecProvider
{
	@SuppressWarnings("unchecked")
	@Override
	public <T> Codec<T> get(Class<T> clazz, CodecRegistry registry)
	{
		// Exact class comparison, so subclasses of these types get no codec from here.
		if (clazz == Timestamp.class)
		{
			// getTime keeps only whole milliseconds, so a Timestamp's nanoseconds below one
			// millisecond are lost on a round trip.
			return (Codec<T>) codec(Timestamp.class, (writer, value) -> writer.writeDateTime(value.getTime()),
					reader -> new Timestamp(reader.readDateTime()));
		}
		if (clazz == Date.class)
		{
			return (Codec<T>) codec(Date.class, (writer, value) -> writer.writeDateTime(value.getTime()),
					reader -> new Date(reader.readDateTime()));
		}
		if (clazz == BigDecimal.class)
		{
			// toString may give scientific notation, such as 1E+3, which the string constructor
			// reads back with the same scale.
			return (Codec<T>) codec(BigDecimal.class, (writer, value) -> writer.writeString(value.toString()),
					reader -> new BigDecimal(reader.readString()));
		}
		if (clazz == BigInteger.class)
		{
			return (Codec<T>) codec(BigInteger.class, (writer, value) -> writer.writeString(value.toString()),
					reader -> new BigInteger(reader.readString()));
		}
		return null;
	}

	/**
	 * Adapts one encoder and decoder pair into a Codec that ignores both contexts and reports
	 * clazz as its encoder class.
	 */
	private static <T> Codec<T> codec(Class<T> clazz, BiConsumer<BsonWriter, T> encoder, Function<BsonReader, T> decoder)
	{
		return new Codec<T>()
		{
			@Override
			public void encode(BsonWriter writer, T value, EncoderContext encoderContext)
			{
				encoder.accept(writer, value);
			}

			@Override
			public T decode(BsonReader reader, DecoderContext decoderContext)
			{
				// The decoder's readDateTime or readString fails when the stored BSON type
				// differs, for example a date held as a string.
				return decoder.apply(reader);
			}

			@Override
			public Class<T> getEncoderClass()
			{
				return clazz;
			}
		};
	}
}
