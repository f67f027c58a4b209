// Stand-in for the Alvitra platform's TokenType: the type of a lexer token.
package com.alvitra.tools.lexer;

public interface TokenType {
}
