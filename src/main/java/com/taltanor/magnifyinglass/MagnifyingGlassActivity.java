/*
 * Runs a portrait magnifier by stacking three layers: the camera preview, a MagnifierView drawing
 * the zoomed frame, and the controls. onResume opens the camera and hands it to CameraPreview;
 * onPause releases it. Buttons and volume keys change a zoom level that only scales the drawn
 * frame, and each change restarts autofocus with up to three attempts through FocusCallback and
 * FocusRetry. Other buttons toggle the torch, show the color effect panel and apply an effect.
 * FpsUpdater shows frames per second while the activity is not paused.
 */
package com.taltanor.magnifyinglass;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.hardware.Camera;
import android.hardware.Camera.AutoFocusCallback;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

public class MagnifyingGlassActivity extends Activity implements OnClickListener {
	private CameraPreview preview;
	MagnifierView overlay;
	Camera camera = null;
	private float zoomLevel = 1.0f;
	private TextView zoomLevelText;
	TextView fpsText;
	private ImageButton flashButton;
	/**
	 * Shared with FpsUpdater and FocusCallback to post work back onto the thread that created the
	 * activity.
	 */
	Handler handler = new Handler();
	private long lastTime = 0;
	boolean paused = false;
	private View controlsView;
	private RelativeLayout effectPanel;
	private AdView adView;

	Runnable fpsUpdater = new FpsUpdater(this);

	AutoFocusCallback focusCallback = new FocusCallback(this);

	/**
	 * Autofocus failures since the last zoom or tap. It is reset to 0 before each new autofocus,
	 * so FocusCallback allows three attempts.
	 */
	int focusAttempts = 0;

	Runnable focusRetry = new FocusRetry(this);

	private void hideFlashButton() {
		this.flashButton.setVisibility(View.GONE);
	}

	private void setColorEffect(String effectParameter) {
		Camera.Parameters cameraParameters = camera.getParameters();
		cameraParameters.setColorEffect(effectParameter);
		camera.setParameters(cameraParameters);
	}

	/**
	 * Zoom moves in steps of 0.5 from 1.0, so at 5.0 a further step stays at 5.0. The camera must
	 * be open, which both callers check.
	 */
	private void zoomIn() {
		this.focusAttempts = 0;
		this.zoomLevel += 0.5;

		if (this.zoomLevel > 5.0) {
			this.zoomLevel = 5.0f;
		}

		this.zoomLevelText.setText(this.zoomLevel + "");

		this.overlay.setZoom(this.zoomLevel);

		this.camera.autoFocus(this.focusCallback);
	}

	private void zoomOut() {
		this.focusAttempts = 0;
		this.zoomLevel -= 0.5;

		if (this.zoomLevel < 1.0) {
			this.zoomLevel = 1.0f;
		}

		this.zoomLevelText.setText(this.zoomLevel + "");

		this.overlay.setZoom(this.zoomLevel);

		this.camera.autoFocus(this.focusCallback);
	}

	/**
	 * Any mode other than torch, including off, switches to torch, and torch switches to off. A
	 * null mode means the camera has no flash, and nothing is changed.
	 */
	private void toggleFlash() {
		Camera.Parameters cameraParams = camera.getParameters();

		String flashMode = cameraParams.getFlashMode();

		if (flashMode != null) {
			if (!flashMode.equals(Camera.Parameters.FLASH_MODE_TORCH)) {
				cameraParams.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
			} else {
				cameraParams.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
			}
			
			camera.setParameters(cameraParams);
			this.preview.stopPreview();
			this.preview.startPreview();
		}
	}

	private void loadAd() {
		// The banner is added once; each later resume loads it again.
		if (this.adView == null) {
			this.adView = new AdView(this, AdSize.BANNER, "YOUR_ADMOB_PUBLISHER_ID");
			((RelativeLayout) controlsView).addView(this.adView);
		}
		this.adView.loadAd(new AdRequest());
	}

	@Override
	public void onClick(View v) {
		// As with the volume keys, the camera controls need an open camera.
		if (this.camera == null && v.getId() != R.id.effect) {
			return;
		}

		switch (v.getId()) {
		case R.id.zoomin:
			this.camera.cancelAutoFocus();
			this.zoomIn();
			break;
		case R.id.zoomout:
			this.camera.cancelAutoFocus();
			this.zoomOut();
			break;
		case R.id.flashlight:
			this.toggleFlash();
			break;
		case R.id.effect:
			if (effectPanel.getVisibility() == View.GONE) {
				effectPanel.setVisibility(View.VISIBLE);
			} else {
				effectPanel.setVisibility(View.GONE);
			}
			break;
		case R.id.effect_none:
			this.setColorEffect(Camera.Parameters.EFFECT_NONE);
			break;
		case R.id.effect_mono:
			this.setColorEffect(Camera.Parameters.EFFECT_MONO);
			break;
		case R.id.effect_negative:
			this.setColorEffect(Camera.Parameters.EFFECT_NEGATIVE);
			break;
		case R.id.effect_sepia:
			this.setColorEffect(Camera.Parameters.EFFECT_SEPIA);
			break;
		// A tap on the preview cancels any running focus and starts a fresh autofocus with three
		// attempts.
		case CameraPreview.IDOnClick:
			camera.cancelAutoFocus();
			this.focusAttempts = 0;
			camera.autoFocus(this.focusCallback);
			break;
		default:
			break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// The platform requires window features to be requested before setContentView.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);

		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		overlay = new MagnifierView(this);
		preview = new CameraPreview(this, overlay);
		// Views added later draw on top, so the magnified overlay covers the live preview and the
		// controls cover both.
		this.setContentView(preview);
		this.addContentView(overlay, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));

		LayoutInflater layoutInflater = (LayoutInflater) this
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		this.controlsView = layoutInflater.inflate(R.layout.main, null);
		
		this.addContentView(controlsView, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT));

		preview.setId(CameraPreview.IDOnClick);
		preview.setOnClickListener(this);

		this.zoomLevelText = (TextView) this.controlsView.findViewById(R.id.zoomlevel);
		this.zoomLevelText.setText(this.zoomLevel + "");
		
		this.fpsText = (TextView) this.controlsView.findViewById(R.id.fps);

		ImageButton zoomInButton = (ImageButton) this.controlsView
				.findViewById(R.id.zoomin);
		zoomInButton.setOnClickListener(this);

		ImageButton zoomOutButton = (ImageButton) this.controlsView
				.findViewById(R.id.zoomout);
		zoomOutButton.setOnClickListener(this);

		this.flashButton = (ImageButton) this.controlsView
				.findViewById(R.id.flashlight);
		this.flashButton.setOnClickListener(this);
		
		this.effectPanel = (RelativeLayout)this.controlsView.findViewById(R.id.effectpanel);
		
		ImageButton effectButton = (ImageButton) this.controlsView
				.findViewById(R.id.effect);
		effectButton.setOnClickListener(this);

		ImageButton effect_none = (ImageButton) this.controlsView
				.findViewById(R.id.effect_none);
		effect_none.setOnClickListener(this);

		ImageButton effect_mono = (ImageButton) this.controlsView
				.findViewById(R.id.effect_mono);
		effect_mono.setOnClickListener(this);

		ImageButton effect_negative = (ImageButton) this.controlsView
				.findViewById(R.id.effect_negative);
		effect_negative.setOnClickListener(this);

		ImageButton effect_sepia = (ImageButton) this.controlsView
				.findViewById(R.id.effect_sepia);
		effect_sepia.setOnClickListener(this);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (camera != null) {
			// Focus is cancelled for any key while a camera is open. Returning true consumes the
			// volume keys, so they only change the zoom.
			this.camera.cancelAutoFocus();

			if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
				this.zoomOut();

				return true;
			} else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
				this.zoomIn();

				return true;
			}
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onPause() {
		super.onPause();

		if (camera != null) {
			// Detached from the preview first, so its surface callbacks, which check for null,
			// leave the released camera alone.
			preview.setCamera(null);
			camera.setPreviewCallback(null);
			camera.stopPreview();
			camera.release();
			camera = null;
		}

		// FpsUpdater checks this flag and stops rescheduling itself.
		this.paused = true;
	}

	@Override
	protected void onResume() {
		super.onResume();

		if (camera == null) {
			// Camera.open returns null when the device has no back-facing camera. The flash button
			// is then hidden, and onClick ignores every camera control.
			camera = Camera.open();
			preview.setCamera(camera);

			// getFlashMode returns null when the camera has no flash.
			if (camera == null || camera.getParameters().getFlashMode() == null) {
				this.hideFlashButton();
			}
		}
		
		this.loadAd();

		// Starts FpsUpdater, which onPause stops.
		this.paused = false;
		this.handler.post(this.fpsUpdater);
	}
}
