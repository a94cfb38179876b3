package com.paypal.merchant.sdk.internal.logging;

import com.paypal.merchant.sdk.internal.model.CountryCode;

import java.util.Currency;
import java.util.Date;

/**
 * Collected methods which allow easy implementation of <code>hashCode</code>.
 * <p>Example use case:</p>
 * <pre>
 *   public int hashCode() {
 *     int result = HashCodeUtil.SEED;
 *     // collect the contributions of various fields
 *     result = HashCodeUtil.append(result, aBoolean    );
 *     result = HashCodeUtil.append(result, aChar       );
 *     result = HashCodeUtil.append(result, anInt       );
 *     result = HashCodeUtil.append(result, aLong       );
 *     result = HashCodeUtil.append(result, aFloat      );
 *     result = HashCodeUtil.append(result, aDouble     );
 *     return result;
 * </pre>
 */
public final class HashCodeUtil {

    /**
     * Starting value for a hash. Each append multiplies the running value by 37 and adds the
     * field's part, so SEED followed by append(true) gives 47 * 37 + 1 = 1740.
     */
    public static final int SEED = 47;

	private static final int MULTIPLIER = 37;


    /**
     * multiply by the MULTIPLIER
     */
    private static int multiply( int aTerm ) {
    	// Overflow wraps around silently, which is acceptable for hash values.
    	return MULTIPLIER * aTerm;
    }

    /**
     * boolean
     */
    public static int append(int aTerm, boolean aBoolean) {
      return multiply(aTerm) + (aBoolean ? 1 : 0);
    }

    /**
     * char
     */
    public static int append(int aTerm, char aChar) {
      return multiply(aTerm) + aChar;
    }

    /**
     * int
     */
    public static int append(int aTerm, int aInt) {
      /*
       * Implementation Note
       * Note that byte and short are handled by this method, through
       * implicit conversion.
       */
      return multiply(aTerm) + aInt;
    }

    /**
     * long
     */
    public static int append(int aTerm, long aLong) {
      // Folds the high 32 bits into the low ones, so 1L << 32 contributes 1.
      return multiply(aTerm) + (int) (aLong ^ (aLong >>> 32));
    }

    /**
     * float
     */
    public static int append(int aTerm, float aFloat) {
      // Hashes the bit pattern, so 0.0f and -0.0f give different results.
      return append(aTerm, Float.floatToIntBits(aFloat));
    }

    /**
     * double
     */
    public static int append(int aTerm, double aDouble) {
      return append(aTerm, Double.doubleToLongBits(aDouble));
    }

    /**
     * date
     */
    public static int append(int aTerm, Date aDate) {
        // aDate must be non-null. Unlike the String and object overloads, there is no null
        // fallback.
        return append(aTerm, aDate.getTime());
    }

    public static int append(int aTerm, String value) {
    	// A null value contributes 0.
    	if (value == null) {
    		return append(aTerm, 0);
    	}
        return append(aTerm, value.hashCode());
    }

    public static int append(int aTerm, CountryCode value) {
        if (value == null) {
            return append(aTerm, 0);
        }
        return append(aTerm, value.hashCode());
    }

    public static int append(int aTerm, Currency value) {
        if (value == null) {
            return append(aTerm, 0);
        }
        return append(aTerm, value.hashCode());
    }
    
}
