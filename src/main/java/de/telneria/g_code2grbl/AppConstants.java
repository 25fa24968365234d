/*
 * Holds one build timestamp as a fixed epoch-millisecond value.
 */
package de.telneria.g_code2grbl;

import java.util.Date;

/*
    Build information.
 */
public final class AppConstants {

	public static final Date buildDate = new Date(1533723655966L);
}
