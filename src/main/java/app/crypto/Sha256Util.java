/*
 * Produces SHA-256 digests as lowercase hex for files, strings and byte arrays through DigestUtil,
 * and HMAC-SHA256 signatures as hex or Base64.
 */
package app.crypto;

import android.text.TextUtils;
import android.util.Base64;

import java.io.File;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import io.flutter.Log;

/**
 * SHA 加签工具类
 */
public class Sha256Util {

    public static String sha256File(File file){ return DigestUtil.digestFile( "SHA-256", file, 2048 );}

    /**
     * Empty or null input gives an empty string rather than the digest of zero bytes.
     */
    public static String sha256String(String s) { return TextUtils.isEmpty(s) ? "" : sha256Bytes(s.getBytes()); }

    public static String sha256Bytes(byte[] bytes){ return (bytes == null || bytes.length == 0) ? "" : HexCodec.toHex( DigestUtil.digestBytes("SHA-256", bytes) ); }

    /**
     * HMAC SHA256加签
     * @param content  待加签内容
     * @param secret 签名密钥
     * @return Base64 字符串或十六进制串
     */
    public static String hmacSha256(String content, String secret, boolean hex) {
        try{
            Mac mac = Mac.getInstance("HmacSHA256");
            SecretKeySpec secretKeySpec = new SecretKeySpec(secret.getBytes(), "HmacSHA256");
            mac.init(secretKeySpec);
            // Any failure, including a null content or secret, is logged and makes the method
            // return null.
            byte[] sigBytes = mac.doFinal(content.getBytes());
            return hex ? HexCodec.toHex(sigBytes) :  Base64.encodeToString(sigBytes, Base64.DEFAULT);
        }
        catch (Exception e){
            Log.e( "EDA", "", e );
        }

        return null;
    }
}
