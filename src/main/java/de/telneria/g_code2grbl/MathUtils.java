/*
 * Static helpers for exact three-decimal arithmetic on strings, lenient parsing with defaults,
 * non-negative minimum, clamping, sign toggling, date formatting and hiding the soft keyboard.
 * addOrSubtractDecimal parses both operands into long thousandths with parseThousandths, adds or
 * subtracts them, and formats the result back to three decimals. The other helpers are independent
 * and keep no state.
 */
package de.telneria.g_code2grbl;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import java.util.Date;
import java.util.Locale;

class MathUtils {

	/**
	 * Index k holds 10 to the power k. A digit position beyond the last index throws inside
	 * parseThousandths' try and gives 0.
	 */
	private static final long[] POWERS_OF_TEN = new long[]{
		1L, 10L, 100L, 1000L,
		10000L, 100000L, 1000000L,
		10000000L, 100000000L, 1000000000L,
		10000000000L, 100000000000L,
	};

	// Adds or subtracts two decimal strings without using floating-point.
	// Calculates value1 + value2 or value1 - value2 in thousandths using long arithmetic.
	public static String addOrSubtractDecimal(String s1,
	                                          String s2,
	                                          char sign
	) {
		long acc = parseThousandths(s1);
		long val = parseThousandths(s2);

		if (sign == '+') {
			acc += val;
		} else {
			// any other sign subtracts
			acc -= val;
		}
		// Division truncates toward zero. Example: "1.250" minus "2.500" gives acc -1250, whole -1
		// and thousandths 250, so the result is "-1.250".
		int whole = (int)(acc/1000L);
		int thousandths = Math.abs((int)(acc % 1000L));

		// When acc is between -999 and -1, whole is 0 and loses the sign, so the minus is written
		// explicitly. For example, acc -5 becomes "-0.005". Padding keeps three fractional digits.
		return (whole == 0 && acc < 0) ?
			(thousandths < 10) ? "-0.00" + thousandths :
				(thousandths < 100) ? "-0.0" + thousandths : "-0." + thousandths :
			(thousandths < 10) ? whole + ".00" + thousandths :
			(thousandths < 100) ? whole + ".0" + thousandths :
			whole + "." + thousandths;
	}

	// Parses a possibly negative decimal string into thousandths without floating-point.
	// The number must have exactly three fractional digits; at most 10 characters after
	// the sign are read. Returns 0 for null, empty or malformed input.
	private static long parseThousandths(String s) {
		long val = 0;

		if (s == null) return 0l;

		int len = s.length();
		if (len == 0) return 0l;

		// Here sign is 1 when a leading minus must be skipped; it also offsets the digit position
		// below.
		int sign = (s.charAt(0) == '-') ? 1 : 0;

		// Power of ten of the first digit.
		int idx = len - 1 - sign;
		// The separator is not a digit.
		if ( s.contains(".") ) idx--;
		int mi = sign;
		int separator = 0;
		try {
			// At most 10 characters after the sign are read, the separator included. Example:
			// "12.345" gives len 6 and idx 4, so the digits add 10000 + 2000 + 300 + 40 + 5 =
			// 12345.
			for (int maxIt = 10;
					mi < len && maxIt > 0;
					maxIt--
			) {
				char c = s.charAt(mi++);
				switch (c) {
					case '.':
						// Number of digits after the separator
						separator = len - mi;
						break;
					case '0':
					case '1':
					case '2':
					case '3':
					case '4':
					case '5':
					case '6':
					case '7':
					case '8':
					case '9':
						val += POWERS_OF_TEN[idx--] * (c - '0');
						break;
					default:
						// Any other character, such as a second minus, a plus or a space, rejects
						// the whole string.
						return 0l;
				}
			}
		} catch (Exception e) {
			// Too many digits push idx past POWERS_OF_TEN and end here.
			return 0l;
		}

		// A missing separator also fails, so "12" returns 0, as does "1.50".
		if (separator != 3) return 0l;

		return (sign == 0) ? val : -val;
	}

	public static float parseFloat(String s) {
		return parseOrDefault(s, 0.f);
	}

	public static float parseOrDefault(String s, float default_val) {
		if (s == null) return default_val;

		// A comma is accepted as the decimal separator, so "1,5" parses as 1.5. On failure the
		// default is kept and a warning is logged.
		String internal = s.replace(',', '.');
		float result = default_val;
		try {
			result = Float.parseFloat(internal);
		} catch (Exception e) {
			Log.w("G-Code2GRBL  Utils", "cannot convert to double " + internal + " " + Locale.getDefault());
		}
		return result;
	}

	public static int parseInt(String s) {
		return parseOrDefault(s, 0);
	}

	/**
	 * Integer.parseInt throws NumberFormatException on null as well, so null also yields the
	 * default. Commas and spaces are not handled.
	 */
	public static int parseOrDefault(String s, int default_val) {
		int result = default_val;
		try {
			result = Integer.parseInt(s);
		} catch (NumberFormatException e) {
			Log.w("G-Code2GRBL  Utils", "cannot convert to int " + s + " " + Locale.getDefault());
		}
		return result;
	}

	public static int minNonNegative(int v1, int v2, int v3) {
		// Pairs are reduced in turn, and -1 feeds onward as negative. Example: (-3, 5, 2) gives 5,
		// then 2. The result is -1 only if all are negative.
		return minNonNegative(minNonNegative(v1, v2), v3);
	}

	public static int minNonNegative(int v1, int v2, int v3, int v4) {
		return minNonNegative(minNonNegative(v1, v2), minNonNegative(v3, v4));
	}

	// Smallest non-negative value, or -1 if both are negative.
	public static int minNonNegative (int v1, int v2) {
		return (v1 < 0 && v2 < 0) ? -1 : (v1 < 0) ? v2 : (v2 < 0) ? v1 : Math.min(v1, v2);
	}

    public static void hideKeyboard( final Context ctx) {
    	if ( ctx == null ) {
    		if ( DebugFlags.isEnabled( DebugFlags.ACT_ON_ASK_FOR_KEY_BOARD) ) {
    			Log.i( "G-Code2GRBL  Utils", "hideKeyboard: no context" );
    		}
    		return;
	    }
	    // ctx must be an Activity; the cast is outside any try.
	    View currentFocus = ((Activity) ctx).getCurrentFocus();
    	if ( currentFocus == null ) {
		    if ( DebugFlags.isEnabled(DebugFlags.ACT_ON_ASK_FOR_KEY_BOARD) ) {
			    Log.i( "G-Code2GRBL  Utils", "hideKeyboard: no view has focus" );
		    }
		    return;
	    }
	    InputMethodManager imm = null;
	    try {
		    imm = (InputMethodManager) ctx.getSystemService( Activity.INPUT_METHOD_SERVICE );
	    } catch ( Exception toImm ) {
		    Log.e( "G-Code2GRBL  Utils", "hideKeyboard Manager " + toImm.getMessage() );
		    return;
	    }
	    if ( imm == null ) return;
	    try {
		    // Uses the focused view's window token with no flags.
		    imm.hideSoftInputFromWindow( currentFocus.getWindowToken(), 0 );
	    } catch ( Exception toHide ) {
		    Log.e( "G-Code2GRBL  Utils", "hideKeyboard  " + toHide.getMessage() );
	    }

    }

	// Toggles a leading minus sign; strings not starting with '-' or a digit are returned unchanged.
	public static String negate(String v) {

		if ( (null == v) || (v.length() <= 0) ) return v;

		String s = v;
		char c0 = v.charAt( 0 );
		// "-1.5" becomes "1.5" and "2" becomes "-2", while "+2" and ".5" are returned unchanged.
		if ( c0 == '-' ) s = s.substring( 1 );
		else if ( ('0' <= c0) && (c0 <= '9') ) s = '-' + v;
		return s;
	}

	public static String formatDate( Date d ) {

		// Day of month without padding, full month name in the default locale, "20" followed by
		// the two-digit year, and 24-hour time.
		return String.format( "%1$te. %1$tB 20%1$ty   %1$tH:%1$tM", d );
	}


	public static double clamp( double i, double l, double h ) {
		return ( i < l ) ? l : ( i > h ) ? h : i;
	}

	public static int clampInt( int i, int l, int h ) {
		return ( i < l ) ? l : ( i > h ) ? h : i;
	}

}
