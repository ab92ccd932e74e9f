/*
 * Checks that MsgSelector compiles the selector strings consumers give and evaluates them against
 * one fixed header and a read-only property set built by the helpers. Each call to matches
 * compiles a fresh selector and matches it against the same header: JMSType order, correlation ID
 * abc%x and priority 7. The selectors in the tables that name header fields depend on those
 * values. One test runs tables of selectors that must match or must not match. The other expects
 * every malformed selector to be refused at construction with InvalidSelectorException.
 */
package com.sap.sdb.msgServer.msgselector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.sap.sdb.msgServer.client.MessageHeaderFields;
import com.sap.sdb.msgServer.client.MessageProperties;

import javax.jms.InvalidSelectorException;

import org.junit.Test;

/**
 * Selectors as consumers give them, compiled and matched the way the server does.
 */
public class MsgSelectorTest {

    private static MessageHeaderFields header() {
        MessageHeaderFields header = new MessageHeaderFields();
        header.setJMSType("order");
        // The correlation ID holds a literal percent sign, so the LIKE pattern with an escaped %
        // can be checked against it.
        header.setJMSCorrelationID("abc%x");
        header.setJMSPriority(7);
        return header;
    }

    /** Properties given as name, value pairs. */
    private static MessageProperties props(Object... nameValue) throws Exception {
        MessageProperties props = new MessageProperties();
        // Arguments alternate name and value, two at a time; an odd count would index past the end
        // for the last value.
        for (int i = 0; i < nameValue.length; i += 2) {
            props.setObjectProperty((String) nameValue[i], nameValue[i + 1]);
        }
        // The properties are frozen before matching, as on a received message.
        props.setReadOnly();
        return props;
    }

    private static boolean matches(String selector, MessageProperties props) throws Exception {
        return new MsgSelector(selector).matches(header(), props);
    }

    @Test
    public void selectorsMatchMessages() throws Exception {
        String single = "singleReceiver=5 OR singleReceiver IS NULL";
        assertEquals(true, matches(single, props("singleReceiver", Integer.valueOf(5))));
        // With no property set, singleReceiver IS NULL makes the OR true.
        assertEquals(true, matches(single, props()));
        assertEquals(false, matches(single, props("singleReceiver", Integer.valueOf(6))));

        MessageProperties p = props("region", "north", "count", Long.valueOf(7),
                                    "amount", Double.valueOf(12.5));
        String[] matching = {
            "region IN ('north', 'south')",
            "JMSType IN ('order', 'invoice')",
            "JMSCorrelationID LIKE 'abc\\%%' ESCAPE '\\'",
            "region NOT LIKE 's%'",
            "amount BETWEEN 10 AND 20 AND count NOT BETWEEN 1 AND 5",
            "count * 2 + 1 = 15 AND count / 2 = 3 AND amount / 2 > 6 AND -count < 0",
            "missing IS NULL AND region IS NOT NULL",
            "NOT (region = 'south')",
            "missing = 1 OR region = 'north'",
            // AND binds stronger than OR, NOT stronger than AND
            "region = 'south' AND count = 7 OR JMSPriority = 7",
            "NOT region = 'south' AND count = 7",
        };
        // Worked example: count is 7, so 7*2+1 is 15 and 7/2 compares equal to 3, which means
        // integer division on the Long; amount 12.5/2 is 6.25, which is above 6.
        for (int i = 0; i < matching.length; i++) {
            assertEquals(matching[i], true, matches(matching[i], p));
        }
        String[] notMatching = {
            "region NOT IN ('north')",
            "JMSCorrelationID LIKE 'x%'",
            "NOT (missing = 1)",
            "NOT region = 'north' AND count = 8",
            "count / 0 = 1",
        };
        // The last entry divides by zero, and the test expects it to evaluate to false rather than
        // throw.
        for (int i = 0; i < notMatching.length; i++) {
            assertEquals(notMatching[i], false, matches(notMatching[i], p));
        }
    }

    @Test
    public void malformedSelectorsRefused() throws Exception {
        String[] malformed = {
            "singleReceiver =",
            "region IN ('a',)",
            "region = 'a' AND",
            "(count = 1",
            "'abc' LIKE 'a%'",
            "'x' IN ('x')",
            "5 AND TRUE",
        };
        // Each string must fail in the constructor, and reaching fail means it compiled. Besides
        // plain syntax errors, a literal on the left of LIKE or IN and arithmetic used as a
        // boolean are refused too.
        for (int i = 0; i < malformed.length; i++) {
            try {
                new MsgSelector(malformed[i]);
                fail(malformed[i]);
            } catch (InvalidSelectorException expected) {
            }
        }
    }
}
