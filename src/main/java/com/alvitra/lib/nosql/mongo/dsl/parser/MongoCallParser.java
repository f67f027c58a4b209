/*
 * Parses a MongoDB shell-style script such as db.coll.find({a: 1}).limit(5) into a
 * MongoCallSequence: a collection lookup or database method, then a chain of dotted method calls
 * with their arguments. Arguments are JSON objects, lists of objects, strings, dotted names or,
 * when an external parser context is set, expressions parsed by that context. JSON is fed to a
 * document builder while its source text is kept in parts around any embedded external
 * expressions. In completion mode an incomplete name raises MongoCompletionException carrying the
 * calls parsed so far. The lexer, context and flags are instance state shared by all the parsing
 * methods.
 */
package com.alvitra.lib.nosql.mongo.dsl.parser;

import com.alvitra.Trace;
import com.alvitra.lib.nosql.mongo.client.MongoFactoryConnectionService;
import com.alvitra.lib.nosql.mongo.dsl.parser.external.MongoMethodExternalArgument;
import com.alvitra.sef.evtrigger.function.types.TypeFactory;
import com.alvitra.sef.evtrigger.function.types.ValueConversionException;
import com.alvitra.sef.factory.connection.external.ExternalParserContext;
import com.alvitra.tools.lexer.CommonTokenType;
import com.alvitra.tools.lexer.LexerException;
import com.alvitra.tools.lexer.LexerFactory;
import com.alvitra.tools.lexer.TokenType;
import com.alvitra.tools.parser.AbstractParser;
import com.alvitra.tools.parser.ParserException;

import java.util.ArrayList;
import java.util.List;

/**
 * This parser parse JavaScript for the Mongo DB calls. For parsing JavaScript represented by
 * {@link #parse(String)} the method returns sequence of the MongoCall instances, every of them has to be executed on sequence to receive
 * a result of the JavaScript call.
 */
public class MongoCallParser extends AbstractParser<LexerFactory.DummyTokenType> {
    /**
     * When set, the script is treated as embedded in a larger expression. Non-JSON method
     * arguments and JSON values that are not plain literals are parsed by this context. Parsing
     * stops at the first token after a call that is not a dot, and that token's position is left
     * in the context.
     */
    private ExternalParserContext externalParserContext;
    /**
     * When true, the script must start with db and a dot before the collection name.
     */
    private boolean parseDBPrefix = true;
    /**
     * Its connection codec supplies the document class for JSON argument holders.
     */
    private MongoFactoryConnectionService service;

    public MongoCallParser(MongoFactoryConnectionService service) throws ParserException {
        super(LexerFactory.DummyTokenType.class);
        this.service = service;
    }

    public void setExternalParserContext(ExternalParserContext externalParserContext) {
        this.externalParserContext = externalParserContext;
    }

    public ExternalParserContext getExternalParserContext() {
        return externalParserContext;
    }

    public void setParseDBPrefix(boolean parseDBPrefix) {
        this.parseDBPrefix = parseDBPrefix;
    }

    public MongoCallSequence parse(String script) throws ParserException {
        lexer.reset(script);
        MongoCallSequence sequence = new MongoCallSequence();

        try {
            if (parseDBPrefix) {
                lexer.readToken("db");
                lexer.readToken(CommonTokenType.DOT);
            }
            lexer.readToken();
            // The first name must be a non-blank literal. The token after it decides whether it
            // names a collection or a database function.
            if (lexer.isCurrentToken(CommonTokenType.LITERAL) && lexer.getCurrentToken().getValue().trim().length() != 0) {
                String collectionName = lexer.getCurrentToken().getValue();
                lexer.readToken();
                if (lexer.isCurrentToken(CommonTokenType.DOT)) {
                    // A dot means collection access, e.g. db.users.find() yields a collection call
                    // for users, then a find method call. The dot itself is consumed by the loop
                    // below.
                    sequence.addCall(new MongoGetCollectionCall(collectionName));
                }
                else if (lexer.isCurrentToken(CommonTokenType.OPEN_BRACKET)) {
                    // An opening bracket makes the name a database method call, e.g. db.stats().
                    readMethod(collectionName, sequence);
                    if (externalParserContext == null) {
                        // Without an external context, only the end of the script or another dot
                        // may follow the call.
                        if (!lexer.isCurrentToken(CommonTokenType.BUFFER_END) && !lexer.isCurrentToken(CommonTokenType.DOT)) throw unexpectedToken(new TokenType[]{CommonTokenType.DOT});
                    }
                    else {
                        if (!lexer.isCurrentToken(CommonTokenType.DOT)) {
                            // With an external context, any other token ends the script, and its
                            // position is handed back so the caller can continue from there.
                            externalParserContext.setPosition(lexer.getCurrentTokenPosition());
                            return sequence;
                        }
                    }
                }
                else if (isCompleteMode) throw new MongoCompletionException(sequence, collectionName);
                else {
                    throw unexpectedToken(new Object[]{"Collection name or database function", CommonTokenType.DOT, CommonTokenType.OPEN_BRACKET});
                }

                // Each pass consumes the separator token, then one method name and its argument
                // list. On entry the current token is either a dot or, after a database call that
                // ends the script, the buffer end; isDot tells these apart.
                do {
                    boolean isDot = lexer.isCurrentToken(CommonTokenType.DOT);
                    lexer.readToken();
                    if (lexer.isCurrentToken(CommonTokenType.LITERAL) && lexer.getCurrentToken().getValue().trim().length() != 0) {
                        String methodName = lexer.getCurrentToken().getValue();
                        lexer.readToken();
                        if (lexer.isCurrentToken(CommonTokenType.OPEN_BRACKET)) {
                            readMethod(methodName, sequence);
                            if (externalParserContext == null) {
                                if (!lexer.isCurrentToken(CommonTokenType.BUFFER_END) && !lexer.isCurrentToken(CommonTokenType.DOT)) throw unexpectedToken(new TokenType[]{CommonTokenType.DOT});
                            }
                            else {
                                if (!lexer.isCurrentToken(CommonTokenType.DOT)) {
                                    externalParserContext.setPosition(lexer.getCurrentTokenPosition());
                                    return sequence;
                                }
                            }
                        }
                        else if (isCompleteMode) throw new MongoCompletionException(sequence, methodName);
                        else {
                            throw unexpectedToken(new Object[]{"function name", CommonTokenType.OPEN_BRACKET});
                        }
                    }
                    else {
                        // Completion mode treats a missing name as an empty prefix to complete.
                        if (isCompleteMode) throw new MongoCompletionException(sequence,"");
                        else if (sequence.getLastCall() != null && sequence.getLastCall() instanceof MongoMethodCall && !isDot) {
                            // Reaching the end right after a method call, with no dangling dot, is
                            // a normal finish, e.g. db.stats(). A trailing dot as in
                            // db.coll.find(). fails, and so does db.coll., whose last call is not
                            // a method call.
                            return sequence;
                        }
                        throw unexpectedToken(new Object[]{"function name"});
                    }
                    lexer.skipSpaces();
                } while (!lexer.isCurrentToken(CommonTokenType.BUFFER_END));
            }
            else if (isCompleteMode) throw new MongoCompletionException(sequence,"");
            else {
                throw unexpectedToken(new Object[]{"Collection name or database function"});
            }
        }
        catch (LexerException exception) {
            // Lexer errors are rethrown as parser exceptions.
            throw parserException(exception.getMessage());
        }
        return sequence;
    }

    private void readMethod(String methodName, MongoCallSequence sequence) throws LexerException, ParserException {
        // The call is added only after its arguments parse, so a failing argument leaves it out of
        // the sequence, including the partial sequence a completion exception carries.
        MongoMethodCall methodCall = new MongoMethodCall(methodName);
        readMethodArguments(methodCall);
        sequence.addCall(methodCall);
    }

    /**
     * Entered on the opening bracket; it leaves the token after the closing bracket current.
     * Commas between arguments are skipped when present but not required.
     */
    private void readMethodArguments(MongoMethodCall methodCall) throws LexerException, ParserException {
        lexer.readToken();
        while (true) {
            if (lexer.isCurrentToken(CommonTokenType.CLOSE_BRACKET)) break;
            else if (lexer.isCurrentToken(CommonTokenType.OPEN_CURLY_BRACKET) || lexer.isCurrentToken(CommonTokenType.OPEN_SQUARE_BRACKET)) {
                // A JSON object or list argument; the following read steps past its closing
                // bracket.
                readJsonArgument(methodCall);
                lexer.readToken();
            }
            else if (externalParserContext != null) {
                // The external parser starts at the current token and reports where it stopped, so
                // the lexer is rewound there and reads the next token. On failure the lexer goes
                // back to the argument start before the error is raised. In this mode quoted
                // strings are also handed to the external parser.
                int position = lexer.getCurrentTokenPosition();
                try {
                    externalParserContext.setPosition(position);
                    Object expression = externalParserContext.parseExpression();
                    methodCall.addArgument(new MongoMethodExternalArgument(expression));
                }
                catch (Exception exception) {
                    lexer.rewind(position);
                    throw parserException("Failed to parse method argument. Cause: " + exception.getMessage());
                }
                lexer.rewind(externalParserContext.getPosition());
                lexer.readToken();
            }
            else {
                // Without an external context, only quoted strings and names are allowed as
                // non-JSON arguments.
                if (lexer.isCurrentToken(CommonTokenType.STRING_LITERAL)) {
                    methodCall.addArgument(new MongoMethodStringArgument(lexer.getCurrentToken().getValue()));
                    lexer.readToken();
                }
                else if (lexer.isCurrentToken(CommonTokenType.LITERAL)) {
                    String value = lexer.getCurrentToken().getValue();
                    lexer.readToken();
                    // Dotted names are joined into one literal, e.g. a.b.c becomes the single
                    // argument "a.b.c". Every part after a dot must be a literal.
                    while(lexer.isCurrentToken(CommonTokenType.DOT)) {
                        lexer.readToken(CommonTokenType.LITERAL);
                        value += "." + lexer.getCurrentToken().getValue();
                        lexer.readToken();
                    }
                    methodCall.addArgument(new MongoMethodLiteralArgument(value));
                }
                else throw unexpectedToken(new Object[]{"function argument"});
            }
            if (lexer.isCurrentToken(CommonTokenType.COMMA)) lexer.readToken();
        }
        lexer.readToken();
    }

    /**
     * Collects one JSON argument. The holder gets both the builder-fed tree and the raw source
     * text, split into parts wherever an external expression sits. endPosition marks where the
     * next text part begins, starting at the opening brace's token.
     */
    private class JsonArgumentContext {
        JsonArgumentHolder holder = new JsonArgumentHolder(service.getConnection().getCodec().getDocumentClass());
        private int endPosition;

        JsonArgumentContext() {
            updateEndPositionFromLexer();
        }

        void appendFromLexer() {
            // Copies the source text from the mark up to the lexer position into the holder,
            // skipping empty spans, then moves the mark there.
            if (endPosition < lexer.getCurrentPosition()) holder.addPart(lexer.substring(endPosition, lexer.getCurrentPosition()));
            endPosition = lexer.getCurrentPosition();
        }

        void updateEndPositionFromLexer() {
            endPosition = lexer.getCurrentTokenPosition();
        }
    }

    private void readJsonArgument(MongoMethodCall methodCall) throws ParserException, LexerException {
        if (lexer.isCurrentToken(CommonTokenType.OPEN_CURLY_BRACKET)) {
            JsonArgumentContext context = new JsonArgumentContext();
            readJsonObject(context);
            // Source text after the last saved part, up to the lexer position, is appended to
            // complete the argument's text.
            context.appendFromLexer();
            methodCall.addArgument(new MongoMethodJsonDocumentArgument(context.holder));
        }
        else if (lexer.isCurrentToken(CommonTokenType.OPEN_SQUARE_BRACKET)) {
            // A list argument may contain only objects, each with its own context and holder. []
            // gives an empty list, and a trailing comma before ] is accepted.
            List<JsonArgumentHolder> holders = new ArrayList<JsonArgumentHolder>();
            while(true) {
                lexer.readToken();
                if (lexer.isCurrentToken(CommonTokenType.OPEN_CURLY_BRACKET)) {
                    JsonArgumentContext context = new JsonArgumentContext();
                    readJsonObject(context);
                    context.appendFromLexer();
                    holders.add(context.holder);
                    lexer.readToken();
                }
                else if (lexer.isCurrentToken(CommonTokenType.CLOSE_SQUARE_BRACKET)) break;
                else throw unexpectedToken(new Object[]{"{", "]"});
                if (lexer.isCurrentToken(CommonTokenType.CLOSE_SQUARE_BRACKET)) break;
                else if (!lexer.isCurrentToken(CommonTokenType.COMMA)) throw unexpectedToken(new Object[]{",", "]"});
            }
            methodCall.addArgument(new MongoMethodDocumentListArgument(holders));
        }
    }

    /**
     * Entered on the opening brace; it returns with the closing brace current. Nested objects and
     * arrays recurse with the same context, so they share the builder and the text parts. {} is
     * handled as an empty object.
     */
    private void readJsonObject(JsonArgumentContext context) throws LexerException, ParserException {
        context.holder.getBuilder().startJsonObject();
        lexer.readToken();
        if (lexer.isCurrentToken(CommonTokenType.CLOSE_CURLY_BRACKET)) {
            context.holder.getBuilder().endJsonObject();
            return;
        }
        do {
            int nameStartPos = lexer.getCurrentTokenPosition();
            String fieldName = lexer.getCurrentToken().getValue();
            // Each name part must be a literal or a string. After the first dot, fieldName is
            // cleared so the full dotted name is later cut from the source.
            while (true) {
                if (lexer.isCurrentToken(CommonTokenType.LITERAL) || lexer.isCurrentToken(CommonTokenType.STRING_LITERAL)) {
                    lexer.readToken();
                    if (lexer.isCurrentToken(CommonTokenType.DOT)) {
                        lexer.readToken();
                        fieldName = null;
                    }
                    else break;
                }
                else throw unexpectedToken(new Object[]{"json element name"});
            }

            // dotted names are taken verbatim from the source text
            if (fieldName == null) fieldName = lexer.substring(nameStartPos, lexer.getCurrentTokenPosition()).trim();
            context.holder.getBuilder().setFieldName(fieldName);
            if (lexer.isCurrentToken(CommonTokenType.COLON)) {
                lexer.readToken();
                if (lexer.isCurrentToken(CommonTokenType.OPEN_CURLY_BRACKET)) readJsonObject(context);
                else if (lexer.isCurrentToken(CommonTokenType.OPEN_SQUARE_BRACKET)) readJsonArray(context);
                else {
                    int currentTokenPosition = lexer.getCurrentTokenPosition();
                    String tokenValue = lexer.getCurrentToken().getValue();
                    boolean isCurrentTokenLiteral = lexer.isCurrentToken(CommonTokenType.LITERAL);
                    boolean isCurrentTokenNumber = isCurrentTokenLiteral && TypeFactory.defineNumberType(tokenValue) != null;
                    boolean isCurrentTokenBoolean = isCurrentTokenLiteral && (tokenValue.equalsIgnoreCase("true") || tokenValue.equalsIgnoreCase("false"));

                    if (externalParserContext != null) { 
                        lexer.readToken();
                        // With an external context the parser looks one token ahead. A string,
                        // number or boolean followed directly by a comma or closing brace is a
                        // plain value, and the lexer is rewound and re-read so that value is
                        // current again. Anything else, including a bare name such as null, is
                        // parsed as an external expression.
                        if ((lexer.isCurrentToken(CommonTokenType.COMMA) || lexer.isCurrentToken(CommonTokenType.CLOSE_CURLY_BRACKET)) && (!isCurrentTokenLiteral || isCurrentTokenNumber || isCurrentTokenBoolean)) {
                            lexer.rewind(currentTokenPosition);
                            lexer.readToken();
                        }
                        else {
                            // the value is an external expression
                            lexer.rewind(currentTokenPosition);
                            // Text up to the expression start is saved first. The expression then
                            // becomes both a holder part and the field's value, and tokenValue is
                            // cleared so the scalar handling below is skipped.
                            context.appendFromLexer();

                            try {
                                externalParserContext.setPosition(currentTokenPosition);
                                MongoMethodExternalArgument argument = new MongoMethodExternalArgument(externalParserContext.parseExpression());
                                context.holder.addPart(argument);
                                context.holder.getBuilder().setFieldValue(argument);
                                tokenValue = null;
                            } catch (Exception exception) {
                                throw parserException("Failed to parse method argument. Cause: " + exception.getMessage());
                            }

                            // Parsing resumes where the external parser stopped, and the text mark
                            // moves there so the expression's source is not also kept as text.
                            lexer.rewind(externalParserContext.getPosition());
                            context.updateEndPositionFromLexer();
                        }
                    }
                    else if (!lexer.isCurrentToken(CommonTokenType.STRING_LITERAL) && !lexer.isCurrentToken(CommonTokenType.LITERAL)) throw unexpectedToken(new Object[]{"json value"});
                    
                    // E.g. 42 becomes a number of the type TypeFactory picks, TRUE becomes Boolean
                    // true, null becomes a null value, and any other name stays a string. A failed
                    // number conversion is only logged, and the text is kept.
                    if (tokenValue != null) {
                        Object value = tokenValue;
                        if (isCurrentTokenNumber) {
                            try {
                                value = TypeFactory.defineNumberType(tokenValue).convertValue(tokenValue, TypeFactory.STRING);
                            } catch (ValueConversionException e) {
                                Trace.logError(this, e.getMessage());
                            }
                        }
                        else if (isCurrentTokenBoolean) value = tokenValue.equalsIgnoreCase("true");
                        else if (tokenValue.equalsIgnoreCase("null")) value = null;
                        
                        context.holder.getBuilder().setFieldValue(value);
                    }
                }
            }
            else throw unexpectedToken(new TokenType[]{CommonTokenType.COLON});
            // Steps past the value. A comma must be followed by another name, so a trailing comma
            // as in {a: 1,} fails at the name check.
            lexer.readToken();
            if (lexer.isCurrentToken(CommonTokenType.COMMA)) lexer.readToken();
            else if (lexer.isCurrentToken(CommonTokenType.CLOSE_CURLY_BRACKET)) {
                context.holder.getBuilder().endJsonObject(); 
                break;
            }
            else throw unexpectedToken(new Object[]{",", "}"});
        } while(true);
    }

    /**
     * Entered on the opening bracket; it returns with the closing bracket current. Elements may be
     * objects or plain values, and both [] and a trailing comma as in [1,] are accepted. An
     * element that is itself an array is rejected by readJsonArrayValue.
     */
    private void readJsonArray(JsonArgumentContext context) throws LexerException, ParserException {
        if (lexer.isCurrentToken(CommonTokenType.OPEN_SQUARE_BRACKET)) context.holder.getBuilder().startJsonArray();
        do {
            lexer.readToken();
            if (lexer.isCurrentToken(CommonTokenType.OPEN_CURLY_BRACKET)) readJsonObject(context);
            else if (!lexer.isCurrentToken(CommonTokenType.CLOSE_SQUARE_BRACKET)) readJsonArrayValue(context);
            // After an element the next token is read, unless the slot was already the closing
            // bracket of an empty array or a trailing comma.
            if (!lexer.isCurrentToken(CommonTokenType.CLOSE_SQUARE_BRACKET)) lexer.readToken();
            if (lexer.isCurrentToken(CommonTokenType.CLOSE_SQUARE_BRACKET)) {
                context.holder.getBuilder().endJsonArray();
                break;
            }
            else if (lexer.isCurrentToken(CommonTokenType.COMMA)) continue;
            else throw unexpectedToken(new Object[]{",", "]"});
        } while (true);
    }

    // an array element that is a plain value; in a script, a name there is not read as an expression
    private void readJsonArrayValue(JsonArgumentContext context) throws ParserException {
        // Without an external context any literal is accepted, e.g. [a, 1] gives the string a and
        // the number 1. With one, only strings, numbers and booleans pass.
        String tokenValue = lexer.getCurrentToken().getValue();
        boolean isCurrentTokenLiteral = lexer.isCurrentToken(CommonTokenType.LITERAL);
        boolean isCurrentTokenNumber = isCurrentTokenLiteral && TypeFactory.defineNumberType(tokenValue) != null;
        boolean isCurrentTokenBoolean = isCurrentTokenLiteral && (tokenValue.equalsIgnoreCase("true") || tokenValue.equalsIgnoreCase("false"));
        if (!lexer.isCurrentToken(CommonTokenType.STRING_LITERAL) && (!isCurrentTokenLiteral || externalParserContext != null && !isCurrentTokenNumber && !isCurrentTokenBoolean)) throw unexpectedToken(new Object[]{"json value"});

        Object value = tokenValue;
        if (isCurrentTokenNumber) {
            try {
                value = TypeFactory.defineNumberType(tokenValue).convertValue(tokenValue, TypeFactory.STRING);
            } catch (ValueConversionException e) {
                Trace.logError(this, e.getMessage());
            }
        }
        else if (isCurrentTokenBoolean) value = tokenValue.equalsIgnoreCase("true");
        else if (tokenValue.equalsIgnoreCase("null")) value = null;
        // With no pending field name, the builder appends the value as the next array element.
        context.holder.getBuilder().setFieldValue(value);
    }

    /**
     * Completion re-runs a full parse; in completion mode the incomplete name surfaces from parse
     * as a MongoCompletionException.
     */
    protected void onComplete(String buffer) throws ParserException {
        parse(buffer);
    }

}
