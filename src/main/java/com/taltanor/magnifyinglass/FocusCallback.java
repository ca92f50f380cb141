/*
 * Counts autofocus failures in the activity's focusAttempts. While fewer than three have failed,
 * it posts FocusRetry to try again; the third failure shows a toast. A success changes nothing.
 */
package com.taltanor.magnifyinglass;

import android.hardware.Camera;
import android.hardware.Camera.AutoFocusCallback;
import android.util.Log;
import android.widget.Toast;

class FocusCallback implements AutoFocusCallback {
	final MagnifyingGlassActivity activity;

	FocusCallback(MagnifyingGlassActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onAutoFocus(boolean success, Camera camera) {
		Log.i("mg", "auto focus: " + success);

		if (!success) {
			++activity.focusAttempts;

			if (activity.focusAttempts < 3) {
				activity.handler.post(activity.focusRetry);
			} else {
				Toast.makeText(activity,
						activity.getString(R.string.cannt_focus),
					Toast.LENGTH_SHORT).show();
			}
		}
	}
}
