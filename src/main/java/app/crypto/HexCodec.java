package app.crypto;

import android.text.TextUtils;

public class HexCodec {

    public static final char[] HEX_DIGITS = {
            '0', '1', '2', '3', '4', '5', '6', '7', '8', '9',
            'a', 'b', 'c', 'd', 'e', 'f'
    };

    public static String toHex(final byte[] endian){
        int length= (endian == null) ? 0 : endian.length;

        char results[] = new char[2 * length];

        int cursor = 0;
        for(int i=0; i<length; i+=1){
            byte b = endian[i];

            results[cursor++] = HEX_DIGITS[ (b >> 4) & 0xF ];
            results[cursor++] = HEX_DIGITS[ b & 0xF ];
        }

        return new String(results);
    }

    public static byte[] fromHex(final String hexCode){
        int length = TextUtils.isEmpty(hexCode) ? 0 : hexCode.length();

        byte endian[] = new byte[length / 2];
        if(length == 0) return endian;

        char codes[] = hexCode.toCharArray();
        int cursor = 0;
        for(int i=0; i<endian.length; i+=1){

            char highBit = codes[cursor++];
            int from7to4 = Character.digit(highBit, 16);
            char lowBit = codes[cursor++];
            int from3to0 = Character.digit(lowBit, 16);

            endian[i] = (byte) ((from7to4 << 4) + from3to0 );
        }

        return endian;
    }
}
