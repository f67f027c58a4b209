// Stand-in for the Alvitra platform's JsonNotationLevel: the platform's type notation levels, kept as names only.
package com.alvitra.omf.json.jackson;

public enum JsonNotationLevel {
    POLYMORPHIC_OBJECTS, POLYMORPHIC_MAPS_AND_COLLECTIONS
}
