// Stand-in for the Alvitra platform's DSL action: its words, matched case-insensitively with any white space between.
package com.alvitra.slex.lang;

public class DSLAction {
    private final String[] words;
    private final String text;
    private boolean noSpacesAfter;

    public DSLAction(String text) {
        this.text = text;
        this.words = text.trim().split("\\s+");
    }

    public DSLAction setNoSpacesAfter() {
        noSpacesAfter = true;
        return this;
    }

    public String getText() {
        return text;
    }

    /**
     * @return the offset just after the words found at pos (white space first skipped), or -1
     */
    public int match(String command, int pos) {
        pos = skipSpaces(command, pos);
        for (int i = 0; i < words.length; i++) {
            if (i > 0) {
                int next = skipSpaces(command, pos);
                if (next == pos) {
                    return -1;
                }
                pos = next;
            }
            if (!command.regionMatches(true, pos, words[i], 0, words[i].length())) {
                return -1;
            }
            pos += words[i].length();
        }
        boolean wordEnds = pos >= command.length() || !Character.isLetterOrDigit(command.charAt(pos));
        return noSpacesAfter || wordEnds ? pos : -1;
    }

    public static int skipSpaces(String text, int pos) {
        while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
            pos++;
        }
        return pos;
    }
}
