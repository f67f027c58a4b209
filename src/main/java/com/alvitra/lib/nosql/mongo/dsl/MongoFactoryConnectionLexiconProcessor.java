/*
 * Ties a Mongo factory connection service into the lexicon processing base class, building its
 * provider from the component's callable and leaving invocation to the inherited logic.
 */
package com.alvitra.lib.nosql.mongo.dsl;

import com.alvitra.lib.nosql.mongo.client.MongoFactoryConnectionService;
import com.alvitra.runtime.RuntimeContext;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.slex.AbstractLexiconProcessor;
import com.alvitra.slex.DSLComponent;
import com.alvitra.slex.DSLProvider;
import com.alvitra.slex.MFSession;

public class MongoFactoryConnectionLexiconProcessor extends AbstractLexiconProcessor<MongoFactoryConnectionService>
{
	/**
	 * Only the lexicon manager is taken from the runtime context; the context itself is not kept.
	 */
	public MongoFactoryConnectionLexiconProcessor(RuntimeContext aRuntimeContext,
												  DSLComponent<MongoFactoryConnectionService> aDSLComponent)
	{ super(aRuntimeContext.getLexiconManager(), aDSLComponent); }

	/**
	 * The provider wraps the component's callable rather than the component itself.
	 */
	@Override
	protected DSLProvider createBaseProvider(DSLComponent<MongoFactoryConnectionService> aDSLComponent)
	{ return new MongoFactoryConnectionDSLProvider(aDSLComponent.getCallable()); }

	/**
	 * Passes all arguments and exceptions straight through to the superclass unchanged.
	 */
	@Override
	public SLResponse invoke(String aOperation, MFSession aMFSession, long aTimeout) throws Exception
	{ return super.invoke(aOperation, aMFSession, aTimeout); }

}
