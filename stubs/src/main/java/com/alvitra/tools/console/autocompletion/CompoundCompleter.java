// Stand-in for the Alvitra platform's CompoundCompleter: joins the completions of several completers.
package com.alvitra.tools.console.autocompletion;

import com.alvitra.slex.lang.completion.DSLCompletion;
import com.alvitra.slex.lang.completion.TokenSuggestion;

import java.util.ArrayList;
import java.util.List;

public class CompoundCompleter {

    public static DSLCompletion mergeCompletions(String prefix, DSLCompletion... completions) {
        List<DSLCompletion> found = new ArrayList<>();
        for (DSLCompletion completion : completions) {
            if (completion != null) {
                found.add(completion);
            }
        }
        if (found.size() <= 1) {
            return found.isEmpty() ? null : found.get(0);
        }
        DSLCompletion merged = new DSLCompletion();
        for (DSLCompletion completion : found) {
            List<TokenSuggestion> suggestions = completion.getSuggestions();
            if (suggestions.isEmpty() && completion.getCompletion() != null) {
                merged.addSuggestion(completion.getCompletion());
            }
            suggestions.forEach(merged::addSuggestion);
        }
        merged.moveSingleSuggestionToCompletion();
        return merged;
    }
}
