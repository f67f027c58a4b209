/*
 * Represents a Mongo method argument whose value comes from an external expression that is
 * evaluated only at execution time. castTo or setClass fixes the parameter type in clazz, and
 * execute uses that type to turn the evaluated value into a document, a Bson value or a class
 * loaded from a semantic type name. Without a fixed type, execute returns the value after only the
 * optional converter and timestamp steps. lastValueClass records the class seen by the most recent
 * execute.
 */
package com.alvitra.lib.nosql.mongo.dsl.parser.external;

import com.alvitra.ds.types.TimestampData;
import com.alvitra.lib.nosql.mongo.client.MongoFactoryConnectionService;
import com.alvitra.lib.nosql.mongo.client.serialization.JsonExtendedConverter;
import com.alvitra.lib.nosql.mongo.dsl.parser.MongoMethodArgument;
import com.alvitra.lib.utils.ClassUtils;
import com.alvitra.repository.types.SemanticType;
import com.alvitra.runtime.RuntimeContext;
import com.alvitra.sef.evtrigger.function.types.TypeFactory;
import com.alvitra.sef.factory.connection.external.ExternalExecutionContext;
import com.alvitra.sef.factory.connection.external.ExternalResolveTypeContext;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.bson.Document;
import org.bson.conversions.Bson;

public class MongoMethodExternalArgument implements MongoMethodArgument {
  private Object expression;
  private Class<?> clazz;
  private JsonExtendedConverter converter = null;
  private Class<?> lastValueClass;

  public MongoMethodExternalArgument(Object expression) {
    this.expression = expression;
  }

  public void setConverter(JsonExtendedConverter converter) {
    this.converter = converter;
  }

  /**
   * Until a type is fixed, the answer is whatever the context resolves for the expression.
   */
  public Class<?> resolveType(ExternalResolveTypeContext resolveTypeContext) {
    if (clazz == null) {
      return resolveTypeContext.resolveType(expression);
    }
    return clazz;
  }

  /**
   * Both types are unboxed first so boxed and primitive forms match. The cast is accepted for the
   * same type, for Object unless Class is already fixed, for Document or Bson from any type, and
   * for Class only from String; e.g. Integer to int or String to Class gives this, Integer to
   * Class gives null.
   */
  public MongoMethodArgument castTo(Class<?> clazz, ExternalResolveTypeContext resolveTypeContext) {
    Class<?> fromClass = resolveTypeContext.resolveType(expression);

    clazz = TypeFactory.unwrapBoxer(clazz);
    fromClass = TypeFactory.unwrapBoxer(fromClass);

    if ((clazz == fromClass) ||
        (clazz == Object.class && this.clazz != Class.class) ||
        clazz == Document.class || clazz == Bson.class || (clazz == Class.class && fromClass == String.class)) {

      this.clazz = clazz;
      return this;
    }
    return null;
  }

  public void setClass(Class<?> clazz) {
    this.clazz = clazz;
  }

  public Object execute(MongoFactoryConnectionService service, ExternalExecutionContext executionContext) throws Exception {
    Object value = executionContext.getValue(expression);

    if (converter != null) {
      value = converter.convert(value);
    }
    if (value instanceof TimestampData) {
      // Adds the zone to the milliseconds as seconds times 1000; e.g. 1000 ms with zone 3600 gives
      // a Date at 3,601,000 ms.
      value = new Date(((TimestampData) value).getMilliseconds() + ((TimestampData) value).getZone()*1000);
    }
    // Taken after the converter and timestamp steps but before the type-based conversion below; a
    // null value leaves it null.
    lastValueClass = value != null ? value.getClass() : null;
    // Object and Document are handled the same way, both turned into a document by the connection.
    if (clazz == Object.class || clazz == Document.class) {
      value = service.getConnection().toDocument(value);
    } else if (clazz == Bson.class) {
      value = (service.getConnection().toBson(value));
    } else if (clazz == Class.class) {
      // For Class the value must be a String naming a semantic type in the runtime cache; a
      // non-string or an unknown name throws, otherwise the class is loaded with the execution
      // context's class loader.
      if (!(value instanceof String)) {throw new Exception("Expected semantic type argument of type string but passed " + value);}
      SemanticType semanticType = RuntimeContext.getInstance().getSemanticTypeCache().lookupSemanticType((String)value);
      if (semanticType == null) { throw new Exception("Semantic type '" + (String)value + "' doesn't exist."); }
      value = ClassUtils.loadClass(semanticType.getClassName(), executionContext.getClassLoader());
    }
    return value;
  }

  public Object getExpression() {
    return expression;
  }

  public void toString(StringBuilder builder) {
    builder.append(expression);
  }

  public List<Object> getExternalExpressions() {
    // Builds a new single-element list on every call, so callers may change it.
    List<Object> result = new ArrayList<>();
    result.add(expression);
    return result;
  }

  /**
   * Null until execute has run, or when the last evaluated value was null.
   */
  public Class<?> getLastValueClass() {
    return lastValueClass;
  }

  public String toString() {
    StringBuilder builder = new StringBuilder();
    toString(builder);
    return builder.toString();
  }
}
