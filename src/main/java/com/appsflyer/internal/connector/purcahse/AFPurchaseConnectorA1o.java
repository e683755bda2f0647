/*
 * Builds the AES S-box, inverse S-box and four inverse-MixColumns lookup tables once in a static
 * initializer, then expands a 16-byte key into round keys and turns them into a decryption
 * schedule. getPriceCurrencyCode(key, rounds) runs the key expansion and hands the words to
 * invertKeySchedule, which reverses the round order and pre-mixes the inner keys.
 * getPriceAmountMicros(int) stands apart from this and splits an int into 2-bit fields.
 */
package com.appsflyer.internal.connector.purcahse;

public final class AFPurchaseConnectorA1o {
    private static byte[] sBox = new byte[256];
    // Inverse S-box.
    static final byte[] getPriceCurrencyCode = new byte[256];
    // Inverse MixColumns tables indexed by S-box output, each rotated by one more byte.
    static final int[] getPriceAmountMicros = new int[256];
    static final int[] InAppPurchaseEvent = new int[256];
    static final int[] getOriginalPriceAmountMicros = new int[256];
    static final int[] getPackageName = new int[256];
    private static int[] roundConstants = new int[10];

    static {
        // p and q start at 1, and the loop stops once p has visited all 255 nonzero field elements
        // and returned to 1.
        byte p = 1;
        byte q = 1;
        while (true) {
            // p walks the multiplicative group of GF(2^8) while q tracks its inverse
            p = (byte) (((p & 0x80) != 0 ? 27 : 0) ^ (p << 1 ^ p));
            byte q2 = (byte) (q ^ q << 1);
            byte q4 = (byte) (q2 ^ q2 << 2);
            byte q8 = (byte) (q4 ^ q4 << 4);
            q = (byte) (q8 ^ ((q8 & 0x80) != 0 ? 9 : 0));
            int index = p & 0xff;
            int inverse = q & 0xff;
            // affine transformation of the inverse
            sBox[index] = (byte) (q ^ 0x63 ^ (inverse << 1 | inverse >> 7) ^ (inverse << 2 | inverse >> 6)
                    ^ (inverse << 3 | inverse >> 5) ^ (inverse >> 4 | inverse << 4));
            // Zero has no inverse, so its entry is set to 0x63 directly before the dependent
            // tables are filled.
            if (index == 1) {
                sBox[0] = 99;
                for (int x = 0; x < 256; x++) {
                    int substituted = sBox[x] & 0xff;
                    getPriceCurrencyCode[substituted] = (byte) x;
                    // Successive doublings give 2x, 4x and 8x in GF(2^8), reducing by 0x11b
                    // whenever a doubling overflows eight bits.
                    int x2 = x << 1;
                    if (x2 >= 256) {
                        x2 ^= 0x11b;
                    }
                    int x4 = x2 << 1;
                    if (x4 >= 256) {
                        x4 ^= 0x11b;
                    }
                    int x8 = x4 << 1;
                    if (x8 >= 256) {
                        x8 ^= 0x11b;
                    }
                    int x9 = x8 ^ x;
                    // The bytes are 14x, 9x, 13x and 11x, which form the InvMixColumns column for
                    // x. Storing them at sBox[x] means that indexing with a substituted byte
                    // yields the mix of the original byte.
                    int word = (x2 ^ (x4 ^ x8)) << 24 | x9 << 16 | (x9 ^ x4) << 8 | x9 ^ x2;
                    getPriceAmountMicros[substituted] = word;
                    InAppPurchaseEvent[substituted] = word >>> 8 | word << 24;
                    getOriginalPriceAmountMicros[substituted] = word >>> 16 | word << 16;
                    getPackageName[substituted] = word << 8 | word >>> 24;
                }
                // Round constants sit in the top byte: 1, 2, 4 up to 0x80, then 0x1b and 0x36
                // after reduction.
                roundConstants[0] = 16777216;
                int rcon = 1;
                for (int round = 1; round < 10; round++) {
                    rcon <<= 1;
                    if (rcon >= 256) {
                        rcon ^= 0x11b;
                    }
                    roundConstants[round] = rcon << 24;
                }
                break;
            }
        }
    }

    // Turns the expanded encryption key into the decryption key schedule:
    // round keys in reverse order, inner ones passed through InvMixColumns.
    private static int[] invertKeySchedule(byte[] key, int[] roundKeys, int rounds) throws IllegalArgumentException {
        if (key.length != 16) {
            throw new IllegalArgumentException();
        }
        int target = 4;
        int[] result = new int[(rounds + 1) * 4];
        int source = rounds * 4;
        // The last encryption round key becomes the first decryption key, and the first encryption
        // round key becomes the last one, both left unmixed.
        result[0] = roundKeys[source];
        result[1] = roundKeys[source + 1];
        result[2] = roundKeys[source + 2];
        result[3] = roundKeys[source + 3];
        source -= 4;
        for (int round = 1; round < rounds; round++) {
            for (int k = 0; k < 4; k++) {
                int word = roundKeys[source + k];
                // Each byte goes through sBox first because the tables are indexed by S-box
                // output, so this computes InvMixColumns of the raw key word.
                int mixed = getPriceAmountMicros[sBox[word >>> 24] & 0xff]
                        ^ InAppPurchaseEvent[sBox[word >>> 16 & 0xff] & 0xff]
                        ^ getOriginalPriceAmountMicros[sBox[word >>> 8 & 0xff] & 0xff];
                result[target + k] = getPackageName[sBox[word & 0xff] & 0xff] ^ mixed;
            }
            source -= 4;
            target += 4;
        }
        result[target] = roundKeys[source];
        result[target + 1] = roundKeys[source + 1];
        result[target + 2] = roundKeys[source + 2];
        result[target + 3] = roundKeys[source + 3];
        return result;
    }

    // Splits each byte of the value into four 2-bit fields.
    public static byte[][] getPriceAmountMicros(int value) {
        byte[][] result = new byte[4][];
        for (int i = 0; i < 4; i++) {
            // Byte i is taken from the least significant end. For value 0x1B, byte 0 is 00011011
            // and yields {3, 2, 1, 0}.
            int shifted = value >>> (i << 3);
            result[i] = new byte[]{(byte) (shifted & 3), (byte) (shifted >> 2 & 3), (byte) (shifted >> 4 & 3),
                    (byte) (shifted >> 6 & 3)};
        }
        return result;
    }

    static int[] getPriceCurrencyCode(byte[] key, int rounds) throws IllegalArgumentException {
        if (key.length != 16) {
            throw new IllegalArgumentException();
        }
        // With rounds set to 10 this gives 44 words, and substitution happens at words 4, 8 and so
        // on up to 40, which uses all ten round constants.
        int wordCount = (rounds + 1) * 4;
        int[] words = new int[wordCount];
        int untilSubstitution = 0;
        int offset = 0;
        for (int w = 0; w < 4; w++) {
            // The first byte needs no mask because its sign bits are shifted out.
            words[w] = key[offset] << 24 | (key[offset + 1] & 0xff) << 16 | (key[offset + 2] & 0xff) << 8
                    | key[offset + 3] & 0xff;
            offset += 4;
        }
        int rconIndex = 0;
        for (int w = 4; w < wordCount; w++) {
            int temp = words[w - 1];
            if (untilSubstitution == 0) {
                // RotWord, SubWord and round constant at the start of every key-sized block
                int high = sBox[temp >>> 16 & 0xff] << 24 | (sBox[temp >>> 8 & 0xff] & 0xff) << 16
                        | (sBox[temp & 0xff] & 0xff) << 8;
                // Placing the top byte's substitution in the low position completes the one-byte
                // rotation of the previous word.
                temp = (sBox[temp >>> 24] & 0xff | high) ^ roundConstants[rconIndex];
                rconIndex++;
                untilSubstitution = 4;
            }
            words[w] = temp ^ words[w - 4];
            untilSubstitution--;
        }
        // Only the decryption schedule is returned.
        return invertKeySchedule(key, words, rounds);
    }
}
