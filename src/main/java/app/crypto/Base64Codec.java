/*
 * Encodes bytes to standard Base64 (A-Z, a-z, 0-9, '+', '/', with '=' padding) and decodes it
 * back, using lookup tables built once in the static initializer. decode strips spaces, tabs, CR
 * and LF, requires a multiple of four characters, converts every quadruple but the last strictly,
 * and then handles padding in the last one. An invalid character, misplaced padding or nonzero
 * leftover bits makes decode return null rather than throw. encode emits no line breaks.
 */
package app.crypto;

/**
 * Class for encoding and decoding bytes by base64.
 */
public final class Base64Codec {

    /**
     * Mask used to extract 4 bits, used when decoding final trailing character.
     */
    private static final int MASK_4BITS = 0xf;

    /**
     * Mask used to extract 2 bits, used when decoding final trailing character.
     */
    private static final int MASK_2BITS = 0x3;

    public static char PAD_CHAR = '=';

    /**
     * Indexed by ASCII code; -1 marks a character outside the alphabet, which includes '=', so
     * padding passes only where decode checks for it explicitly.
     */
    public static byte[] DECODE_TABLE = new byte[128];

    public static char[] ENCODE_TABLE = new char[64];

    static {
        int i, j;
        for(i=0; i<128; i+=1){
            DECODE_TABLE[i] = -1;
        }

        for(i='Z'; i>='A'; i-=1){
            DECODE_TABLE[i] = (byte) ( i - 65 );
        }

        for(i='z'; i>= 'a'; i-=1){
            DECODE_TABLE[i] = (byte) ( i - 97 + 26 );
        }

        for(i='9'; i>= '0'; i--){
            DECODE_TABLE[i] = (byte) ( i - 48 + 52 );
        }

        DECODE_TABLE['+'] = 62;
        DECODE_TABLE['/'] = 63;

        for(i=0; i<=25; i++){
            ENCODE_TABLE[i] = (char) ( 65 + i );
        }

        for(i=26, j=0; i<=51; i++, j++){
            ENCODE_TABLE[i] = (char) ( 97 + j );
        }

        for(i=52, j=0; i<=61; i++, j++){
            ENCODE_TABLE[i] = (char) ( 48 + j);
        }

        ENCODE_TABLE[62] = '+';
        ENCODE_TABLE[63] = '/';
    }

    /**
     * Decode according the base64 encoding protocol.
     * @param origin
     * @return
     */
    public static byte[] decode(String origin){
        if(origin == null) return null;

        char raw[] = origin.toCharArray();
        int length = removeWhitespace( raw );

        // After whitespace removal only the first length characters of raw are meaningful; a
        // length not divisible by 4 is rejected.
        if( length % 4 != 0) return null;

        int quadruples = length / 4;
        if( quadruples == 0 ) return new byte[0];

        byte target[] = new byte[3 * quadruples];
        int cursor = 0;

        int j = 0;
        // Every quadruple but the last must be four alphabet characters and yields three bytes;
        // the final one may carry padding and is handled after the loop.
        for(int i=0; i<quadruples - 1; i++){
            char origin0 = raw[j++];
            if( !isValidBase64Char(origin0) ){
                return null;
            }

            char origin1 = raw[j++];
            if( !isValidBase64Char(origin1) ){
                return null;
            }

            char origin2 = raw[j++];
            if( !isValidBase64Char(origin2) ){
                return null;
            }

            char origin3 = raw[j++];
            if( !isValidBase64Char(origin3) ){
                return null;
            }

            byte cipher0 = DECODE_TABLE[origin0];
            byte cipher1 = DECODE_TABLE[origin1];
            byte cipher2 = DECODE_TABLE[origin2];
            byte cipher3 = DECODE_TABLE[origin3];

            target[cursor++] = (byte) ( ( cipher0 << 2 ) | ( cipher1 >> 4 ) );
            target[cursor++] = (byte) ( ( ( cipher1 & MASK_4BITS ) << 4 ) | ( ( cipher2 >> 2 ) & MASK_4BITS ) );
            // Table values are 0..63, so no sign masking is needed; the byte cast keeps the low 8
            // bits, e.g. 63<<6 is 0xFC0, stored as 0xC0.
            target[cursor++] = (byte) ( ( cipher2 << 6 ) | cipher3 );
        }

        char origin0 = raw[j++];
        if( !isValidBase64Char(origin0) ){
            return null;
        }

        char origin1 = raw[j++];
        if( !isValidBase64Char(origin1) ){
            return null;
        }

        char origin2 = raw[j++];
        char origin3 = raw[j++];

        byte cipher0 = DECODE_TABLE[origin0];
        byte cipher1 = DECODE_TABLE[origin1];

        if( isValidBase64Char(origin2) && isValidBase64Char(origin3) ){
            byte cipher2 = DECODE_TABLE[origin2];
            byte cipher3 = DECODE_TABLE[origin3];

            target[cursor++] = (byte) ( ( cipher0 << 2 ) | ( cipher1 >> 4 ) );
            target[cursor++] = (byte) ( ( ( cipher1 & MASK_4BITS ) << 4 ) | ( ( cipher2 >> 2) & MASK_4BITS ) );
            target[cursor++] = (byte) ( ( cipher2 << 6 ) | cipher3 );

            return target;
        }

        if( isPadChar(origin2) && isPadChar(origin3) ){

            // With "xy==" only 12 bits are present and one byte is kept, so y's low 4 bits must be
            // zero. Example: "TQ==" gives T=19, Q=16, (19<<2)|(16>>4)=77, and 16&0xF=0, so the
            // result is the single byte 77.
            if( (cipher1 & MASK_4BITS) != 0 ){
                return null;
            }

            byte decodedBytes[] = new byte[ 3 * (quadruples - 1) + 1];
            System.arraycopy(target, 0, decodedBytes, 0, cursor);
            decodedBytes[cursor] = (byte) ( (cipher0 << 2) | (cipher1 >> 4) );

            return decodedBytes;
        }

        if( !isPadChar(origin2) && isPadChar(origin3) ){
            byte cipher2 = DECODE_TABLE[origin2];

            // With "xyz=" 18 bits carry two bytes, so z's low 2 bits must be zero or the input is
            // rejected.
            if( (cipher2 & MASK_2BITS) != 0 ){
                return null;
            }

            byte decodedBytes[] = new byte[3 * (quadruples - 1) + 2];
            System.arraycopy(target, 0, decodedBytes, 0, cursor);
            decodedBytes[cursor++] = (byte) ( (cipher0 << 2) | (cipher1 >> 4) );
            decodedBytes[cursor] = (byte) ( ((cipher1 & MASK_4BITS) << 4) | ((cipher2 >> 2) & MASK_4BITS) );

            return decodedBytes;
        }

        // Reached for an "=y" ending or a non-alphabet character in the last two slots; such input
        // is rejected.
        return null;
    }

    /**
     * Encode according to Base64 Encoding Protocol.
     * @param binaryForm
     * @return
     */
    public static String encode(byte binaryForm[]){
        if(binaryForm == null) return null;

        int bitLength = 8 * binaryForm.length;
        if(bitLength == 0) return "";

        int restNumber = bitLength % 24;
        int quadruples = bitLength / 24;
        // restNumber is 0, 8 or 16; a partial group still takes four characters. Example: 4 bytes
        // are 32 bits, one full group plus 8 bits, so 8 characters.
        int targetLength = restNumber != 0 ? 4 * (quadruples + 1) : 4 * quadruples;

        char target[] = new char[targetLength];
        int cursor = 0;

        int i = 0;
        for(int j=0; j<quadruples; j++){
            byte b0 = binaryForm[i++];
            byte b1 = binaryForm[i++];
            byte b2 = binaryForm[i++];

            byte m0 = (byte) ( b1 & MASK_4BITS );
            byte m1 = (byte) ( b0 & MASK_2BITS);

            // Arithmetic shift copies the sign into the top bits; XOR with 0xc0 clears those two
            // bits in the low byte so the cast gives 0..63. Example: 0x80 is -128, -128>>2 is
            // 0x...E0, ^0xc0 gives 0x...20, which is 32. n1 and n2 use 0xf0 and 0xfc for their
            // wider shifts.
            byte n0 = (byte) ((b0 & 0x80) == 0 ? b0 >> 2 : b0 >> 2 ^ 0xc0);
            byte n1 = (byte) ((b1 & 0x80) == 0 ? b1 >> 4 : b1 >> 4 ^ 0xf0);
            byte n2 = (byte) ((b2 & 0x80) == 0 ? b2 >> 6 : b2 >> 6 ^ 0xfc);

            target[cursor++] = ENCODE_TABLE[n0];
            // (m1<<4)|n1 joins the low 2 bits of b0 with the high 4 of b1; (m0<<2)|n2 joins the
            // low 4 bits of b1 with the high 2 of b2.
            target[cursor++] = ENCODE_TABLE[ (m1 << 4) | n1];
            target[cursor++] = ENCODE_TABLE[ (m0 << 2) | n2];
            target[cursor++] = ENCODE_TABLE[b2 & 0x3F];
        }

        // One leftover byte gives two characters, its last 2 bits moved to the top of the second,
        // followed by two pad characters.
        if( restNumber == 8 ){
            byte b0 = binaryForm[i++];
            byte m1 = (byte) ( b0 & MASK_2BITS );
            byte n0 = (byte) ((b0 & 0x80) == 0 ? b0 >> 2 : b0 >> 2 ^ 0xc0);
            target[cursor++] = ENCODE_TABLE[n0];
            target[cursor++] = ENCODE_TABLE[m1 << 4];
            target[cursor++] = PAD_CHAR;
            target[cursor] = PAD_CHAR;
        }

        else if( restNumber == 16 ){
            byte b0 = binaryForm[i++];
            byte b1 = binaryForm[i++];

            byte m0 = (byte) ( b1 & MASK_4BITS );
            byte m1 = (byte) ( b0 & MASK_2BITS );

            byte n0 = (byte) ((b0 & 0x80) == 0 ? b0 >> 2 : b0 >> 2 ^ 0xc0);
            byte n1 = (byte) ((b1 & 0x80) == 0 ? b1 >> 4 : b1 >> 4 ^ 0xf0);

            target[cursor++] = ENCODE_TABLE[n0];
            target[cursor++] = ENCODE_TABLE[ (m1 << 4) | n1];
            target[cursor++] = ENCODE_TABLE[m0 << 2];
            target[cursor] = PAD_CHAR;
        }

        return new String(target);
    }

    public static boolean isValidBase64Char(char c){
        // The c < 128 check keeps non-ASCII characters from indexing past the 128-entry table.
        return c < 128 && DECODE_TABLE[c] != -1;
    }

    public static boolean isPadChar(char character){
        return character == PAD_CHAR;
    }

    /**
     * Moves non-whitespace characters to the front of the same array and returns their count;
     * characters after that count are stale and must be ignored.
     */
    public static int removeWhitespace(char[] content){
        if(content == null){
            return 0;
        }

        int index = 0;
        for(char c : content){
            if( !isWhitespace(c) ){
                content[index++] = c;
            }
        }

        return index;
    }

    public static boolean isWhitespace(char character){
        return character == ' ' || character == '\r' || character == '\n' || character == '\t';
    }
}
