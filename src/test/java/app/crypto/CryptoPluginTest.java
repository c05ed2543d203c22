package app.crypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.security.log.SecurityLogger;

import com.enotary.cloud.Phone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Base64;
import java.util.Map;

import javax.crypto.Cipher;

@RunWith(RobolectricTestRunner.class)
public class CryptoPluginTest {

    /**
     * Must match the channel name the crypto plug-in registers.
     */
    static final String CHANNEL = "com.example.util/crypto";
    Phone phone;

    @Before
    public void start() throws Exception {
        phone = Phone.start();
    }

    /**
     * Every call must have answered before its value is read.
     */
    Object call(String method, Object arguments) {
        Phone.Reply reply = phone.call(CHANNEL, method, arguments);
        assertTrue(method + " answers", reply.done);
        return reply.value;
    }

    @Test
    public void digestsAnswerLowercaseHexAndEmptyForNothing() throws Exception {
        File file = File.createTempFile("digest", ".txt");
        Files.write(file.toPath(), "abc".getBytes(StandardCharsets.UTF_8));
        // The MD5 of "abc" must agree whether it comes from a string, bytes or a file.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", call("md5String", "abc"));
        assertEquals("900150983cd24fb0d6963f7d28e17f72", call("md5Byte", "abc".getBytes()));
        assertEquals("900150983cd24fb0d6963f7d28e17f72", call("md5File", file.getPath()));
        String sha = "ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad";
        assertEquals(sha, call("sha256String", "abc"));
        assertEquals(sha, call("sha256File", file.getPath()));
        // Empty input, and a file that does not exist, answer an empty string rather than an
        // error.
        assertEquals("", call("md5String", ""));
        assertEquals("", call("md5Byte", new byte[0]));
        assertEquals("", call("sha256File", file.getPath() + ".missing"));
    }

    @Test
    public void aesAndHmacWorkInBothEncodings() {
        // Both encodings must round trip, and the mixed-script text checks that UTF-8 survives.
        for (boolean hex : new boolean[]{true, false}) {
            Object secret = call("aesEncrypt", Map.of("content", "证据 evidence", "password", "0123456789", "hex", hex));
            assertNotNull(secret);
            assertEquals("证据 evidence", call("aesDecrypt", Map.of("content", secret, "password", "0123456789", "hex", hex)));
        }
        // RFC 4231, test case 2
        assertEquals("5bdcc146bf60754e6a042426089575c75a003f089d2739839dec58b964ec3843",
                call("macsha256", Map.of("content", "what do ya want for nothing?", "password", "Jefe", "hex", true)));
        // Trimmed before comparing, so trailing whitespace in the Base64 answer does not fail it.
        assertEquals("W9zBRr9gdU5qBCQmCJV1x1oAPwidJzmDnexYuWTsOEM=",
                ((String) call("macsha256", Map.of("content", "what do ya want for nothing?", "password", "Jefe", "hex", false))).trim());
    }

    @Test
    public void rsaCarriesATextLongerThanOneBlock() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        KeyPair pair = generator.generateKeyPair();
        String publicKey = Base64.getEncoder().encodeToString(pair.getPublic().getEncoded());
        String privateKey = Base64.getEncoder().encodeToString(pair.getPrivate().getEncoded());
        // 80 characters of 3 UTF-8 bytes each make 240 bytes, more than one block of a 1024-bit
        // key.
        String text = "录屏取证".repeat(20);
        for (boolean hex : new boolean[]{true, false}) {
            Object secret = call("rsaEncrypt", Map.of("content", text, "key", publicKey, "hex", hex));
            assertEquals(text, call("rsaDecrypt", Map.of("content", secret, "key", privateKey, "hex", hex)));
        }
    }

    @Test
    public void securityLoggerWritesUnderThePrefixedTag() {
        SecurityLogger.logInfo("T", "info");
        SecurityLogger.logError("T", "error");
        SecurityLogger.logErrorWithThrowable("T", "thrown", new IllegalStateException("x"));
        SecurityLogger.logDebug("T", "debug");
        // Three lines, not four: the debug line is not counted; the thrown one is the third.
        assertEquals(3, ShadowLog.getLogsForTag("SecurityComp115301: T").size());
        assertEquals("thrown", ShadowLog.getLogsForTag("SecurityComp115301: T").get(2).msg);
    }

    @Test
    public void base64CodecPadsAndRejectsInvalidInput() {
        // Lengths 0 to 4 cover every padding case, and the last text adds bytes above 0x7f.
        for (String text : new String[]{"", "a", "ab", "abc", "abcd", "\u00ff\u00fe\u0080"}) {
            byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
            String encoded = Base64Codec.encode(bytes);
            assertEquals(Base64.getEncoder().encodeToString(bytes), encoded);
            assertArrayEquals(bytes, Base64Codec.decode(encoded));
        }
        // Spaces and line breaks inside the input are skipped.
        assertArrayEquals("ab".getBytes(), Base64Codec.decode("Y W\nI=\r\n"));
        // A length that is not a whole group of four answers null.
        assertNull(Base64Codec.decode("YWJ"));
        assertNull(Base64Codec.decode("Y*Jj"));
        // Leftover bits under the padding are not zero, so the input is rejected.
        assertNull(Base64Codec.decode("YR=="));
        // Padding is only allowed at the end.
        assertNull(Base64Codec.decode("YWJ=YWJj"));
        assertNull(Base64Codec.decode(null));
    }

    @Test
    public void hexCodecGoesBothWays() {
        byte[] bytes = {0, 1, 0x7f, (byte) 0x80, (byte) 0xab, (byte) 0xff};
        assertEquals("00017f80abff", HexCodec.toHex(bytes));
        assertArrayEquals(bytes, HexCodec.fromHex("00017f80abff"));
        assertEquals("", HexCodec.toHex(null));
        assertEquals(0, HexCodec.fromHex("").length);
    }

    @Test
    public void aesKeyIsPaddedOrCutToAnAesLength() {
        // Keys are padded up to an AES length: 10 bytes give 16, 17 give 24, and 16 stays 16.
        assertEquals(16, AesCipher.deriveAesKey("0123456789").getEncoded().length);
        assertEquals(24, AesCipher.deriveAesKey("0123456789abcdefg").getEncoded().length);
        assertEquals(16, AesCipher.deriveAesKey("0123456789abcdef").getEncoded().length);
        // 8 bytes or fewer, or more than 32, still make a key that AES takes
        for (String password : new String[]{"12345678", "12345", "0123456789".repeat(4)}) {
            Object secret = call("aesEncrypt", Map.of("content", "text", "password", password, "hex", true));
            assertNotNull(password, secret);
            assertEquals("text", call("aesDecrypt", Map.of("content", secret, "password", password, "hex", true)));
        }
    }

    @Test
    public void badKeysAndCipherTextsAnswerNull() {
        // Four bytes are not a whole AES block, so this answers null rather than throwing.
        assertNull(AesCipher.aesDecrypt("00112233", "0123456789", true));
        assertNull(AesCipher.aesDecrypt(AesCipher.aesEncrypt("text", "0123456789", true), "another password", true));
        // An empty HMAC key answers null.
        assertNull(Sha256Util.hmacSha256("text", "", true));
        assertNull(RsaCipher.rsaEncrypt("text", "bm90IGEga2V5", false));
        assertNull(RsaCipher.rsaDecrypt("AAAA", "bm90IGEga2V5", false));
        assertNull(RsaCipher.rsaDecrypt("AAAA", "not base64!", false));
    }

    @Test
    public void rsaBlocksAreSlicedBySixtyFourAndOneTwentyEight() throws Exception {
        // The end is cut to the length and a negative start is raised to 0; an empty range gives
        // an empty array.
        assertArrayEquals(new byte[]{2, 3}, RsaCipher.sliceBytes(new byte[]{1, 2, 3}, 1, 10));
        assertEquals(0, RsaCipher.sliceBytes(new byte[]{1, 2, 3}, 3, 3).length);
        assertArrayEquals(new byte[]{1}, RsaCipher.sliceBytes(new byte[]{1, 2, 3}, -5, 1));
        assertNull(RsaCipher.sliceBytes(null, 0, 1));

        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        KeyPair pair = generator.generateKeyPair();
        Cipher cipher = Cipher.getInstance("RSA");
        cipher.init(Cipher.ENCRYPT_MODE, pair.getPublic());
        // 129 bytes in 64-byte pieces make three blocks (64, 64, 1), each 128 bytes under a
        // 1024-bit key: 384 in all.
        byte[] plain = new byte[129];
        byte[] secret = RsaCipher.doRsaBlocks(cipher, plain, Cipher.ENCRYPT_MODE);
        assertEquals(3 * 128, secret.length);
        cipher.init(Cipher.DECRYPT_MODE, pair.getPrivate());
        assertArrayEquals(plain, RsaCipher.doRsaBlocks(cipher, secret, Cipher.DECRYPT_MODE));
    }
}
