// Stand-in for the Alvitra platform's LexiconManager: the runtime's lexicon registry, which this plug-in only hands on.
package com.alvitra.slex;

public class LexiconManager {
}
