/*
 * Checks completion of db script text and of the query modifier. It covers collection names from
 * the live database, method names of a collection and of the class each call returns, and how a
 * single match, a whole name or an open bracket decides the completion text. Three collections are
 * seeded so that one prefix can match several of them.
 */
package com.alvitra.lib.nosql.mongo.dsl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alvitra.lib.nosql.mongo.AbstractMongoServiceTest;
import com.alvitra.slex.lang.completion.DSLCompletion;
import com.alvitra.slex.lang.completion.TokenSuggestion;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.bson.Document;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class MongoCompleterTest extends AbstractMongoServiceTest {

    @BeforeEach
    void start() throws Exception {
        // Each insert creates its collection. "em" then matches employees and emails, and "r"
        // matches rates as well as method names.
        for (String collection : List.of("employees", "emails", "rates")) {
            service.getConnection().getDatabase().getCollection(collection).insertOne(new Document("a", 1));
        }
    }

    /** Completes the `db.` parameter as the lexicon processor hands it to MongoCompleter. */
    private DSLCompletion complete(String script) {
        return new MongoCompleter().complete(script, "", service, session);
    }

    private static List<String> suggestions(DSLCompletion completion) {
        // Keeps only the suggestion texts, so they can be compared as strings.
        return completion.getSuggestions().stream().map(TokenSuggestion::getText).collect(Collectors.toList());
    }

    @Test
    void collectionNamesAgainstMethodNames() {
        // Two collections share the prefix, so both come back as suggestions.
        assertEquals(Set.of("employees", "emails"), Set.copyOf(suggestions(complete("em"))));
        List<String> both = suggestions(complete("r"));
        assertTrue(both.contains("rates"), both.toString());
        // Method suggestions show each parameter's type and a positional name.
        assertTrue(both.contains("runCommand(Bson a1)"), both.toString());
    }

    @Test
    void singleMatchAndWholeCollectionName() {
        // With a single match, the whole name is filled in and the suggestion list is empty.
        DSLCompletion single = complete("empl");
        assertEquals("employees", single.getCompletion().getText());
        assertTrue(single.getSuggestions().isEmpty());
        // A complete collection name is completed with the dot that starts a method call.
        assertEquals(".", complete("employees").getCompletion().getText());
    }

    @Test
    void methodsOfTheCallChainsResultClass() {
        // The shared start, find, is completed. The listed overloads include find(Bson) but leave
        // out find(Class).
        DSLCompletion find = complete("employees.fi");
        assertEquals("find", find.getCompletion().getText());
        assertTrue(suggestions(find).contains("find(Bson a1)"));
        assertFalse(suggestions(find).contains("find(Class a1)"), suggestions(find).toString());
        // After find() the methods come from the type find returns, so limit appears and
        // collection methods such as insertOne do not.
        List<String> iterable = suggestions(complete("employees.find()."));
        assertTrue(iterable.contains("limit(int a1)"), iterable.toString());
        assertFalse(iterable.contains("insertOne(Object a1)"));
    }

    @Test
    void queryModifierCompletesFromItsBracket() {
        // Right after query, the bracket is offered. Inside the bracket, the text completes as a
        // db script.
        assertEquals("(", service.getLexiconProcessor().complete("create sdo from collection employees query", session).getCompletion().getText());
        assertEquals("employees", service.getLexiconProcessor().complete("create sdo from collection employees query(empl", session).getCompletion().getText());
    }
}
