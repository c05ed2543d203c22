/*
 * Encrypts text with an RSA public key and decrypts with a private key, both with PKCS#1 v1.5
 * padding, splitting data into fixed-size chunks that each get their own doFinal. The public key
 * arrives as Base64 X.509 data and the private key as Base64 PKCS#8 data. Output is hex or Base64
 * by the hex flag, text is UTF-8 on both sides, and failures inside the try blocks are logged and
 * give null.
 */
package app.crypto;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

import io.flutter.Log;

/**
 * RSA 加解密工具类
 */
public class RsaCipher {

    /**
     * 私钥解密
     * @param content 密文（Base64串或十六进制串）
     * @param privateKey 私钥
     * @return 明文，失败时为 null
     */
    public static String rsaDecrypt(String content, String privateKey, boolean hex) {
        byte[] encryptedData;
        byte[] outputData;
        if(hex){
            encryptedData = HexCodec.fromHex(content);
        }
        else{
            // This decoding runs before the try below, so exceptions it raises are not caught in
            // this method.
            encryptedData = Base64.decode(content.getBytes(), Base64.DEFAULT);
        }

        try {
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            // Base64Codec.decode returns null for malformed key text; building the key spec then
            // fails inside the try and the method returns null.
            RSAPrivateKey privateK = (RSAPrivateKey) keyFactory.generatePrivate(new PKCS8EncodedKeySpec(Base64Codec.decode(privateKey)));

            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.DECRYPT_MODE, privateK);

            outputData = doRsaBlocks(cipher, encryptedData, Cipher.DECRYPT_MODE);

            return new String( outputData, StandardCharsets.UTF_8 );

        } catch (Exception e) {
            Log.e( "EDA", "", e );
        }
        return null;
    }

    /**
     * 公钥加密
     *
     * @param content   明文
     * @param publicKey 公钥串
     * @return 密文Base64串或十六进制串，失败时为 null
     */

    public static String rsaEncrypt(String content, String publicKey, boolean hex) {
        byte[] outputData;
        try {
            byte[] rawKey = Base64.decode(publicKey, Base64.DEFAULT);
            X509EncodedKeySpec x509KeySpec = new X509EncodedKeySpec(rawKey);
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            RSAPublicKey publicK = (RSAPublicKey) keyFactory.generatePublic(x509KeySpec);

            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, publicK);

            byte[] prepareData = content.getBytes( StandardCharsets.UTF_8 );
            outputData = doRsaBlocks(cipher, prepareData, Cipher.ENCRYPT_MODE);
        } catch(Exception e){
            Log.e( "EDA", "", e );
            return null;
        }

        // Base64Codec output has no line breaks, unlike Android's Base64.DEFAULT.
        return hex ? HexCodec.toHex(outputData) : Base64Codec.encode(outputData);
    }

    /**
     * RSA分块：解密每块 128 字节，加密每块 64 字节
     */
    public static byte[] doRsaBlocks(Cipher cipher, byte[] originData, int opmode) throws Exception{
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if(Cipher.DECRYPT_MODE == opmode){
            // Each 128-byte slice is decrypted on its own, matching the ciphertext block size of a
            // 1024-bit key; the last slice is whatever remains.
            for(int i = 0; i< originData.length; i+= 128){
                int rangeEnd = i + 128;
                byte[] subData = sliceBytes(originData, i, rangeEnd);
                out.write(cipher.doFinal(subData));
            }
        }

        else if(Cipher.ENCRYPT_MODE == opmode){
            // Plaintext is cut into 64-byte pieces, each padded and encrypted separately, and
            // doFinal leaves the cipher ready for the next piece. Example: 150 bytes give slices
            // 0-64, 64-128 and 128-150, three doFinal calls.
            for(int i=0; i<originData.length; i+=64){
                int rangeEnd = i + 64;
                byte[] subData = sliceBytes(originData, i, rangeEnd);
                out.write(cipher.doFinal(subData));
            }
        }
        return out.toByteArray();
    }

    public static byte[] sliceBytes(byte[] origin, int from, int to){
        if(origin == null) return null;
        if(from < 0){
            from = 0;
        }
        if(to > origin.length){
            to = origin.length;
        }
        // Bounds are clamped to the array. Example: length 150, from 128, to 192 clamps to 150 and
        // copies 22 bytes; an empty or inverted range gives an empty array.
        int length = to - from;
        if(length <= 0){
            return new byte[0];
        }
        byte[] bytes = new byte[length];
        System.arraycopy(origin, from, bytes, 0, bytes.length);
        return bytes;
    }
}
