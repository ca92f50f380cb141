/*
 * Shows the camera preview on a surface and configures the camera as that surface comes and goes.
 * surfaceCreated attaches the display and a PreviewFrameCallback. surfaceChanged picks a preview
 * size, sets the modes, queues frame buffers and starts the preview. surfaceDestroyed releases the
 * camera. The camera must be given through setCamera before these callbacks run, because each one
 * does nothing while it is null. PreviewFrameCallback reads destroyed and magnifier.
 */
package com.taltanor.magnifyinglass;

import android.content.Context;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.hardware.Camera.Size;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;

class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {
	SurfaceHolder holder;
	/**
	 * View id given to this preview so that MagnifyingGlassActivity.onClick can tell a tap on the
	 * preview, which restarts autofocus, apart from its buttons.
	 */
	public static final int IDOnClick = 43707;

	Camera camera;
	private byte[] callbackBuffer = null;
	MagnifierView magnifier;
	boolean destroyed;
	
	CameraPreview(Context context, MagnifierView magnifier) {
		super(context);
		this.magnifier = magnifier;
		this.destroyed = false;

		holder = getHolder();
		holder.addCallback(this);
		holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
	}

	/**
	 * Keeps only sizes whose width/height ratio is within 0.05 of the target, then picks the one
	 * whose height is closest to the height argument. For a 640x480 target, 1280x720 is rejected
	 * (1.78 against 1.33), and 640x480 beats 800x600 with a height difference of 0.
	 */
	private Size chooseOptimalSize(List sizes, int width, int height) {
		double MAX_ASPECT_DISTORTION = 0.05;
		double targetRatio = (double) width / height;
		if (sizes == null) {
			return null;
		}

		Size optimalSize = null;
		double minDiff = Double.MAX_VALUE;
		for (Iterator i = sizes.iterator(); i.hasNext();) {
			Size size = (Size) i.next();
			if (Math.abs((double) size.width / size.height - targetRatio) > MAX_ASPECT_DISTORTION) {
				continue;
			}

			if (Math.abs(size.height - height) < minDiff) {
				optimalSize = size;
				minDiff = Math.abs(size.height - height);
			}
		}

		// No size had a close enough ratio, so this falls back to the nearest height over all
		// sizes; the result stays null only for an empty list.
		if (optimalSize == null) {
			minDiff = Double.MAX_VALUE;
			for (Iterator i = sizes.iterator(); i.hasNext();) {
				Size size = (Size) i.next();
				if (Math.abs(size.height - height) < minDiff) {
					optimalSize = size;
					minDiff = Math.abs(size.height - height);
				}
			}
		}
		return optimalSize;
	}

	public void stopPreview() {
		if (this.camera != null) {
			this.camera.stopPreview();
		}
	}

	public void setCamera(Camera camera) {
		this.camera = camera;
	}

	public void startPreview() {
		if (this.camera != null) {
			this.camera.startPreview();
		}
	}

	/**
	 * Reads the format and size back from the camera, so it must run after setParameters. For
	 * example, a 12-bit format at 640x480 needs 307200 * 12 / 8 = 460800 bytes.
	 */
	public int computeBufferSize() {
		// Bits per pixel of the preview format.
		PixelFormat pixelFormatInfo = new PixelFormat();
		PixelFormat.getPixelFormatInfo(this.camera.getParameters()
				.getPreviewFormat(), pixelFormatInfo);
		// Dimensions of the preview frame.
		Camera.Size previewSize = this.camera.getParameters().getPreviewSize();
		int frameSize = previewSize.width * previewSize.height;
		// Bytes needed for one frame.
		return frameSize * pixelFormatInfo.bitsPerPixel / 8;
	}

	@Override
	public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width,
			int height) {
		if (this.camera != null) {			
			Camera.Parameters params = this.camera.getParameters();

			// Width and height are passed swapped, so the target ratio is that of the portrait
			// surface turned sideways.
			Camera.Size previewSize = this.chooseOptimalSize(
					params.getSupportedPreviewSizes(), height, width);

			params.setPreviewSize(previewSize.width, previewSize.height);
			Log.i("mg", "preview w:" + previewSize.width + "/h:" + previewSize.height);

			// setParameters rejects a mode that the camera does not list.
			List sceneModes = params.getSupportedSceneModes();
			if (sceneModes != null && sceneModes.contains(Camera.Parameters.SCENE_MODE_NIGHT)) {
				params.setSceneMode(Camera.Parameters.SCENE_MODE_NIGHT);
			}
			if (params.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
				params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
			}

			this.camera.setParameters(params);

			int bufsize = this.computeBufferSize();
			Log.i("mg", "buffsize: " + bufsize);

			// Three buffers let the camera fill one while another is being copied.
			// PreviewFrameCallback hands each buffer back after copying it.
			this.callbackBuffer = new byte[bufsize];
			this.camera.addCallbackBuffer(this.callbackBuffer);
			this.callbackBuffer = new byte[bufsize];
			this.camera.addCallbackBuffer(this.callbackBuffer);
			this.callbackBuffer = new byte[bufsize];
			this.camera.addCallbackBuffer(this.callbackBuffer);

			this.camera.startPreview();
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		if (this.camera != null) {
			try {
				this.camera.setPreviewDisplay(holder);
				this.camera.setPreviewCallbackWithBuffer(new PreviewFrameCallback(this));

				this.camera.setDisplayOrientation(90);
			} catch (IOException ioe) {
				this.camera.release();
				this.camera = null;
			}
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		if (this.camera != null) {
			// Set before release so that PreviewFrameCallback stops using frames and the camera.
			this.destroyed = true;
			
			this.camera.setPreviewCallback(null);
			this.camera.stopPreview();
			this.camera.release();
			
			this.camera = null;
		}
	}
}
