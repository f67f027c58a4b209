/*
 * Provides auto-completion for Mongo DSL scripts. `complete` asks a `MongoCallParser` for a
 * completion. When parsing stops with a `MongoCompletionException`, it uses that exception's call
 * sequence and prefix to suggest collection names and methods (when no call has been parsed yet)
 * or methods of the class the call chain resolves to. If no parser was supplied, one is created
 * from the first callable and reused afterwards, so later calls with another callable keep the
 * first parser. Suggestions are gathered through `DSLCompletion.buildPrefixAndCompletion` and then
 * compressed.
 */
package com.alvitra.lib.nosql.mongo.dsl;

import com.mongodb.client.MongoCollection;
import com.alvitra.Trace;
import com.alvitra.lib.nosql.mongo.client.MongoFactoryConnectionService;
import com.alvitra.lib.nosql.mongo.dsl.parser.MongoCallParser;
import com.alvitra.lib.nosql.mongo.dsl.parser.MongoCallSequence;
import com.alvitra.lib.nosql.mongo.dsl.parser.MongoCompletionException;
import com.alvitra.sef.evtrigger.function.fields.FieldsMethodsAllowedForCompletion;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.completion.DSLCompletion;
import com.alvitra.slex.lang.completion.MethodSuggestion;
import com.alvitra.slex.lang.completion.ScriptCompleter;
import com.alvitra.slex.lang.completion.SuggestionGroup;
import com.alvitra.slex.lang.completion.TokenSuggestion;
import com.alvitra.tools.console.autocompletion.CompoundCompleter;
import com.alvitra.tools.parser.ParserException;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public class MongoCompleter implements ScriptCompleter<MongoFactoryConnectionService> {
	
	private MongoCallParser parser;
	
	public MongoCompleter() {
	}
	
	public MongoCompleter(MongoCallParser parser) {
		this.parser = parser;
	}
	
	@Override
	public DSLCompletion complete(String script, String postCaretScript, MongoFactoryConnectionService callable, MFSession session) {
		if (parser == null) {
			try {
				parser = new MongoCallParser(callable);
				parser.setParseDBPrefix(false);
			} catch (ParserException e) {
				Trace.logError(this, "Failed to create mongo parser. Cause: " + e.getMessage());
				// The parser field stays null on failure, so the next call tries to create it
				// again.
				return null;
			}
		}
		DSLCompletion completion = parser.complete(script);
		// Only completion exceptions are reworked; any other completion is returned as the parser
		// produced it.
		if (completion != null && completion.getException() instanceof MongoCompletionException) {
			MongoCompletionException exception = (MongoCompletionException)completion.getException();
			MongoCallSequence calls = exception.getCalls();
			String prefix = exception.getPrefix();
			if (calls.isEmpty()) {
				completion = CompoundCompleter.mergeCompletions("", completeCollections(calls, prefix, callable), completeMethods(calls, prefix));
			} else if (prefix!=null && prefix.length()>0 || (script != null && script.trim().endsWith("."))) {
				completion = completeMethods(calls, prefix);
			}
			if (completion != null) {
				// The exception is cleared so the caller sees the reworked completion as a
				// success.
				completion.setException(null);
			}
		}
		return completion; 
	}
	
	/**
	 * A null prefix makes `startsWith` throw, which ends in the catch below and becomes an error
	 * completion.
	 */
	private DSLCompletion completeCollections(MongoCallSequence calls, String prefix, MongoFactoryConnectionService callable) {
		DSLCompletion completion = null;
		try {
			List<String> allCollections = new ArrayList<String>();
			for (String collection: callable.getConnection().listCollections()) { 
				if (collection.startsWith(prefix)) {
					allCollections.add(collection);
				}
			}
			completion = DSLCompletion.buildPrefixAndCompletion(prefix, allCollections);
			if (completion != null) {
				for (String collection: allCollections) {
					completion.addSuggestion(new TokenSuggestion(collection, SuggestionGroup.COLLECTION).setOffset(prefix));
				}
				completion.checkAndCompress();
				completion.moveSingleSuggestionToCompletion();
				// With neither a completion nor suggestions left, "." is offered as the
				// completion.
				if (completion.getCompletion() == null && completion.getSuggestions().size() == 0) {
					completion.setCompletion(new TokenSuggestion("."));
				}
			}
		} catch (Exception e) {
			Trace.logError(this, "Failed to complete mongo script. Cause: " + e.getMessage());
			// Errors are returned inside the completion rather than thrown, keeping only the
			// message.
			completion = new DSLCompletion(new Exception(e.getMessage()));
		}
		return completion;
	}
	
	/**
	 * Hides only the single-`Class`-parameter `find` overload declared on `MongoCollection` types;
	 * every other method is allowed here.
	 */
	private boolean isMethodAllowed(Method method) {
		if (MongoCollection.class.isAssignableFrom(method.getDeclaringClass())) {
			// Hide the collection's find(Class) overload
			if (method.getName().equals("find") && method.getParameterCount() == 1 && method.getParameterTypes()[0] == Class.class) {
				return false;
			}
		}
		return true;
	}
		
	/**
	 * The `TreeSet` removes duplicate names and sorts them to compute the shared prefix, while
	 * `allMethods` keeps every overload so each gets its own suggestion.
	 */
	private DSLCompletion completeMethods(MongoCallSequence calls, String prefix) {
		DSLCompletion completion = null;
		Class<?> resultClass = calls.resolveResultClass(parser.getExternalParserContext());
		Set<String> allMethodsTrc = new TreeSet<String>();
		List<Method> allMethods = new ArrayList<Method>();
		for (Method method: resultClass.getMethods()) {
			if (method.getName().startsWith(prefix) && isMethodAllowed(method) && 
					FieldsMethodsAllowedForCompletion.isMethodAllowed(resultClass, method, false)) {
				allMethodsTrc.add(method.getName());
				allMethods.add(method);
			}
		} 
		completion = DSLCompletion.buildPrefixAndCompletion(prefix, new ArrayList<String>(allMethodsTrc));
		if (completion != null) { 
			for (Method method: allMethods) {
				MethodSuggestion sugg = new MethodSuggestion(method.getName(), method.getReturnType().getSimpleName(), SuggestionGroup.METHOD);
				sugg.setOffset(prefix);
				int ind = 0;
				for (Class<?> methodPar:method.getParameterTypes()) {
					// Arguments are named `a1`, `a2`, … by position and typed by simple class
					// name; for example, `find(Bson)` gives one argument `a1` of type `Bson`.
					sugg.addArgument(new MethodSuggestion.MethodArgument("a"+(++ind), new String[] {methodPar.getSimpleName()}));
				}				
				completion.addSuggestion(sugg);
			}
			completion.checkAndCompress();
			completion.moveSingleSuggestionToCompletion();
		}
		return completion;
	}
	
}
