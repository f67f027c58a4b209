// Stand-in for the Alvitra platform's DSLCompletion: a completion text, suggestions, or the exception met.
package com.alvitra.slex.lang.completion;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class DSLCompletion {
    private Exception exception;
    private TokenSuggestion completion;
    private final List<TokenSuggestion> suggestions = new ArrayList<>();

    public DSLCompletion() {
    }

    public DSLCompletion(Exception exception) {
        this.exception = exception;
    }

    /**
     * @return null for no names, else a completion holding the part all names share beyond the prefix
     */
    public static DSLCompletion buildPrefixAndCompletion(String prefix, List<String> names) {
        if (names.isEmpty()) {
            return null;
        }
        String shared = names.get(0);
        for (String name : names) {
            int i = 0;
            while (i < shared.length() && i < name.length() && shared.charAt(i) == name.charAt(i)) {
                i++;
            }
            shared = shared.substring(0, i);
        }
        DSLCompletion result = new DSLCompletion();
        if (shared.length() > prefix.length()) {
            result.setCompletion(new TokenSuggestion(shared).setOffset(prefix));
        }
        return result;
    }

    public Exception getException() {
        return exception;
    }

    public DSLCompletion setException(Exception exception) {
        this.exception = exception;
        return this;
    }

    public TokenSuggestion getCompletion() {
        return completion;
    }

    public DSLCompletion setCompletion(TokenSuggestion completion) {
        this.completion = completion;
        return this;
    }

    public List<TokenSuggestion> getSuggestions() {
        return suggestions;
    }

    public DSLCompletion addSuggestion(TokenSuggestion suggestion) {
        suggestions.add(suggestion);
        return this;
    }

    /** Drops a suggestion whose whole text repeats another's or equals the text already typed. */
    public void checkAndCompress() {
        Set<String> seen = new HashSet<>();
        suggestions.removeIf(suggestion -> suggestion.getText().equals(suggestion.getOffset()) || !seen.add(suggestion.getText()));
    }

    public void moveSingleSuggestionToCompletion() {
        if (suggestions.size() == 1) {
            completion = suggestions.remove(0);
        }
    }
}
