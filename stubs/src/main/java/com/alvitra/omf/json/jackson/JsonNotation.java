// Stand-in for the Alvitra platform's JsonNotation: the platform's type notation, kept as names only.
package com.alvitra.omf.json.jackson;

public enum JsonNotation {
    TOP_ELEMENT
}
