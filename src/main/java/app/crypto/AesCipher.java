/*
 * Encrypts and decrypts text with AES in CBC mode with PKCS5 padding, deriving the key from a
 * password string by zero-padding or truncating its bytes to a legal AES key length. Both
 * directions use a one-block IV of zero bytes, so ciphertext decrypts here only if it was made
 * with that same IV and derived key. Ciphertext travels as Base64 or lowercase hex, chosen by the
 * hex flag, and any failure is logged and yields null.
 */
package app.crypto;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import io.flutter.Log;

/**
 * AES 文本加解密
 */
public class AesCipher {

    /**
     * AES 解密
     * @param content 密文（base64 串或十六进制串）
     * @param password 密码（补零或截断成 16、24 或 32 字节的密钥）
     * @return 明文字符串
     */
    public static String aesDecrypt(String content, String password, boolean hex) {
        try {

            byte[] base64Bytes;
            if(hex){
                base64Bytes = HexCodec.fromHex(content);
            }
            else{
                base64Bytes = Base64.decode(content.getBytes(), Base64.DEFAULT);
            }

            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");

            // 密钥
            SecretKeySpec keySpec = deriveAesKey(password);


            // 解密
            cipher.init(Cipher.DECRYPT_MODE, keySpec, new IvParameterSpec(new byte[cipher.getBlockSize()]));
            return new String(cipher.doFinal(base64Bytes), StandardCharsets.UTF_8);
        } catch (Exception e) {
            Log.e("EDA", "", e);
        }
        return null;
    }

    /**
     * AES 加密
     * @param content 明文字符串
     * @param password  密码（补零或截断成 16、24 或 32 字节的密钥）
     * @return base64 串或十六进制串
     */
    public static String aesEncrypt(String content, String password, boolean hex) {
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");

            // 密钥
            SecretKeySpec keySpec = deriveAesKey(password);

            // 加密
            cipher.init(Cipher.ENCRYPT_MODE, keySpec, new IvParameterSpec(new byte[cipher.getBlockSize()]));
            byte[] encrypted = cipher.doFinal(content.getBytes());

            // Android's Base64.DEFAULT inserts line breaks into long output, and the
            // Base64.DEFAULT decode in aesDecrypt accepts them.
            return hex ? HexCodec.toHex(encrypted) : Base64.encodeToString(encrypted, Base64.DEFAULT);
        } catch (Exception e) {
            Log.e("EDA", "", e);
        }
        return null;
    }

    public static SecretKeySpec deriveAesKey(String password){
        byte[] keyBytes = password.getBytes();
        if(keyBytes.length == 16 || keyBytes.length == 24 || keyBytes.length == 32){
            return new SecretKeySpec(keyBytes, "AES");
        }
        // AES 的密钥只能是 16、24 或 32 字节：补零到下一个 8 的倍数（至少 16），长于 32 的截到 32
        int finalLength = Math.min(Math.max((keyBytes.length / 8 + 1) * 8, 16), 32);
        // Example: a 5-byte password gives max(8,16)=16 bytes, the 5 bytes plus 11 zeros; 20 bytes
        // give 24; 40 bytes give min(48,32)=32, dropping the last 8.
        byte[] finalKeyBytes = Arrays.copyOf(keyBytes, finalLength);
        return new SecretKeySpec(finalKeyBytes, "AES");
    }
}
