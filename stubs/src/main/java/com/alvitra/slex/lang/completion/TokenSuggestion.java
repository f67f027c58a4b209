// Stand-in for the Alvitra platform's TokenSuggestion: a text to complete with; its offset is the part already typed.
package com.alvitra.slex.lang.completion;

public class TokenSuggestion {
    private final String token;
    private final SuggestionGroup group;
    private String offset = "";

    public TokenSuggestion(String token) {
        this(token, SuggestionGroup.TOKEN);
    }

    public TokenSuggestion(String token, SuggestionGroup group) {
        this.token = token;
        this.group = group;
    }

    public TokenSuggestion setOffset(String offset) {
        this.offset = offset;
        return this;
    }

    public String getOffset() {
        return offset;
    }

    public String getToken() {
        return token;
    }

    public SuggestionGroup getGroup() {
        return group;
    }

    public String getText() {
        return token;
    }

    @Override
    public String toString() {
        return getText();
    }
}
