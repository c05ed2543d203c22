package app.crypto;

import android.text.TextUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import io.flutter.Log;

/**
 *  Customized Digest Utilities class.
 */
public class DigestUtil {


    /**
     * Computes digest of a file.
     * @param digestType
     * @param file
     * @param bufferSize
     * @return
     */
    public static String digestFile(String digestType, File file, int bufferSize){
        // A null or missing file gives "", the same result as a read or algorithm failure.
        if( file == null || ! file.exists() ) return "";
        try(BufferedInputStream in = new BufferedInputStream( new FileInputStream(file) )){
            MessageDigest md = MessageDigest.getInstance( digestType );
            // bufferSize must be positive, because a zero-length read never returns -1.
            byte buffer[] = new byte[bufferSize];
            int length;
            while( (length = in.read(buffer)) != -1 ){
                md.update(buffer, 0, length);
            }
            byte digestBytes[] = md.digest();
            return HexCodec.toHex( digestBytes );
        }
        catch (Exception e){
            Log.e( "EDA", "", e );
            return "";
        }
    }

    /**
     * Computes digest of a byte array; returns the input unchanged if the algorithm is unavailable.
     *
     * @param digestType
     * @param bytes
     * @return
     */
    public static byte[] computeDigest(String digestType, byte[] bytes){
        try {
            MessageDigest md = MessageDigest.getInstance( digestType );
            md.update( bytes );
            return md.digest();
        } catch (NoSuchAlgorithmException e) {
            Log.e( "EDA", "", e );
        }
        return bytes;
    }

    /**
     * MD5
     */

    public static String md5File(File file){ return digestFile( "MD5", file, 2048 );}

    /**
     * Null or empty text gives "" rather than the MD5 of empty input. The bytes come from the
     * platform default charset.
     */
    public static String md5String(String plainText){ return TextUtils.isEmpty(plainText) ? "" : md5Bytes( plainText.getBytes() ); }

    /**
     * Null or empty bytes likewise give "".
     */
    public static String md5Bytes(byte[] bytes){ return (bytes == null || bytes.length == 0 ) ? "" : HexCodec.toHex(computeDigest("MD5", bytes)); }

    /**
     * Digest of bytes with the given algorithm.
     */

    public static byte[] digestBytes(String digestType, byte[] bytes){ return  computeDigest( digestType , bytes );}

}
