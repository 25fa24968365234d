package de.telneria.g_code2grbl;

/*
    Debug switches; every flag is disabled.
 */
abstract class DebugFlags {

	public static final long ACT_ON_ASK_FOR_KEY_BOARD = 134217728L;

	/**
	 * Always returns false, so the guarded logging in callers never runs.
	 */
	public static boolean isEnabled( long flag) {
		return false;
	}
}
