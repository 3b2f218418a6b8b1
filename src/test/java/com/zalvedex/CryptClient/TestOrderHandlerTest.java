/*
 * Runs TestOrderHandler's main against the crypt service with output captured, and feeds
 * readUserPassword from a replaced System.in.
 */
package com.zalvedex.CryptClient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;

import org.junit.Test;

public class TestOrderHandlerTest {

    @Test
    public void mainEncryptsAndDecryptsTheAccountNumber() throws Exception {
        // Starts the service itself, since this class may run before PCICryptWrapperTest.
        PCICryptWrapperTest.startStandIn();
        String out = PCICryptWrapperTest.captureOut(() -> TestOrderHandler.main(new String[0]));
        assertTrue(out, out.trim().endsWith("decrypted data in orderhandler: 9"));
    }

    @Test
    public void readUserPasswordAsksAgainUntilThePasswordMeetsTheGuidelines() throws Exception {
        // "weak" fails the guidelines, so a second prompt reads the next line. The accepted
        // password echoes as one asterisk per character, eleven here.
        System.setIn(new ByteArrayInputStream("weak\nGood#Pass12\n".getBytes()));
        String out = PCICryptWrapperTest.captureOut(TestOrderHandler::readUserPassword);
        assertEquals("Good#Pass12", TestOrderHandler.getPwd());
        assertTrue(out, out.contains("Should be over eight characters") && out.contains("passwd: ***********"));
        assertFalse(out, out.contains("weak") || out.contains("Good#Pass12"));
    }
}
