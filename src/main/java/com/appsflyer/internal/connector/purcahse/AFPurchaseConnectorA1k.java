/*
 * Provides an in-place int array reversal and a round function that combines four table lookups
 * from AFPurchaseConnectorA1q.getPriceAmountMicros, one per input byte.
 */
package com.appsflyer.internal.connector.purcahse;

public final class AFPurchaseConnectorA1k {
    public static int InAppPurchaseEvent;
    public static int getPriceAmountMicros;
    public static int getPriceCurrencyCode;
    public static final Object getOriginalPriceAmountMicros = new Object();

    // Reverses the array in place.
    public static void InAppPurchaseEvent(int[] values) {
        // Walking only the first half leaves the middle element of an odd-length array in place,
        // and an empty array is left untouched.
        for (int i = 0; i < values.length / 2; i++) {
            int tmp = values[i];
            values[i] = values[values.length - i - 1];
            values[values.length - i - 1] = tmp;
        }
    }

    // Round function: each input byte selects an entry of one of the four S-boxes.
    public static int getOriginalPriceAmountMicros(int value) {
        AFPurchaseConnectorA1q state = AFPurchaseConnectorA1q.getPriceAmountMicros;
        // The unsigned shift yields 0..255 without a mask, and the sums wrap modulo 2^32.
        return (state.getPriceCurrencyCode[0][value >>> 24]
                + state.getPriceCurrencyCode[1][value >>> 16 & 0xff]
                ^ state.getPriceCurrencyCode[2][value >>> 8 & 0xff])
                + state.getPriceCurrencyCode[3][value & 0xff];
    }
}
