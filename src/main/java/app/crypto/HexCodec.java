/*
 * Converts bytes to lowercase hex, two digits per byte with the high nibble first, and parses hex
 * strings back into bytes.
 */
package app.crypto;

import android.text.TextUtils;

public class HexCodec {

    public static final char[] HEX_DIGITS = {
            '0', '1', '2', '3', '4', '5', '6', '7', '8', '9',
            'a', 'b', 'c', 'd', 'e', 'f'
    };

    public static String toHex(final byte[] bytes){
        int length= (bytes == null) ? 0 : bytes.length;

        char results[] = new char[2 * length];

        int cursor = 0;
        for(int i=0; i<length; i+=1){
            byte b = bytes[i];

            // Masking after the shift drops sign extension: byte 0xA5 is -91, -91>>4 is -6, and
            // -6&0xF is 10, giving 'a'.
            results[cursor++] = HEX_DIGITS[ (b >> 4) & 0xF ];
            results[cursor++] = HEX_DIGITS[ b & 0xF ];
        }

        return new String(results);
    }

    public static byte[] fromHex(final String hexCode){
        int length = TextUtils.isEmpty(hexCode) ? 0 : hexCode.length();

        // Pairs are read left to right and an odd final character is not read; Character.digit
        // accepts either case. Example: "a5" gives (10<<4)+5=165, stored as -91.
        byte bytes[] = new byte[length / 2];
        if(length == 0) return bytes;

        char codes[] = hexCode.toCharArray();
        int cursor = 0;
        for(int i=0; i<bytes.length; i+=1){

            char highDigit = codes[cursor++];
            int from7to4 = Character.digit(highDigit, 16);
            char lowDigit = codes[cursor++];
            int from3to0 = Character.digit(lowDigit, 16);

            bytes[i] = (byte) ((from7to4 << 4) + from3to0 );
        }

        return bytes;
    }
}
