/*
 * Represents one method call from the Mongo DSL and runs it by reflection on whatever object the
 * previous step produced. lookupMethod scans the target class's public methods for a matching name
 * and parameter count, and asks each argument to cast itself to the parameter type. execute
 * evaluates the cast arguments against the execution context and invokes the method. A
 * FindIterable result then goes through invokeBatchSize, which applies the context fetch size as a
 * batchSize call. resolveResultClass uses the same lookup to report the return type without
 * invoking anything.
 */
package com.alvitra.lib.nosql.mongo.dsl.parser;

import com.mongodb.MongoException;
import com.mongodb.client.FindIterable;
import com.alvitra.Trace;
import com.alvitra.lib.nosql.mongo.client.MongoFactoryConnectionService;
import com.alvitra.lib.nosql.mongo.dsl.parser.external.MongoMethodExternalArgument;
import com.alvitra.lib.utils.Pair;
import com.alvitra.sef.factory.connection.external.ExternalExecutionContext;
import com.alvitra.sef.factory.connection.external.ExternalResolveTypeContext;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

/**
 * This class represents method call
 * It holds: method name, arguments
 */
public class MongoMethodCall implements MongoCall {

    private String methodName;
    private List<MongoMethodArgument> arguments = new ArrayList<>();
    /**
     * True for calls built by the parser; cleared only on the internal batchSize call, because
     * batchSize itself returns a FindIterable and would otherwise trigger another batchSize call
     * on its own result, endlessly.
     */
    private boolean setBatchSize = true;

    public MongoMethodCall( String methodName ) {
        this.methodName = methodName;
    }

    public String getMethodName() {
        return methodName;
    }

    /**
     * Arguments are kept in parse order, which must match the parameter order of the target
     * method; returns this so calls can be chained.
     */
    public MongoMethodCall addArgument( MongoMethodArgument argument ) {
        arguments.add( argument );
        return this;
    }

    public List<MongoMethodArgument> getArguments() {
        return arguments;
    }

    @Override
    public Class<?> resolveResultClass( Class<?> clazz,
                                        ExternalResolveTypeContext executionResolveTypeContext ) {

        // A null result means no public method accepted these arguments; the caller gets null
        // rather than an exception.
        Pair<Method, List<MongoMethodArgument>> entry = lookupMethod( clazz, executionResolveTypeContext );
        if ( entry == null ) {
            return null;
        }

        return entry.first.getReturnType();
    }

    @Override
    public Object execute( MongoFactoryConnectionService service,
                           Object object,
                           final ExternalExecutionContext executionContext ) throws Exception {

        if ( object == null ) {
            throw new Exception( "Failed to execute method '" + toString() + "' on null object." );
        }

        Class<?> clazz = object.getClass();
        Pair<Method, List<MongoMethodArgument>> entry = lookupMethod( clazz, executionContext );

        if ( entry == null ) {

            Trace.logDebug( this, "Method '" + toString() + "' not found in class '" + clazz + "'." );
            throw new Exception( "Method '" + toString() + "' not found." );
        }

        // Parameters come from the cast arguments returned by the lookup, not the parsed ones, so
        // a literal that became a typed argument is executed in its converted form.
        Object[] params = new Object[ entry.second.size() ];
        for ( int i = 0; i < entry.second.size(); i++ ) {

            // special case for toJson, whose first argument is taken from the external context as is
            if ( i == 0 && entry.second.get( i ) instanceof MongoMethodExternalArgument &&
            entry.first.getName().equals( "toJson" ) ) {

                // For toJson the external value is passed as is, without executing the argument.
                params[ i ] = executionContext.getValue( ( ( MongoMethodExternalArgument ) entry.second.get( i ) ).getExpression() );
            } else {

                params[ i ] = entry.second.get( i ).execute( service, executionContext );
            }
        }

        try {
            // Allows the call when a public method is declared on a class that is not itself
            // public, which plain reflection would refuse.
            entry.first.setAccessible( true );

            Object result = entry.first.invoke( object, params );
            // Void.class lets callers tell a void method apart from a method that returned null.
            if(result == null && entry.first.getReturnType().equals(void.class)) {
                result = Void.class;//NOSONAR convert null to Void java class type to specify void return type
            }

            return invokeBatchSize( service, result, executionContext );

        } catch ( IllegalAccessException | IllegalArgumentException exception ) {

            throw new Exception( "Failed to execute method '" + toString() + "'. Cause : " + exception.getMessage() );
        } catch ( InvocationTargetException exception ) {

            // Driver exceptions are rethrown unchanged so callers keep the MongoException type;
            // any other cause is wrapped with only its message.
            if ( exception.getTargetException() instanceof MongoException ) {
                throw ( MongoException ) exception.getTargetException();
            } else {
                throw new Exception( "Failed to execute method '" + toString() + "'. Cause : " +
                                             exception.getTargetException().getMessage() );
            }
        }
    }

    private Object invokeBatchSize( MongoFactoryConnectionService service, Object object,
                                    ExternalExecutionContext executionContext ) throws Exception {
        // Example: with fetch size 100, a find call returning a FindIterable is followed by
        // batchSize(100) with an int argument; a fetch size of 0 or less, or any other result
        // type, is returned untouched.
        if ( setBatchSize && executionContext.getFetchSize() > 0 &&
                object instanceof FindIterable ) {

            object = new MongoMethodCall( "batchSize" ).setBatchSize( false ).
                    addArgument( new MongoMethodTypedArgument( int.class, executionContext.getFetchSize() ) ).
                    execute( service, object, executionContext );
        }

        return object;
    }

    private MongoMethodCall setBatchSize( boolean setBatchSize ) {
        this.setBatchSize = setBatchSize;
        return this;
    }

    private Pair<Method, List<MongoMethodArgument>> lookupMethod( Class<?> clazz,
                                                                  ExternalResolveTypeContext executionResolveTypeContext ) {
        List<Pair<Method, List<MongoMethodArgument>>> methods = new ArrayList<>();
        for ( Method method : clazz.getMethods() ) {

            if ( Modifier.isPublic( method.getModifiers() ) && method.getName().equals( methodName ) &&
                    method.getParameterTypes().length == arguments.size() ) {

                // candidate found by name and argument count, check the arguments
                boolean matches = true;

                List<MongoMethodArgument> newArguments = new ArrayList<>();

                // check that it is possible to cast each argument
                for ( int i = 0; i < method.getParameterTypes().length; i++ ) {
                    Class<?> type = method.getParameterTypes()[ i ];
                    // castTo returns null when the argument cannot serve this parameter, and may
                    // return a different argument object, such as a typed argument for a literal.
                    newArguments.add( arguments.get( i ).castTo( type, executionResolveTypeContext ) );

                    if ( newArguments.get( i ) == null ) {
                        matches = false;
                        break;
                    }
                }

                if ( matches ) {

                    methods.add( new Pair<>( method, newArguments ) );
                }
            }
        }

        if ( methods.size() == 0 ) {
            return null;
        }

        // if more than 1 method is found, log a warning and return first
        if ( methods.size() != 1 ) {

            Trace.logDebug( this, "WARNING: More than one method found for '" + toString() + "' for class '" +
                    clazz.getName() + "'. Use first one." );
        }

        return methods.get( 0 );
    }

    @Override
    public void toString( StringBuilder builder ) {

        // Produces text such as find('name',5) for logs and error messages.
        builder.append( methodName ).append( "(" );

        boolean first = true;
        for ( MongoMethodArgument argument : arguments ) {

            if ( !first ) {

                builder.append( "," );
            }

            argument.toString( builder );

            first = false;
        }

        builder.append( ")" );
    }

    @Override
    public String toString() {

        StringBuilder builder = new StringBuilder();
        toString( builder );
        return builder.toString();
    }
}
