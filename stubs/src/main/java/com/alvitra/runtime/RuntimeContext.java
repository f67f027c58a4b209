// Stand-in for the Alvitra platform's RuntimeContext: the JSON serializer factory, the lexicon manager,
// the semantic type cache (class names serve as type names) and the class loader chain.
package com.alvitra.runtime;

import com.alvitra.omf.json.jackson.JSONSerializerFactory;
import com.alvitra.repository.types.SemanticType;
import com.alvitra.slex.LexiconManager;

public class RuntimeContext {
    private static final RuntimeContext INSTANCE = new RuntimeContext();

    private final JSONSerializerFactory jsonSerializerFactory = new JSONSerializerFactory();
    private final LexiconManager lexiconManager = new LexiconManager();
    private final SemanticTypeCache semanticTypeCache = new SemanticTypeCache();

    public static RuntimeContext getInstance() {
        return INSTANCE;
    }

    public JSONSerializerFactory getJSONSerializerFactory() {
        return jsonSerializerFactory;
    }

    public LexiconManager getLexiconManager() {
        return lexiconManager;
    }

    public SemanticTypeCache getSemanticTypeCache() {
        return semanticTypeCache;
    }

    public ClassLoader getSystemClassLoaderChain() {
        return Thread.currentThread().getContextClassLoader();
    }

    /** The platform's type repository is not rebuilt: a type name is a class name that loads. */
    public class SemanticTypeCache {

        public SemanticType lookupSemanticType(String name) {
            try {
                Class.forName(name, false, getSystemClassLoaderChain());
                return new SemanticType(name);
            } catch (ClassNotFoundException | LinkageError ex) {
                return null;
            }
        }
    }
}
