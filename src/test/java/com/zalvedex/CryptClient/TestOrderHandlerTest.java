package com.zalvedex.CryptClient;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TestOrderHandlerTest {

    @Test
    public void mainEncryptsAndDecryptsTheAccountNumber() throws Exception {
        PCICryptWrapperTest.startStandIn();
        String out = PCICryptWrapperTest.captureOut(() -> TestOrderHandler.main(new String[0]));
        assertTrue(out, out.trim().endsWith("decrypted data in orderhandler: 9"));
    }
}
