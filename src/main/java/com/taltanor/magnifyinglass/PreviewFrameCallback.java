/*
 * Passes each preview frame from the camera's buffer queue to the MagnifierView. On the first
 * frame it sizes the view's bitmap, pixel array and YUV copy from the preview size. Every frame is
 * then copied, the view is invalidated, and the buffer is returned to the camera for reuse.
 */
package com.taltanor.magnifyinglass;

import android.graphics.Bitmap;
import android.hardware.Camera;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.PreviewCallback;
import android.util.Log;

class PreviewFrameCallback implements PreviewCallback {
	final CameraPreview preview;
	
	PreviewFrameCallback(CameraPreview preview) {
		this.preview = preview;
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		if (this.preview.magnifier != null && !this.preview.destroyed) {
			if (this.preview.magnifier.bitmap == null) {
				Parameters p = camera.getParameters();

				this.preview.magnifier.width = p.getPreviewSize().width;
				this.preview.magnifier.height = p.getPreviewSize().height;

				Log.i("mg", "bw:" + p.getPreviewSize().width + "/bh:" + p.getPreviewSize().height);
				
				this.preview.magnifier.bitmap = Bitmap.createBitmap(
						this.preview.magnifier.width, this.preview.magnifier.height,
						Bitmap.Config.ARGB_8888);
				
				this.preview.magnifier.pixels = new int[this.preview.magnifier.width
						* this.preview.magnifier.height];
				
				this.preview.magnifier.yuvData = new byte[data.length];
			}
			
			// Copying lets the buffer go back to the camera at once, while onDraw converts yuvData
			// later.
			System.arraycopy(data, 0, this.preview.magnifier.yuvData, 0, data.length);

			this.preview.magnifier.invalidate();
			this.preview.camera.addCallbackBuffer(data);
		}
	}
}
