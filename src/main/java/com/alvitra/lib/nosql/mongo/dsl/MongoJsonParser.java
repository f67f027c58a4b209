/*
 * Hooks into JSON parsing to unwrap MongoDB extended-JSON wrapper objects into plain values before
 * they are mapped to SDO types. Single-key objects with $oid (only under "_id"), $date, $timestamp
 * or $numberLong, and two-key objects with $binary and $type, are replaced by their inner value.
 * Except for $oid, an SDO type is recorded for the node's path in the types map. When the path
 * already has a type, the inner value is kept raw and no type is written, so user-supplied types
 * take precedence. Any other node is returned unchanged.
 */
package com.alvitra.lib.nosql.mongo.dsl;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.LongNode;
import com.fasterxml.jackson.databind.node.TextNode;
import com.alvitra.Trace;
import com.alvitra.omf.xsd.JsonParser;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

@SuppressWarnings("unused")
public class MongoJsonParser extends JsonParser
{

	protected JsonNode onBeforeParse(String aInNodeName, JsonNode aInNode, String aInPath, Map<String, String> aTypesMap)
	{
		JsonNode result = aInNode;
		JsonNode tmp;
		if(aInNode.isObject() && aInNode.size() == 1)
		{
			// The text inside $oid replaces the _id object, and no type is recorded for it.
			if(aInNodeName.equals("_id"))
			{
				tmp = aInNode.get("$oid");
				if(tmp != null && tmp.isTextual()) result = tmp;
			}
			else if((tmp = aInNode.get("$date")) != null)
			{
				result = tmp;
				if(!aTypesMap.containsKey(aInPath))
				{
					// $date is read as epoch milliseconds and formatted in the JVM's default time
					// zone. For example, 0 becomes "1970-01-01 00:00:00" under UTC.
					aTypesMap.put(aInPath, "date");
					try
					{
						String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(
								new Date(tmp.asLong()));
						result = new TextNode(time);
					} catch (Exception ignore)
					{
						Trace.logError(this, "Failed to get $date as long.");
					}
				}
			}
			else if((tmp = aInNode.get("$timestamp")) != null)
			{
				// Only the "t" field is used. It is taken as seconds and multiplied by 1000 for
				// Timestamp, so t=60 gives 60000 ms. A $timestamp without "t" is replaced by the
				// wrapper's content as is.
				if(tmp.isObject() && tmp.has("t"))
				{
					result = tmp.get("t");
					if(!aTypesMap.containsKey(aInPath))
					{
						aTypesMap.put(aInPath, "SqlTimestamp");
						try
						{
							String time = new Timestamp(result.asLong() * 1000).toString();
							result = new TextNode(time);
						} catch (Exception ignore)
						{
							Trace.logError(this, "Failed to get $timestamp as long.");
						}
					}
				}
				else
					result = tmp;
			}
			else if((tmp = aInNode.get("$numberLong")) != null)
			{
				result = tmp;
				if(!aTypesMap.containsKey(aInPath))
				{
					aTypesMap.put(aInPath, "long");
					// The $numberLong value is converted with asLong into a numeric LongNode typed
					// "long".
					result = new LongNode(result.asLong());
				}
			}
		}
		else if(aInNode.isObject() && aInNode.size() == 2)
		{
			tmp = null;
			// Recognised only when both $binary and $type are present. The path is typed "byte[]"
			// and the binary node's text is kept as a text node.
			if((tmp = aInNode.get("$binary")) != null && aInNode.get("$type") != null)
			{
				result = tmp;
				if(!aTypesMap.containsKey(aInPath))
				{
					aTypesMap.put(aInPath, "byte[]");
					try
					{
						result = new TextNode(tmp.asText());
					} catch (Exception ignore)
					{
						Trace.logError(this, "Failed to get $date as long.");
					}
				}
			}
		}
		return result;
	}
}
