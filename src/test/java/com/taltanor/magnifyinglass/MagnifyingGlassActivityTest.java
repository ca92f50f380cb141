/*
 * Exercises the magnifier activity under Robolectric by driving its lifecycle through an
 * ActivityController and calling the preview's surface callbacks directly. The tests then feed
 * frames, focus results and clicks through ShadowCamera and read back camera parameters, callback
 * buffers, drawn pixels and label text. Each test works on the controller, activity and preview
 * fields that are rebuilt before it runs. The surface helper must run while the camera is open,
 * because it writes parameters to the camera before the preview configures it.
 */
package com.taltanor.magnifyinglass;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.ads.AdView;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MagnifyingGlassActivityTest {
	/**
	 * Drives the activity's lifecycle; the tests call pause and resume on it to close and reopen
	 * the camera.
	 */
	private ActivityController<MagnifyingGlassActivity> controller;
	private MagnifyingGlassActivity activity;
	/**
	 * Looked up by CameraPreview.IDOnClick; its camera field is expected to track the activity's
	 * camera.
	 */
	private CameraPreview preview;

	@Before
	public void start() {
		// Camera parameters are kept per camera id across tests; each test starts from the defaults.
		ShadowCamera.clearCameraInfo();
		// setup runs create, start and resume, so the camera is already open when each test body
		// begins.
		this.controller = Robolectric.buildActivity(MagnifyingGlassActivity.class).setup();
		this.activity = this.controller.get();
		this.preview = (CameraPreview) this.activity.findViewById(CameraPreview.IDOnClick);
	}

	/**
	 * Lists the supported preview sizes as comma-separated "WxH" entries, then plays the holder's
	 * created and changed callbacks with the surface's portrait width and height.
	 */
	private void surface(String previewSizes, int width, int height) {
		Camera.Parameters params = this.activity.camera.getParameters();
		// This is the key that getSupportedPreviewSizes parses, so setting it controls which sizes
		// the preview can choose from.
		params.set("preview-size-values", previewSizes);
		this.activity.camera.setParameters(params);
		this.preview.surfaceCreated(this.preview.getHolder());
		this.preview.surfaceChanged(this.preview.getHolder(), PixelFormat.OPAQUE, width, height);
	}

	private String text(int id) {
		return ((TextView) this.activity.findViewById(id)).getText().toString();
	}

	private void click(int id) {
		this.activity.findViewById(id).performClick();
	}

	/**
	 * Reads activity.camera on every call, so after a pause and resume it follows the newly opened
	 * camera.
	 */
	private ShadowCamera camera() {
		return shadowOf(this.activity.camera);
	}

	@Test
	public void launchShowsControlsOverMagnifier() {
		int flags = this.activity.getWindow().getAttributes().flags;
		assertTrue((flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		assertTrue((flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
		assertTrue(this.activity.getWindow().hasFeature(Window.FEATURE_NO_TITLE));
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, this.activity.getRequestedOrientation());

		// Expected stacking order: the camera preview at the bottom, the magnifier overlay above
		// it, and the control layout holding the zoom label on top.
		ViewGroup content = (ViewGroup) this.activity.findViewById(android.R.id.content);
		assertSame(this.preview, content.getChildAt(0));
		assertSame(this.activity.overlay, content.getChildAt(1));
		assertSame(this.activity.findViewById(R.id.zoomlevel).getParent(), content.getChildAt(2));
		assertEquals("1.0", text(R.id.zoomlevel));
	}

	@Test
	public void resumeOpensCameraAndPauseReleasesIt() {
		Camera camera = this.activity.camera;
		assertEquals(0, ShadowCamera.getLastOpenedCameraId());
		assertSame(camera, this.preview.camera);
		// The default camera reports a flash mode, so the flash button stays.
		assertEquals(View.VISIBLE, this.activity.findViewById(R.id.flashlight).getVisibility());

		// Pausing must drop both references and release the camera.
		this.controller.pause();
		assertNull(this.activity.camera);
		assertNull(this.preview.camera);
		assertTrue(shadowOf(camera).isReleased());
	}

	@Test
	public void surfaceSetsUpPreview() {
		// Offering a night scene mode lets the test check that the preview picks it.
		Camera.Parameters modes = this.activity.camera.getParameters();
		modes.set("scene-mode-values", "auto,night");
		this.activity.camera.setParameters(modes);
		// A 240x320 portrait surface turned 90 degrees is 320x240, which matches the 320x240 size
		// exactly.
		surface("320x240,640x480", 240, 320);

		ShadowCamera camera = camera();
		Camera.Parameters params = this.activity.camera.getParameters();
		assertSame(this.preview.getHolder(), camera.getPreviewDisplay());
		assertEquals(90, camera.getDisplayOrientation());
		assertEquals(320, params.getPreviewSize().width);
		assertEquals(240, params.getPreviewSize().height);
		assertEquals(Camera.Parameters.SCENE_MODE_NIGHT, params.getSceneMode());
		assertEquals(Camera.Parameters.FOCUS_MODE_AUTO, params.getFocusMode());
		List<byte[]> buffers = camera.getAddedCallbackBuffers();
		assertEquals(3, buffers.size());
		// An NV21 frame holds one luma byte per pixel plus half as many interleaved chroma bytes:
		// 320*240*3/2 = 115200.
		assertEquals(320 * 240 * 3 / 2, buffers.get(0).length);
		assertTrue(camera.isPreviewing());
	}

	@Test
	public void previewSizeFitsRotatedSurface() {
		// A size of the surface's ratio wins over one of closer height.
		surface("320x240,480x480,800x480", 480, 800);
		assertEquals(800, this.activity.camera.getParameters().getPreviewSize().width);

		// With no size of that ratio, the closest height is taken.
		surface("320x240,640x480,800x480", 250, 250);
		assertEquals(320, this.activity.camera.getParameters().getPreviewSize().width);
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void framesAreMagnified() {
		// An 8x4 frame needs 8*4*3/2 = 48 bytes: 32 luma bytes, then 16 chroma bytes.
		surface("8x4", 4, 8);
		ShadowCamera camera = camera();

		// Only column 3 of the 8x4 frame is white; neutral chroma.
		byte[] frame = camera.getAddedCallbackBuffers().get(0);
		for (int i = 0; i < 32; i++) {
			// Indexes where i % 8 == 3 are column 3 of each of the four rows; 235 and 16 are the
			// ends of the video-range luma scale.
			frame[i] = (byte) (i % 8 == 3 ? 235 : 16);
		}
		for (int i = 32; i < 48; i++) {
			// 128 is zero chroma, so every pixel comes out grey.
			frame[i] = (byte) 128;
		}
		camera.invokePreviewCallback(frame);

		// Equal contents but a separate array, so the overlay keeps its own copy of the frame.
		assertArrayEquals(frame, this.activity.overlay.yuvData);
		// After handling it, the callback returns the same buffer to the camera, which becomes the
		// fourth buffer added.
		assertSame(frame, camera.getAddedCallbackBuffers().get(3));

		// Turned 90 degrees clockwise, column 3 becomes row 3 of a 4 by 8 picture.
		Bitmap screen = Bitmap.createBitmap(4, 8, Bitmap.Config.ARGB_8888);
		this.activity.overlay.draw(new Canvas(screen));
		assertEquals(0xFFFEFEFE, screen.getPixel(1, 3));
		assertEquals(0xFF000000, screen.getPixel(1, 2));
		assertEquals(0xFF000000, screen.getPixel(1, 4));

		// At zoom 2 around the centre, row 3 covers rows 2 and 3, smoothed at its edges.
		click(R.id.zoomin);
		click(R.id.zoomin);
		this.activity.overlay.draw(new Canvas(screen));
		// The low byte is blue; above 0x80 means the pixel is mostly white.
		assertTrue((screen.getPixel(1, 2) & 0xFF) > 0x80);
		assertTrue((screen.getPixel(1, 3) & 0xFF) > 0x80);
		// Rows 0 and 5 lie outside the magnified band and stay black.
		assertEquals(0xFF000000, screen.getPixel(1, 0));
		assertEquals(0xFF000000, screen.getPixel(1, 5));
	}

	@Test
	public void nv21ToArgb() {
		// 2 by 4 frame: rows 0-1 share neutral chroma, rows 2-3 share red chroma.
		byte[] yuv = { 81, 0, 81, 81, 81, 81, 81, 81, (byte) 128, (byte) 128, (byte) 240, 90 };
		int[] rgb = new int[8];
		MagnifierView.convertYuv(rgb, yuv, 2, 4);
		assertArrayEquals(new int[] { 0xFF4B4B4B, 0xFF000000, 0xFF4B4B4B, 0xFF4B4B4B,
				0xFFFE0000, 0xFFFE0000, 0xFFFE0000, 0xFFFE0000 }, rgb);
	}

	@Test
	public void zoomButtonsStepAndRefocus() {
		// Starting from a non-zero count shows that zooming resets the focus counter.
		this.activity.focusAttempts = 2;
		click(R.id.zoomin);
		assertEquals("1.5", text(R.id.zoomlevel));
		assertEquals(1.5f, this.activity.overlay.zoom, 0);
		assertEquals(0, this.activity.focusAttempts);
		assertTrue(camera().hasRequestedAutoFocus());

		this.activity.focusAttempts = 2;
		click(R.id.zoomout);
		assertEquals("1.0", text(R.id.zoomlevel));
		assertEquals(1.0f, this.activity.overlay.zoom, 0);
		assertEquals(0, this.activity.focusAttempts);
		assertTrue(camera().hasRequestedAutoFocus());
	}

	@Test
	public void zoomStaysWithinOneToFive() {
		// Unclamped, ten steps would reach 6.0; the label stops at 5.0.
		for (int i = 0; i < 10; i++) {
			click(R.id.zoomin);
		}
		assertEquals("5.0", text(R.id.zoomlevel));
		for (int i = 0; i < 10; i++) {
			click(R.id.zoomout);
		}
		assertEquals("1.0", text(R.id.zoomlevel));
	}

	@Test
	public void volumeKeysZoomWhileCameraOpen() {
		// Returning true consumes the volume key, so it only changes the zoom; once the camera is
		// closed, the key is not consumed and the zoom stays unchanged.
		assertTrue(this.activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
		assertEquals("1.5", text(R.id.zoomlevel));
		assertTrue(this.activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN)));
		assertEquals("1.0", text(R.id.zoomlevel));

		this.controller.pause();
		assertFalse(this.activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
		assertEquals("1.0", text(R.id.zoomlevel));
	}

	@Test
	public void failedFocusIsRetriedTwiceThenToastShown() {
		// The tap starts the first focus request. After each failure, the retry goes through the
		// main looper, so the looper must be idled before the check.
		this.preview.performClick();
		for (int failure = 1; failure <= 2; failure++) {
			camera().invokeAutoFocusCallback(false, this.activity.camera);
			shadowOf(Looper.getMainLooper()).idle();
			assertTrue(camera().hasRequestedAutoFocus());
			assertNull(ShadowToast.getLatestToast());
		}
		// The third failure requests no further focus and shows the cannt_focus message instead.
		camera().invokeAutoFocusCallback(false, this.activity.camera);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(camera().hasRequestedAutoFocus());
		assertEquals(this.activity.getString(R.string.cannt_focus), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void tapOnPreviewRefocuses() {
		// Starting from a non-zero count shows that a tap resets it.
		this.activity.focusAttempts = 3;
		this.preview.performClick();
		assertEquals(0, this.activity.focusAttempts);
		assertTrue(camera().hasRequestedAutoFocus());
	}

	@Test
	public void flashlightTogglesTorch() {
		// No surface has started the preview in this test, so a running preview afterwards shows
		// that toggling the torch starts it.
		click(R.id.flashlight);
		assertEquals(Camera.Parameters.FLASH_MODE_TORCH, this.activity.camera.getParameters().getFlashMode());
		assertTrue(camera().isPreviewing());

		click(R.id.flashlight);
		assertEquals(Camera.Parameters.FLASH_MODE_OFF, this.activity.camera.getParameters().getFlashMode());
	}

	@Test
	public void flashlightChangesNothingWithoutFlash() {
		Camera.Parameters params = this.activity.camera.getParameters();
		// Camera parameters persist per camera id, so after the camera is reopened, the activity
		// sees no flash mode and hides the button.
		params.remove("flash-mode");
		this.activity.camera.setParameters(params);
		this.controller.pause().resume();
		assertEquals(View.GONE, this.activity.findViewById(R.id.flashlight).getVisibility());

		// A click on the hidden button leaves the flash mode unset and the preview stopped.
		click(R.id.flashlight);
		assertNull(this.activity.camera.getParameters().getFlashMode());
		assertFalse(camera().isPreviewing());
	}

	@Test
	public void effectPanelSetsColourEffects() {
		View panel = this.activity.findViewById(R.id.effectpanel);
		assertEquals(View.GONE, panel.getVisibility());
		click(R.id.effect);
		assertEquals(View.VISIBLE, panel.getVisibility());

		// The two arrays are parallel; EFFECT_NONE comes last, so the loop ends with the effect
		// cleared.
		int[] buttons = { R.id.effect_mono, R.id.effect_negative, R.id.effect_sepia, R.id.effect_none };
		String[] effects = { Camera.Parameters.EFFECT_MONO, Camera.Parameters.EFFECT_NEGATIVE,
				Camera.Parameters.EFFECT_SEPIA, Camera.Parameters.EFFECT_NONE };
		for (int i = 0; i < buttons.length; i++) {
			click(buttons[i]);
			assertEquals(effects[i], this.activity.camera.getParameters().getColorEffect());
		}

		click(R.id.effect);
		assertEquals(View.GONE, panel.getVisibility());
	}

	@Test
	public void fpsLabelUpdatesEachSecondUntilPause() {
		// 50 frames drawn over 2.5 seconds.
		this.activity.overlay.startTime = System.currentTimeMillis() - 2500;
		this.activity.overlay.frameCount = 50;
		// Idling one second runs the queued label update.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertEquals("FPS:25", text(R.id.fps));

		// The run already queued still updates once; then it is not reposted.
		this.controller.pause();
		// The update that was already queued runs once more, while frameCount is still 50.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		this.activity.overlay.frameCount = 100;
		// With frameCount at 100, no further update runs, so the label keeps its old value.
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		assertEquals("FPS:25", text(R.id.fps));

		// Resuming posts the update again, and it picks up the new frame count.
		this.controller.resume();
		ShadowLooper.idleMainLooper();
		assertEquals("FPS:50", text(R.id.fps));
	}

	@Test
	public void resumeAddsLoadedBanner() {
		// The banner is appended as the last child of the control layout.
		RelativeLayout controls = (RelativeLayout) this.activity.findViewById(R.id.zoomlevel).getParent();
		int count = controls.getChildCount();
		View banner = controls.getChildAt(count - 1);
		assertTrue(banner instanceof AdView);
		// Loading the banner gives it a background, which is how the test detects that loadAd ran.
		assertTrue(banner.getBackground() != null);

		// Another resume loads the same banner again rather than adding one more.
		this.controller.pause().resume();
		assertEquals(count, controls.getChildCount());
	}
}
