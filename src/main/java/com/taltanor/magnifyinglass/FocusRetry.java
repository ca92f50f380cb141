/*
 * Posted on the activity's handler to start another autofocus that reports to the same
 * FocusCallback.
 */
package com.taltanor.magnifyinglass;

class FocusRetry implements Runnable {
	final MagnifyingGlassActivity activity;

	FocusRetry(MagnifyingGlassActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		activity.camera.autoFocus(activity.focusCallback);
	}
}
