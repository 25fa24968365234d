package de.telneria.g_code2grbl;

import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;

/*
    Forwards output to the activity's console while enabled.
 */
class BluetoothService {

	private boolean mEnabled = false;
	private MainActivity mActivity = null;

	public boolean isEnabled() {
		return mEnabled;
	}

	public void setEnabled(boolean e) {
		this.mEnabled = e;
	}

	public void setActivity(MainActivity l) {
		this.mActivity = l;
	}

	public MainActivity getActivity() {
		return this.mActivity;
	}

	public void appendText(String text, ForegroundColorSpan colorSpan) {
		if (this.mEnabled) {
			this.mActivity.console.appendText(text, colorSpan);
		}
	}

	public void appendMessageRes(int message_id) {
		if (this.mEnabled) {
			this.mActivity.console.appendMessageRes(message_id);
		}
	}

	public void clearConsole() {
		if (this.mEnabled) {
			this.mActivity.console.clearConsole();
		}
	}

	public void appendWarning(String text, ForegroundColorSpan colorSpan) {
		if (this.mEnabled) {
			this.mActivity.console.appendWarning(text, colorSpan);
		}
	}

	public void appendPair(String status_label, ForegroundColorSpan labelColorSpan, String status_value, ForegroundColorSpan valueColorSpan) {
		if (this.mEnabled) {
			this.mActivity.console.appendPair(status_label,
				labelColorSpan, status_value, valueColorSpan);
		}
	}

	public void appendSpannable(SpannableString msg, int icon) {
		if (this.mEnabled) {
			this.mActivity.console.appendSpannable(msg, icon);
		}
	}

}
