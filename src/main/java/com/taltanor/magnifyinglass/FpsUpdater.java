/*
 * Shows drawn frames per second, then reschedules itself one second later until the activity is
 * paused.
 */
package com.taltanor.magnifyinglass;

class FpsUpdater implements Runnable {
	final MagnifyingGlassActivity activity;

	FpsUpdater(MagnifyingGlassActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		if (System.currentTimeMillis() - activity.overlay.getStartTime() > 1000) {
			// Elapsed time is cut to whole seconds by long division. For example, 1500 frames over
			// 2600 ms gives 1500 / 2 = 750. The check above keeps the divisor at least 1.
			int fps = (int) (activity.overlay.getFrameCount() / ((System
					.currentTimeMillis() - activity.overlay.getStartTime()) / 1000));

			activity.fpsText.setText("FPS:" + fps);
		}

		if (!activity.paused) {
			activity.handler.postDelayed(activity.fpsUpdater, 1000);
		}
	}
}
