/*
 * Exposes a MongoDB connection service as a set of DSL commands: listing collections, describing
 * the server, showing versions, getting and setting fetch size, data object notation, runtime
 * context, running `db.` scripts, and generating EDL from a sample document. The constructor
 * registers all ten operations and then calls activate with the same service. Each command turns
 * the parsed DSLStatement into a small Definition statement in convertDslToSl, and later runs it
 * in onInvoke against the service's connection. The `db.` command and the query form of `create
 * sdo from collection` both parse text with MongoCallParser and execute it with a context that
 * carries the session's data, including its fetch size. MongoException during execution is turned
 * into a response by MongoSLResponseBuilder rather than thrown.
 */
package com.alvitra.lib.nosql.mongo.dsl;

import com.mongodb.MongoException;
import com.alvitra.Trace;
import com.alvitra.lib.concurrent.FabricThreadManager;
import com.alvitra.lib.nosql.mongo.client.MongoClientConnection;
import com.alvitra.lib.nosql.mongo.client.MongoFactoryConnectionService;
import com.alvitra.lib.nosql.mongo.client.Version;
import com.alvitra.lib.nosql.mongo.dsl.parser.MongoCallParser;
import com.alvitra.lib.nosql.mongo.dsl.parser.MongoCallSequence;
import com.alvitra.omf.java.Utils;
import com.alvitra.omf.xsd.EdlGenerator;
import com.alvitra.runtime.RuntimeContext;
import com.alvitra.runtime.mf.operation.ShowRuntimeContextOperation;
import com.alvitra.runtime.mf.operation.edl.AbstractCreateSdoFromXsdXmlOperation;
import com.alvitra.runtime.mf.operation.edl.AbstractCreateSdoOperation;
import com.alvitra.runtime.mf.operation.edl.CreateSdoFromJsonOperation;
import com.alvitra.sdo.operation.AbstractSLStatement;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.PseudoSLResponse;
import com.alvitra.sdo.operation.SLMessage;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sdo.rowset.RowMetaData;
import com.alvitra.sdo.rowset.RowSet;
import com.alvitra.sef.dispatcher.AbstractOperation;
import com.alvitra.sef.factory.connection.AbstractGetFetchSizeOperation;
import com.alvitra.sef.factory.connection.AbstractSetFetchSizeOperation;
import com.alvitra.sef.factory.connection.external.ExternalExecutionContext;
import com.alvitra.slex.AbstractDSLProvider;
import com.alvitra.slex.GetDataObjectNotationOperation;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.SLSessionData;
import com.alvitra.slex.SetDataObjectNotationOperation;
import com.alvitra.slex.lang.AbstractDSLOperation;
import com.alvitra.slex.lang.DSLStatement;
import com.alvitra.slex.lang.OperationTag;
import com.alvitra.slex.lang.completion.DSLCompletion;
import com.alvitra.slex.lang.completion.TokenSuggestion;
import com.alvitra.slex.lang.modifier.Modifier;
import com.alvitra.slex.lang.parameter.ExpressionParameter;
import com.alvitra.slex.lang.parameter.IdentifierParameter;
import com.alvitra.tools.lexer.BufferUtils;
import com.alvitra.tools.parser.AbstractParserException;
import com.alvitra.tools.parser.ParserException;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.bson.Document;

class MongoFactoryConnectionDSLProvider extends AbstractDSLProvider<MongoFactoryConnectionService>
{
	/**
	 * Provider name passed to the base class constructor.
	 */
	private final static String NAME = "MongoFactoryConnectionDSLProvider";

	MongoFactoryConnectionDSLProvider(MongoFactoryConnectionService aCallable)
	{
		super(NAME, aCallable);
		registerOperation(new MongoFactoryConnectionListCollectionsOperation());
		registerOperation(new MongoFactoryConnectionDbOperation());
		registerOperation(new MongoFactoryConnectionCreateSdoFromCollectionOperation());
		registerOperation(new MongoFactoryConnectionDescribeServerOperation());
		registerOperation(new MongoFactoryConnectionShowVersionOperation());
		registerOperation(new MongoFactoryConnectionSetFetchSizeOperation());
		registerOperation(new MongoFactoryConnectionGetFetchSizeOperation());
		registerOperation(new SetDataObjectNotationOperation());
		registerOperation(new GetDataObjectNotationOperation());
		registerOperation(new ShowRuntimeContextOperation());
		activate(aCallable);
	}

	@Override
	protected RuntimeContext getRuntimeContext()
	{ return RuntimeContext.getInstance(); }

	@Override
	protected String getTagsFilePrefix()
	{ return "MongoConnection"; }

	/**
	 * Common base for the Mongo-specific commands. It adds the "mongodb" tag to every syntax it
	 * creates and routes invoke through the abstract onInvoke.
	 */
	abstract static class AbstractMongoFactoryConnectionOperation extends AbstractDSLOperation<MongoFactoryConnectionService>
	{
		@Override
		protected void createDSLSyntax(String aSyntax)
		{
			// The base call runs first, and the tag is then added to the syntax it sets up.
			super.createDSLSyntax(aSyntax);
			syntax.addTag("mongodb");
		}

		@Override
		public SLResponse invoke(SLStatement aSLStatement, MFSession aMFSession, long aTimeout) throws Exception
		{
			try
			{
				return onInvoke(aSLStatement, aMFSession, aTimeout);
			}
			catch(Exception e)
			{
				// Parser exceptions pass through unchanged, so they keep their type and position
				// data. Any other exception is replaced by a plain Exception that carries only the
				// message, so the original type and cause are dropped.
				if(e instanceof AbstractParserException)
					throw e;
				throw new Exception(e.getMessage());
			}
		}

		protected abstract SLResponse onInvoke(SLStatement aSLStatement, MFSession aMFSession, long aTimeout)
				throws Exception;

		protected void doRaiseSLMessage(SLMessage aMessage)
		{ AbstractOperation.raiseSLMessage(aMessage); }
	}

	static class MongoFactoryConnectionListCollectionsOperation extends AbstractMongoFactoryConnectionOperation
	{
		public final static String NAME = "list collections";

		static class Definition extends com.alvitra.sdo.operation.AbstractSLStatement
		{
			protected Definition()
			{ super(NAME); }

		}

		public MongoFactoryConnectionListCollectionsOperation()
		{
			createDSLSyntax(NAME);
			syntax.setAction("LIST COLLECTIONS");
			syntax.setDescription("Returns list of collections.");
		}

		@Override
		public SLStatement convertDslToSl(DSLStatement aDSLStatement) throws ParsingException
		{
			return new Definition();
		}

		@Override
		protected SLResponse onInvoke(SLStatement aSlStatement, MFSession aMFSession, long aTimeout) throws Exception
		{
			RowSet result = new RowSet(createResultDescriptor());
			// Each collection name becomes one single-column row. An empty database yields a row
			// set with only the header.
			for(String name : ((MongoFactoryConnectionService)callable).getConnection().listCollections())
				result.addToRowSet(new Object[]{name});

			return new com.alvitra.sdo.operation.SLResponse(result);

		}

		static RowMetaData createResultDescriptor()
		{
			RowMetaData result = new RowMetaData(10);
			addColumn(result, "Collection Name");
			return result;
		}
	}

	static class MongoFactoryConnectionDescribeServerOperation extends AbstractMongoFactoryConnectionOperation
	{
		public final static String NAME = "describe server";

		static class Definition extends AbstractSLStatement
		{
			protected Definition()
			{ super(NAME); }

		}

		public MongoFactoryConnectionDescribeServerOperation()
		{
			createDSLSyntax(NAME);
			syntax.setAction("DESCRIBE SERVER");
			syntax.setDescription("Describes server.");
		}

		@Override
		public SLStatement convertDslToSl(DSLStatement aDSLStatement) throws ParsingException
		{
			return new Definition();
		}

		@Override
		protected SLResponse onInvoke(SLStatement aSlStatement, MFSession aMFSession, long aTimeout) throws Exception
		{
			MongoClientConnection connection = ((MongoFactoryConnectionService)callable).getConnection();
			RowSet result = new RowSet(createResultDescriptor());
			try
			{
				// Build info is fetched before any row is added. If it or any later row throws,
				// the catch branch adds state, exception text and URL rows, so the command still
				// returns a table instead of failing.
				Document buildInfo = connection.getBuildInfo();
				result.addToRowSet(new Object[]{"Connection State", connection.getState().toString()});
				result.addToRowSet(new Object[]{"Server Version", buildInfo.getString("version")});
				result.addToRowSet(new Object[]{"URL", connection.getUrl()});
				result.addToRowSet(new Object[]{"Database Name", connection.getDatabase().getName()});
				result.addToRowSet(new Object[]{"Server System Info", buildInfo.getString("sysInfo")});
				// This value is a Boolean, not a String, so the Value column holds mixed types.
				result.addToRowSet(new Object[]{"Server Debug", buildInfo.getBoolean("debug")});
			} catch (Exception e)
			{
				result.addToRowSet(new Object[]{"Connection State", connection.getState().toString()});
				result.addToRowSet(new Object[]{"Exception", e.toString()});
				result.addToRowSet(new Object[]{"URL", connection.getUrl()});
			}
			return new com.alvitra.sdo.operation.SLResponse(result);

		}

		static RowMetaData createResultDescriptor()
		{
			RowMetaData result = new RowMetaData(10);
			addColumn(result, "Property");
			addColumn(result, "Value");
			return result;
		}
	}

	static class MongoFactoryConnectionShowVersionOperation extends AbstractMongoFactoryConnectionOperation
	{
		public final static String NAME = "show version";

		public MongoFactoryConnectionShowVersionOperation()
		{
			createDSLSyntax(NAME);
			syntax.setAction("SHOW VERSION");
			syntax.setDescription("Shows mongo client and mongo java driver versions.");
			// Tagged as a session command; the response is just the version text from Version.
			syntax.addTag(OperationTag.session);
		}

		@Override
		public SLStatement convertDslToSl(DSLStatement aDSLStatement) throws ParsingException
		{ return new Definition(); }

		@Override
		protected SLResponse onInvoke(SLStatement aSlStatement, MFSession aMFSession, long aTimeout)
				throws Exception
		{ return new com.alvitra.sdo.operation.SLResponse(Version.getVersionString()); }

		public static class Definition extends com.alvitra.sdo.operation.AbstractSLStatement
		{
			public Definition()
			{ super(NAME); }

		}
	}

	/**
	 * Empty subclasses that bind the shared fetch-size commands to this service type.
	 */
	static class MongoFactoryConnectionSetFetchSizeOperation extends AbstractSetFetchSizeOperation<MongoFactoryConnectionService>
	{}

	static class MongoFactoryConnectionGetFetchSizeOperation extends AbstractGetFetchSizeOperation<MongoFactoryConnectionService>
	{}

	static class MongoFactoryConnectionDbOperation extends AbstractMongoFactoryConnectionOperation
	{
		public final static String NAME = "db.";

		public MongoFactoryConnectionDbOperation()
		{
			createDSLSyntax(NAME);
			syntax.setAction("db.");
			// No space is allowed after "db.", so the collection or method name must follow it
			// directly.
			syntax.getAction().setNoSpacesAfter();
			// Everything after "db." up to the end of the command is captured as one expression
			// parameter, completed by MongoCompleter.
			syntax.addActionParameter(new ExpressionParameter("CollectionFunctionsPipe")
					.setCompleter(new MongoCompleter())
					.setEndDelimiterToCommandEnd());
			syntax.setNoSpacesAfter();
			syntax.setCompactSyntax("db[.<collectionName>]" +
				".<method(<argument>...)[.method(<argument>...)...]");
			syntax.setDescription("Executes Mongo DB function.");
		}

		/**
		 * Holds the raw script and the original statement. The statement is needed later to map
		 * parser error positions back onto the full command text.
		 */
		static class Definition extends AbstractSLStatement
		{
			String script;
			DSLStatement statement;

			protected Definition(String aScript, DSLStatement aDSLStatement)
			{
				super(NAME);
				script = aScript;
				statement = aDSLStatement;
			}
		}

		@Override
		public SLStatement convertDslToSl(DSLStatement aDSLStatement) throws ParsingException
		{ return new Definition(aDSLStatement.getParameter("CollectionFunctionsPipe").getValue(), aDSLStatement); }

		@Override
		protected SLResponse onInvoke(SLStatement aSlStatement, MFSession aMFSession, long aTimeout)
			throws Exception
		{
			// A new parser is built on each call. The "db." prefix is already consumed by the
			// syntax action, so the parser is told not to expect it and the script starts at the
			// collection or method name.
			MongoCallParser parser = new MongoCallParser((MongoFactoryConnectionService) callable);
			parser.setParseDBPrefix(false);
			try
			{
				MongoCallSequence seq = parser.parse(((Definition) aSlStatement).script);
				// Execution receives a context carrying the session data, so fetch-size settings
				// reach the query. The result is then shaped into a response using the same
				// session data.
				Object val = seq.execute((MongoFactoryConnectionService) callable, new ExternalExecutionContextForFetchSize(aMFSession.getSLSessionData()));
				return new MongoSLResponseBuilder((MongoFactoryConnectionService) callable)
					.build(val, aMFSession.getSLSessionData());
			} catch (ParserException e)
			{
				// Parser positions are relative to the script, so they are rebased onto the whole
				// statement. The line and column are first turned into an offset within the
				// script, then shifted by where the script starts in the statement. For example,
				// an offset of 5 in a script found at index 3 points at 8.
				if (e.getLineNumber() > 0)
				{
					String stt = ((Definition) aSlStatement).statement.getOriginalStatement();
					int paramPosition = BufferUtils.getAbsolutePosition(((Definition) aSlStatement).script, e.getLineNumber(), e.getPositionInLine() - 1);
					paramPosition += stt.indexOf(((Definition) aSlStatement).script);
					BufferUtils.setLineAndPositions(e, stt, paramPosition);
				}
				throw e;

			} catch (MongoException e)
			{
				return new MongoSLResponseBuilder((MongoFactoryConnectionService)callable).build(e);
			}
		}
	}

	/**
	 * Samples one document from a collection, converts it to JSON and generates EDL from it. The
	 * sample is either the collection's first document or the first result of an optional query.
	 */
	static class MongoFactoryConnectionCreateSdoFromCollectionOperation extends AbstractMongoFactoryConnectionOperation
	{
		public final static String NAME = "create sdo from collection";

		public MongoFactoryConnectionCreateSdoFromCollectionOperation()
		{
			createDSLSyntax(NAME);
			syntax.setAction(NAME);
			syntax.addActionParameter(new IdentifierParameter("CollectionName").setExcludedDelimiters("."));
			// The optional query is a parenthesised Mongo expression, completed by
			// MongoQueryCompleter.
			syntax.addModifier(new Modifier("query").setName("QueryModifier")
					.addParameter(new ExpressionParameter("query", '(', ')').setCompleter(new MongoQueryCompleter()))
					.setRequired(false));

			// Parameters for saving and building the generated EDL
			CreateSdoFromJsonOperation.appendSaveBuildModifier(syntax);

			// Parameters to control the SDO data type mapping from the JSON dataStruct
			CreateSdoFromJsonOperation.appendSimpleTypeAsStringModifier(syntax);
			CreateSdoFromJsonOperation.appendWithDefaultsModifier(syntax);
			CreateSdoFromJsonOperation.appendTypesModifier(syntax);
			CreateSdoFromJsonOperation.appendAliasesModifier(syntax);

			// Parameters controlling what happens after the SDO has been created
			AbstractCreateSdoOperation.CreateSdoAfterBodyParameters.addAfterBodyModifiers(syntax);

			// When present, WITH WAIT makes onInvoke run the work on the caller's thread.
			syntax.addModifier(new Modifier("WITH WAIT", false));

			syntax.setDescription("Creates EDL statements for SDO objects based on provided specified mongo collection.");
			syntax.setSyntaxDescription("Parameters:\n" +
					"   <CollectionName>              - Collection name.\n" +
					"   <query>                       - Query to select element. " +
					"If not specified, a first found element will be used.\n" +
					CreateSdoFromJsonOperation.getSaveBuildModifierDescription() +
					CreateSdoFromJsonOperation.getSimpleTypeAsStringModifierDescription() +
					CreateSdoFromJsonOperation.getWithDefaultsModifierDescription() +
					CreateSdoFromJsonOperation.getTypesModifierDescription() +
					CreateSdoFromJsonOperation.getAliasesModifierDescription() +
					AbstractCreateSdoOperation.CreateSdoAfterBodyParameters.getAfterBodyModifiersDescription());

			syntax.setExamples("create sdo from collection employees query(employees.find({name : 'John'}))\n" +
					"save @ 'c:\\output.edl'\n" +
					"build\n" +
					"types('//age' int, '//name' string, '//date' date)\n" +
					"namespace sample.namespace\n" +
					"replace archive sample.jar\n" +
					"replace package sample");

			syntax.addTag(OperationTag.edl);
		}

		static class Definition extends AbstractSLStatement
		{
			DSLStatement statement;

			protected Definition(DSLStatement aDSLStatement)
			{
				super(NAME);
				statement = aDSLStatement;
			}
		}

		@Override
		public SLStatement convertDslToSl(DSLStatement aDSLStatement) throws ParsingException
		{ return new Definition(aDSLStatement); }

		@Override
		public SLResponse onInvoke(SLStatement aSlStatement, MFSession aMFSession, long aTimeout) throws Exception
		{
			final Definition definition = (Definition) aSlStatement;
			// Synchronous path: the response from doInvoke is returned directly, and the invoker
			// is closed by try-with-resources.
			if(definition.statement.existsModifier("WITH WAIT"))
				try (AsyncFeedbackInvoker invoker = new AsyncFeedbackInvoker(this, aMFSession))
				{
					return doInvoke(definition, invoker);
				}
			// Asynchronous path: the work runs on a new thread after a 500 ms sleep, and a
			// PseudoSLResponse is returned at once. The outcome is reported only through session
			// messages.
			FabricThreadManager.getInstance().createThread("FSYS:SLANG.SdoOperation", "Performs some operation with SDO.",
					() ->
					{
						Utils.sleep(500);
						try (AsyncFeedbackInvoker invoker = new AsyncFeedbackInvoker(this, aMFSession))
						{
							SLResponse response = doInvoke(definition, invoker);
							// A failed response is raised as an error message. A null message
							// follows in both cases once doInvoke returns.
							if (!response.isSuccess())
								raiseSLMessageError(response.getMessage(), aMFSession);
							raiseSLMessage(null, aMFSession);
						}
						catch (Throwable t)
						{
							// Any Throwable from doInvoke or from closing the invoker is reported
							// through processError.
							processError(t, aMFSession);
						}
					})
					.start();
			return new PseudoSLResponse();
		}

		/**
		 * Raises the formatted exception, with continuation lines indented, followed by a null
		 * message. If raising fails, both the original and the secondary exception are logged
		 * instead.
		 */
		protected void processError(Throwable t, MFSession aMFSession)
		{
			try
			{
				raiseSLMessageError(Utils.formatException(t, "\n       "), aMFSession);
				raiseSLMessage(null, aMFSession);
			}
			catch(Throwable e)
			{
				Trace.logException(this, t, true);
				Trace.logException(this, e, true);
			}

		}
		/**
		 * Picks the sample document, serialises it, and runs the EDL generator. Empty collections,
		 * empty query results and results that are neither an Iterable nor a Map each raise an
		 * Exception with a specific message.
		 */
		protected SLResponse doInvoke(Definition definition, FeedbackInvoker aFeedbackInvoker) throws Exception
		{
			DSLStatement statement = definition.statement;
			Map doc = null;
			String collectionName = statement.getParameter("CollectionName").getValue();
			try
			{
				if (!statement.getParameter("query").isPresent())
				{
					doc = ((MongoFactoryConnectionService)callable).getConnection()
							.<Map>getCollection(collectionName)
							.find().first();
					if (doc == null)
						throw new Exception("Specified collection does not contain elements.");
				}
				else
				{
					MongoCallParser parser = new MongoCallParser((MongoFactoryConnectionService) callable);
					parser.setParseDBPrefix(false);
					MongoCallSequence seq = parser.parse(statement.getParameter("query").getValue());
					Object val = seq.execute((MongoFactoryConnectionService) callable, new ExternalExecutionContextForFetchSize(aFeedbackInvoker.getMFSession().getSLSessionData()));
					if(val instanceof Iterable)
					{
						Iterator i = ((Iterable) val).iterator();
						// Only the first element of an Iterable result is used, and it is cast to
						// Map.
						if(i.hasNext())
							doc = (Map) i.next();
					}
					else if(val instanceof  Map)
						doc = (Map)val;
					else
						throw new Exception("Invalid query. Should return iterator or document, but returns " +
								((val != null) ? val.getClass().getName() : "null"));
					if (doc == null)
						throw new Exception("Specified query does not return elements.");

				}
			}
			catch (MongoException e)
			{
				return new MongoSLResponseBuilder((MongoFactoryConnectionService) callable).build(e);
			}
				aFeedbackInvoker.addFeedback("\nGenerating EDL...");
			// The sampled document is serialised to JSON by the connection's codec.
			String json = ((MongoFactoryConnectionService)callable).getConnection().getCodec().toJson(doc, false);
			Map<String, String> edls;
			// generate EDL
			EdlGenerator edlGenerator = AbstractCreateSdoFromXsdXmlOperation.createEdlGenerator(this, statement, new MongoJsonParser());
			Map<String, String> typesMap = edlGenerator.getTypesMap();
			// A types map is created if none exists, so the root entry below can be stored. The
			// root path "//" defaults to the collection name unless the user's types already set
			// it. For example, "employees" with no types maps "//" to "employees".
			if(typesMap == null)
			{
				typesMap = new HashMap<>();
				edlGenerator.setTypesMap(typesMap);
			}
			if(!typesMap.containsKey("//"))
				typesMap.put("//", collectionName);

			// The JSON is fed to the generator as UTF-8 bytes. The resulting EDL texts are then
			// saved or built according to the statement's modifiers.
			edls = edlGenerator.generateEdl(new ByteArrayInputStream(json.getBytes(StandardCharsets.UTF_8)));
			aFeedbackInvoker.addOK();
			return AbstractCreateSdoFromXsdXmlOperation.buildAndSaveEdls(statement, edls, aFeedbackInvoker);
		}
	}

	/**
	 * The query parameter is wrapped in parentheses. Blank input suggests "(", input not starting
	 * with "(" gets no completion, and otherwise the "(" is stripped before delegating to
	 * MongoCompleter.
	 */
	private static class MongoQueryCompleter extends MongoCompleter
	{
		@Override
		public DSLCompletion complete(String aPartialScript, String aFullScript,
									  MongoFactoryConnectionService aCallable, MFSession aMFSession)
		{
			aPartialScript = aPartialScript.trim();
			if(aPartialScript.length() == 0)
				return new DSLCompletion().setCompletion(new TokenSuggestion("("));

			if(aPartialScript.charAt(0) != '(')
				return null;

			return super.complete(aPartialScript.substring(1), aFullScript, aCallable, aMFSession);
		}
	}

	/**
	 * Execution context for parsed Mongo calls. Only the class loader, fetch size and session data
	 * return values; resolveType, getCallable and getValue return null.
	 */
	private static class ExternalExecutionContextForFetchSize implements ExternalExecutionContext
	{

		private SLSessionData slSessionData;

		public ExternalExecutionContextForFetchSize(SLSessionData aSLSessionData)
		{
			slSessionData = aSLSessionData;
		}

		@Override
		public Class<?> resolveType(Object aValue)
		{
			return null;
		}

		@Override
		public Object getCallable()
		{
			return null;
		}

		@Override
		public Object getValue(Object aValue)
		{
			return null;
		}

		@Override
		public ClassLoader getClassLoader()
		{
			return RuntimeContext.getInstance().getSystemClassLoaderChain();
		}

		@Override
		public int getFetchSize()
		{
			// The fetch size is read from the session data on every call rather than captured at
			// construction.
			return slSessionData.getFetchSize();
		}

		@Override
		public SLSessionData getSLSessionData()
		{
			return slSessionData;
		}
	}

}
