/*
 * Runs the wrapper's service calls against the crypt service of stubs/, which is started once per
 * JVM and shared with TestOrderHandlerTest, as is the singleton wrapper. The service keeps its key
 * index, special-mode flag and passwords in memory across tests. So each test takes its own
 * baseline, and any test that changes a password puts it back. Answers are judged by a leading
 * "error", or for the handshake by captured console output.
 */
package com.zalvedex.CryptClient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.Properties;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The service jobs, through PCICryptWrapper.getInstance() as TestOrderHandler calls them, against the
 * crypt service stand-in of stubs/, which these tests start (it binds port 443, so they run as root).
 */
public class PCICryptWrapperTest {

    /**
     * Loaded from the same file the service reads when it starts, so these match its passwords as
     * long as every change is undone.
     */
    private static final Properties SETTINGS = new Properties();
    private static Process standIn;
    private static PCICryptWrapper wrapper;

    interface Job { void run() throws Exception; }

    /**
     * The synchronized null check lets both test classes call this while only one process is ever
     * started. It returns once the service prints its listening line, and fails if the output ends
     * first.
     */
    static synchronized void startStandIn() throws Exception {
        if (standIn != null) return;
        standIn = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/CryptService.java")
            .redirectError(ProcessBuilder.Redirect.INHERIT).start();
        // Nothing else stops the child process, so it is killed when the test JVM exits.
        Runtime.getRuntime().addShutdownHook(new Thread(standIn::destroy));
        BufferedReader out = new BufferedReader(new InputStreamReader(standIn.getInputStream()));
        String line;
        while ((line = out.readLine()) != null && !line.contains("listening")) System.out.println(line);
        assertNotNull("the crypt service stand-in did not start", line);
    }

    /**
     * Swaps System.out for a buffer while the job runs and always restores it. If the job throws,
     * the exception propagates and the captured text is lost.
     */
    static String captureOut(Job job) throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        System.setOut(new PrintStream(bytes, true));
        try {
            job.run();
        } finally {
            System.setOut(out);
        }
        return bytes.toString();
    }

    @BeforeClass
    public static void startService() throws Exception {
        startStandIn();
        try (FileReader in = new FileReader("stubs/crypt.properties")) {
            SETTINGS.load(in);
        }
        wrapper = PCICryptWrapper.getInstance();
    }

    private static String setting(String name) {
        return SETTINGS.getProperty(name);
    }

    @Test
    public void handshakeGetsStatus200() throws Exception {
        String out = captureOut(() -> wrapper.verifyHandshake());
        assertTrue(out, out.contains("statusCode: 200"));
    }

    @Test
    public void encryptsThenDecryptsAndRefusesUnknownKeysAndWrongTexts() throws Exception {
        // The service encrypts with its current key when keyIndex is missing or empty, which is
        // what a null index is expected to give here.
        CreditCardInfo ccInfo = wrapper.encryptText("4111111111111111", null);
        assertNotEquals("4111111111111111", ccInfo.getEncText());
        assertEquals("4111111111111111", wrapper.decryptText(ccInfo.getEncText(), ccInfo.getKeyIndex()));
        // An unknown key index and a broken GCM tag both reach the service as a security
        // exception. The service sends that back as an "error" answer with status 200, and the
        // wrapper gives null for both.
        assertNull(wrapper.encryptText("4111111111111111", "999"));
        assertNull(wrapper.decryptText(ccInfo.getEncText() + "00", ccInfo.getKeyIndex()));
        // "abc" has an odd length, so parsing it as hex throws.
        assertNull(wrapper.decryptText("abc", ccInfo.getKeyIndex()));   // the service answers 500
    }

    @Test
    public void updateDataKeysMakesANewKeyCurrentWithTheDataPassword() throws Exception {
        CreditCardInfo before = wrapper.encryptText("9", null);
        assertTrue(wrapper.updateDataKeys("wrong").startsWith("error"));
        assertFalse(wrapper.updateDataKeys(setting("dataPwd")).startsWith("error"));
        // The service adds one to its numeric current index, so 3 becomes 4. The old key stays in
        // its map, so older texts still decrypt.
        int next = Integer.parseInt(before.getKeyIndex()) + 1;
        assertEquals(String.valueOf(next), wrapper.encryptText("9", null).getKeyIndex());
        assertEquals("9", wrapper.decryptText(before.getEncText(), before.getKeyIndex()));
    }

    @Test
    public void updateMasterKeyNeedsBothMasterPasswordsAndKeepsOldTexts() throws Exception {
        CreditCardInfo before = wrapper.encryptText("9", null);
        assertTrue(wrapper.updateMasterKey(setting("mPwd1"), "wrong").startsWith("error"));
        assertFalse(wrapper.updateMasterKey(setting("mPwd1"), setting("mPwd2")).startsWith("error"));
        // The master key change re-wraps every data key under the new master key, so older texts
        // still decrypt.
        assertEquals("9", wrapper.decryptText(before.getEncText(), before.getKeyIndex()));
    }

    @Test
    public void changeDataPwdNeedsTheExistingPassword() throws Exception {
        assertTrue(wrapper.changeDataPwd("wrong", "other-pwd").startsWith("error"));
        assertFalse(wrapper.changeDataPwd(setting("dataPwd"), "other-pwd").startsWith("error"));
        // Sets the password back, since later tests read it from SETTINGS.
        assertFalse(wrapper.changeDataPwd("other-pwd", setting("dataPwd")).startsWith("error"));
    }

    @Test
    public void changeMasterPwdsNeedsTheExistingPasswords() throws Exception {
        assertTrue(wrapper.changeMasterPwds(setting("mPwd1"), "new1", "wrong", "new2").startsWith("error"));
        assertFalse(wrapper.changeMasterPwds(setting("mPwd1"), "new1", setting("mPwd2"), "new2").startsWith("error"));
        // Arguments go existing, new, existing, new, so this call restores the original master
        // passwords.
        assertFalse(wrapper.changeMasterPwds("new1", setting("mPwd1"), "new2", setting("mPwd2")).startsWith("error"));
    }

    @Test
    public void resetSpecialModeClearsTheFlagThatAKeyUpdateSets() throws Exception {
        // Runs first so the flag is set whatever earlier tests did. A failed password check never
        // sets it.
        wrapper.updateDataKeys(setting("dataPwd"));
        assertEquals("special mode reset", wrapper.resetSpecialMode());
        assertEquals("special mode was not set", wrapper.resetSpecialMode());
    }

    @Test
    public void refreshInstancesNamesBothInstances() throws Exception {
        String answer = wrapper.refreshInstances();
        assertTrue(answer, answer.contains("instance1: instance 9180") && answer.contains("instance2: instance 9181"));
    }
}
