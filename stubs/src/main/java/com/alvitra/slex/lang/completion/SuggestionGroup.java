// Stand-in for the Alvitra platform's SuggestionGroup: what a suggestion names.
package com.alvitra.slex.lang.completion;

public enum SuggestionGroup {
    TOKEN, COLLECTION, METHOD
}
