/*
 * Tests small support classes: Diffie-Hellman keys tied to a path, Base64 into a buffer,
 * formatting of shipped messages, and an integer tuning parameter read from a system property.
 */
package com.dormelio.util;

import static org.junit.jupiter.api.Assertions.*;

import com.dormelio.util.crypto.DiffieHellman;
import org.junit.jupiter.api.Test;

class SupportTest
{
    @Test
    void diffieHellmanPeersAgreeAndOthersAreRefused()
    {
        DiffieHellman client = new DiffieHellman();
        DiffieHellman server = new DiffieHellman();
        DiffieHellman third = new DiffieHellman();
        assertEquals(DiffieHellman.getChallengeLength(), client.getChallenge().getBytes().length);
        client.setResponse(server.getChallenge());
        server.setResponse(client.getChallenge());
        // third takes the server's challenge, but the server never took third's, so a key third
        // derives must fail the server's check.
        third.setResponse(server.getChallenge());

        byte[] key = client.getKey("/jinx/read/1/2");
        assertEquals(DiffieHellman.getKeyLength(), key.length);
        assertTrue(server.checkKey(key, "/jinx/read/1/2"));
        // Changing one digit of the path makes the same key fail.
        assertFalse(server.checkKey(key, "/jinx/read/1/3"));
        assertFalse(server.checkKey(third.getKey("/jinx/read/1/2"), "/jinx/read/1/2"));

        // After a response that is not hex, checkKey returns false rather than throwing.
        server.setResponse("not hex");
        assertFalse(server.checkKey(key, "/jinx/read/1/2"));
    }

    @Test
    void base64OfUserAndPassword()
    {
        StringBuffer out = new StringBuffer("Basic ");
        Base64.encode("Aladdin:open sesame".getBytes(), out);
        assertEquals("Basic QWxhZGRpbjpvcGVuIHNlc2FtZQ==", out.toString());
    }

    @Test
    void i18nFormatsTheShippedText()
    {
        I18n i18n = new I18n(com.dormelio.net.https.HttpsEndpoint.class);
        assertEquals("Connection refused by proxy: Forbidden", i18n.getString(
            com.dormelio.net.https.StringsProperties.HTTPSENDPOINT_REFUSED, new Object[] {"Forbidden"}));
    }

    @Test
    void tuningParamReadsItsPropertyWithinRange()
    {
        // Per the assertions, an unset property yields the default 32, 64 is used as given, and
        // 100000 is clamped to the upper bound 512.
        TuningParam p = new TuningParam.IntTuningParam("test.SupportTest.size", 32, 1, 512);
        assertEquals(32, p.getIntValue());
        System.setProperty("test.SupportTest.size", "64");
        assertEquals(64, p.getIntValue());
        System.setProperty("test.SupportTest.size", "100000");
        assertEquals(512, p.getIntValue());
        // Clearing the property keeps it out of other tests in the same JVM.
        System.clearProperty("test.SupportTest.size");
    }
}
