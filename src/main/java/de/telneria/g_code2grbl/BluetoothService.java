/*
 * Relays console output to the activity's console, but only while attached. All forwarding methods
 * check the attached flag first and otherwise drop the call. The activity must be set before
 * attaching, because each forwarding call dereferences it without a null check.
 */
package de.telneria.g_code2grbl;

import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;

/*
    Forwards output to the activity's console while attached.
 */
class BluetoothService {

	/**
	 * Gates every forwarding call. Detaching silences output without clearing the activity
	 * reference.
	 */
	private boolean mAttached = false;
	private MainActivity mActivity = null;

	public boolean isAttached() {
		return mAttached;
	}

	public void setAttached(boolean e) {
		this.mAttached = e;
	}

	public void setActivity(MainActivity l) {
		this.mActivity = l;
	}

	public MainActivity getActivity() {
		return this.mActivity;
	}

	/**
	 * Each forwarder maps to one console method of a different name, so callers never touch the
	 * console directly.
	 */
	public void printReply(String text, ForegroundColorSpan colorSpan) {
		if (this.mAttached) {
			this.mActivity.oConsole.addTextLine(text, colorSpan);
		}
	}

	public void clearConsole() {
		if (this.mAttached) {
			this.mActivity.oConsole.clear();
		}
	}

	public void print(String text, ForegroundColorSpan colorSpan) {
		if (this.mAttached) {
			this.mActivity.oConsole.addComment(text, colorSpan);
		}
	}

	public void printWithInfo(String status_label, ForegroundColorSpan labelColorSpan, String status_value, ForegroundColorSpan valueColorSpan) {
		if (this.mAttached) {
			this.mActivity.oConsole.addResponse(status_label,
				labelColorSpan, status_value, valueColorSpan);
		}
	}

	public void print(SpannableString msg, int icon) {
		if (this.mAttached) {
			this.mActivity.oConsole.addLine(msg, icon);
		}
	}

	/**
	 * Forwards to cleanupPending; nothing is reset in this object itself.
	 */
	public void reset() {
		if (this.mAttached) {
			this.mActivity.oConsole.cleanupPending();
		}
	}

	/**
	 * The given count is passed unchanged to markWorkingLine.
	 */
	public void setBufferSize(int n) {
		if (this.mAttached) {
			this.mActivity.oConsole.markWorkingLine(n);
		}
	}

}
