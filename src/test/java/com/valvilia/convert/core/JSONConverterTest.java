/*
 * Tests JSONConverter.transform by giving it source JSON and a rule with a mapping array, then
 * comparing the parsed output tree with the expected JSON, so key order does not matter. Matchers
 * are passed as varargs and picked by a rule's match flag.
 */
package com.valvilia.convert.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

import org.junit.jupiter.api.Test;

class JSONConverterTest {
    private static final ObjectMapper MAPPER = new ObjectMapper();

    /**
     * The rule flag Upper selects this matcher in these tests; it turns 'li' into 'LI'.
     */
    static class Upper implements ConverterMatch<String> {
        @Override
        public String match(String val) {
            return val.toUpperCase();
        }
    }

    /**
     * Transforms and compares the output with the expected JSON; single quotes stand for double.
     */
    private static void assertTransform(String expected, String source, String rule, ConverterMatch... cms) throws IOException {
        // Single quotes become double quotes in all three strings, so rules can be written inside
        // Java literals without escaping.
        String out = JSONConverter.transform(source.replace('\'', '"'), rule.replace('\'', '"'), cms);
        assertEquals(MAPPER.readTree(expected.replace('\'', '"')), MAPPER.readTree(out));
    }

    @Test
    void mapsDottedFieldsIntoSharedParents() throws IOException {
        // The source has no user.phone.no, and the expected output has no person.phone key. The
        // city and name mappings land in one shared person object.
        assertTransform("{'person':{'city':'Xian','name':'Li','tags':['a','b']}}",
                "{'user':{'name':'Li','addr':{'city':'Xian'}},'tags':['a','b']}",
                "{'mapping':[{'source':'user.addr.city','dest':'person.city'},{'source':'user.phone.no','dest':'person.phone'},"
                        + "{'source':'user.name','dest':'person.name'},{'source':'tags','dest':'person.tags'}]}");
    }

    @Test
    void remapsArrayElementsThroughSub() throws IOException {
        // The second order has no item.sku, so its output element has no sku. The ref.id mapping
        // builds a nested object for each element.
        String sub = "'sub':[{'source':'id','dest':'no'},{'source':'item.sku','dest':'sku'},{'source':'id','dest':'ref.id'}]";
        String list = "[{'no':1,'sku':'A','ref':{'id':1}},{'no':2,'ref':{'id':2}}]";
        assertTransform("{'list':" + list + ",'shop':{'orders':" + list + "}}",
                "{'orders':[{'id':1,'item':{'sku':'A'}},{'id':2}]}",
                "{'mapping':[{'source':'orders','dest':'list'," + sub + "},"
                        + "{'source':'orders','dest':'shop.orders'," + sub + "}]}");
    }

    @Test
    void convertsMatchedValuesAtTopLevelAndInSub() throws IOException {
        assertTransform("{'name':'LI','items':[{'sku':'AB'}]}",
                "{'name':'li','items':[{'sku':'ab'}]}",
                "{'mapping':[{'source':'name','dest':'name','match':'Upper'},"
                        + "{'source':'items','dest':'items','sub':[{'source':'sku','dest':'sku','match':'Upper'}]}]}",
                new Upper());
    }

    @Test
    void rejectsMissingOrDuplicateMatcher() {
        String rule = "{\"mapping\":[{\"source\":\"name\",\"dest\":\"name\",\"match\":\"Upper\"}]}";
        RuntimeException missing = assertThrows(RuntimeException.class,
                () -> JSONConverter.transform("{\"name\":\"li\"}", rule));
        // Giving no matcher for the flag, or two, throws a RuntimeException with the exact message
        // checked here.
        assertEquals("匹配器Upper不应为空", missing.getMessage());
        RuntimeException duplicate = assertThrows(RuntimeException.class,
                () -> JSONConverter.transform("{\"name\":\"li\"}", rule, new Upper(), new Upper()));
        assertEquals("匹配器Upper不应有多个", duplicate.getMessage());
    }

    @Test
    void laterTopLevelReplacesNestedFirstWinsObjectArrayNeedsSub() throws IOException {
        // k ends as 2, so a later top-level write replaces an earlier one. p.k stays 1, so the
        // first nested write wins. The object array objs has no sub and is absent from the output.
        assertTransform("{'k':2,'p':{'k':1}}",
                "{'a':1,'b':2,'objs':[{'x':1}]}",
                "{'mapping':[{'source':'a','dest':'k'},{'source':'b','dest':'k'},{'source':'a','dest':'p.k'},"
                        + "{'source':'b','dest':'p.k'},{'source':'objs','dest':'objs'}]}");
    }
}
