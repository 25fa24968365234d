/*
 * Holds one console line's text and icon. The icon chosen at construction decides three flags:
 * buffered, pending and file line. Active state drives the background colour, and its changes are
 * locked on the instance. Only deactivate and updateActive change state after construction.
 */
package de.telneria.g_code2grbl;

import android.text.SpannableString;

/*
    Stores a single line written to the console along with other flags regarding its state.
 */
class ConsoleLine {

	private SpannableString mText;
	private int mIcon;
	private boolean mBuff;
	private final boolean mPending;
	private final boolean mFileLine;
	private boolean mActive;

	public ConsoleLine(SpannableString text, int icon_id) {
		this.mText = text;
		this.mIcon = icon_id;
		// Only the two buffered icons make a line buffered, and such a line starts active, so it
		// is drawn highlighted.
		this.mBuff = (icon_id == R.drawable.status_file) || (icon_id == R.drawable.status_standard);
		this.mActive = this.mBuff;
		// Pending adds the two non-buffered icons. Because the field is final, deactivate and
		// setIconRes leave it as it was.
		this.mPending = this.mBuff || (icon_id == R.drawable.status_non_buffered_file) || (icon_id == R.drawable.status_non_buffered);
		// The not-connected icon also counts as a file line, though it is neither buffered nor
		// pending.
		this.mFileLine = (icon_id == R.drawable.status_file) || (icon_id == R.drawable.status_non_buffered_file) || (icon_id == R.drawable.status_not_connected);
	}

	public SpannableString getText() {
		return mText;
	}

	public int getIconRes() {
		return mIcon;
	}

	public int getColor() {
		return mActive ?
			ThemeColors.colorConsoleBackgroundHigh :
			ThemeColors.colorConsoleBackground;
	}

	public void setText(SpannableString mText) {
		this.mText = mText;
	}

	public void setIconRes(int iconRes) {
		this.mIcon = iconRes;
	}


	public boolean isBuffered() {
		return this.mBuff;
	}

	public boolean isPending() {
		return this.mPending;
	}

	public boolean isFileLine() {
		return this.mFileLine;
	}

	/**
	 * Clears active and buffered together under the same lock as updateActive; the final pending
	 * and file flags keep their values.
	 */
	public void deactivate() {
		synchronized (this) {
			this.mActive = this.mBuff = false;
		}
	}

	// Returns true if the active state changed.
	public boolean updateActive(boolean new_active) {

		// Locked so the compare and the assignment cannot interleave with deactivate.
		synchronized (this) {
			boolean changed = this.mActive != new_active;
			this.mActive = new_active;

			return changed;
		}
	}


}
