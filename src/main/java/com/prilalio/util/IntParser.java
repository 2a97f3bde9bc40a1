package com.prilalio.util;

public class IntParser {

    // Parses the integer part of a string, stopping at the decimal point
    public static int parseInt(String s) {
        final int length = s.length();

        // Check for invalid values
        if (length <= 0) {
            throw new NumberFormatException(s);
        }

        int radix = 10;
        int limit = -Integer.MAX_VALUE;
        int offset = 0, // index of first number character
            result = 0;

        boolean negative = false;
        // Any character below '0' other than '-' is rejected here.
        if (s.charAt(offset) < '0') {
            if (s.charAt(offset) == '-') {
                negative = true;
                // The negative side reaches Integer.MIN_VALUE, one further than the positive side.
                limit = Integer.MIN_VALUE;
            } else {
                throw new NumberFormatException(s);
            }
            if (length == 1) {
                throw new NumberFormatException(s);
            }
            offset += 1;
        }
        final int min = limit / radix;

        do {
            char c = s.charAt(offset++);
            // Stops at the first '.', so nothing after it is checked.
            if (c == '.') {
                break;
            }
            int val = Character.digit(c, radix);
            // The result is accumulated as a negative number; checking against
            // the limit before each step detects overflow.
            if (val < 0 || result < min || result * radix < limit + val) {
                throw new NumberFormatException(s);
            }
            result = (result * radix) - val;
        } while (offset < length);

        return negative ? result : - result;
    }


}
