/*
 * Holds the latest camera frame and draws it magnified. PreviewFrameCallback sets width, height
 * and yuvData, allocates bitmap and pixels, then invalidates. Each onDraw converts yuvData to
 * ARGB, rotates it 90 degrees and scales it about its center by zoom. It also counts drawn frames
 * from the time of the first one, which FpsUpdater reads.
 */
package com.taltanor.magnifyinglass;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Log;
import android.view.View;

class MagnifierView extends View {
	Paint bitmapPaint = new Paint();
	Paint yellowPaint;
	Paint redPaint;
	Paint greenPaint;
	Paint bluePaint;
	float zoom = 1;
	Bitmap bitmap;
	int[] pixels;
	byte[] yuvData;
	int width;
	int height;
	long frameCount = 0;
	long startTime = 0;
	
	public MagnifierView(Context context) {
		super(context);
		bitmapPaint.setStyle(Paint.Style.FILL);
		bitmapPaint.setColor(Color.BLACK);
		bitmapPaint.setTextSize(25);
		
		this.yellowPaint = new Paint();
		this.yellowPaint.setStyle(Paint.Style.FILL);
		this.yellowPaint.setColor(Color.YELLOW);
		this.yellowPaint.setTextSize(25);
		
		redPaint = new Paint();
		redPaint.setStyle(Paint.Style.FILL);
		redPaint.setColor(Color.RED);
		redPaint.setTextSize(25);
		
		greenPaint = new Paint();
		greenPaint.setStyle(Paint.Style.FILL);
		greenPaint.setColor(Color.GREEN);
		greenPaint.setTextSize(25);
		
		bluePaint = new Paint();
		bluePaint.setStyle(Paint.Style.FILL);
		bluePaint.setColor(Color.BLUE);
		bluePaint.setTextSize(25);
		
		this.bitmap = null;
		this.yuvData = null;
		this.pixels = null;
	}
	
	// Converts an NV21 preview frame into ARGB pixels.
	public static void convertYuv(int []rgb, byte []yuv420sp, int width, int height) {
		// NV21 holds a Y plane of width*height bytes, then one row of interleaved V,U pairs for
		// every two image rows, with each pair shared by two neighbouring pixels.
		final int frameSize = width * height;

		int r, g, b, y1192, y, i, uvp, u, v;
		for (int j = 0, yp = 0; j < height; j++) {
			uvp = frameSize + (j >> 1) * width;
			u = 0;
			v = 0;
			
			for (i = 0; i < width; i++, yp++) {
				// The math is fixed-point with 10 fractional bits, and each channel is clamped to
				// 18 bits so that shifting right by 10 leaves 0..255. With Y byte 235 and neutral
				// chroma, r = 1192 * 219 = 261048, which gives 254.
				y = (0xff & yuv420sp[yp]) - 16;
				
				if (y < 0) {
					y = 0;
				}
				
				if ((i & 1) == 0) {
					v = (0xff & yuv420sp[uvp++]) - 128;
					u = (0xff & yuv420sp[uvp++]) - 128;
				}

				y1192 = 1192 * y;
				r = (y1192 + 1634 * v);
				g = (y1192 - 833 * v - 400 * u);
				b = (y1192 + 2066 * u);

				if (r < 0) {
					r = 0;
				} else if (r > 262143) {
					r = 262143;
				}
				
				if (g < 0) {
					g = 0;
				} else if (g > 262143) {
					g = 262143;
				}
				
				if (b < 0) {
					b = 0;
				} else if (b > 262143) {
					b = 262143;
				}

				// Moves bits 10..17 of red, green and blue into bits 16..23, 8..15 and 0..7, with
				// alpha fully opaque.
				rgb[yp] = 0xff000000 | ((r << 6) & 0xff0000) | ((g >> 2) & 0xff00) | ((b >> 10) & 0xff);
			}
		}
	}
	
	public long getFrameCount() {
		return this.frameCount;
	}
	
	public void setZoom(float f) {
		this.zoom = f;
		this.invalidate();
	}
	
	public long getStartTime() {
		return this.startTime;
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		if (this.bitmap != null) {
			if (this.startTime == 0) {
				this.startTime = System.currentTimeMillis();
			}
						
			++this.frameCount;
			
			long processStart = System.currentTimeMillis();
			
			MagnifierView.convertYuv(this.pixels, this.yuvData, this.width, this.height);
			
			this.bitmap.setPixels(this.pixels, 0, this.width, 0, 0, this.width, this.height);

			int w = this.width;
			int h = this.height;
			
			// After rotation the bitmap is height wide and width tall, so src covers all of it.
			// dst is that size times zoom, centered on the same area: for a 640x480 frame at zoom
			// 2, dst runs from (-240,-320) to (720,960).
			Rect src = new Rect(0, 0, h, w);
			
			float dw = h * this.zoom;
			float dh = w * this.zoom;
			
			float l = 0 - (dw - h) / 2;
			float t = 0 - (dh - w) / 2;
			
			RectF dst = new RectF(l, t, l + dw, t + dh);
			
			Matrix matrix = new Matrix();
			matrix.postRotate(90);
			
			// A rotated copy is built on every draw and recycled as soon as it has been drawn.
			Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
			
			canvas.drawBitmap(rotated, src, dst, this.bitmapPaint);
			
			rotated.recycle();
			
			Log.v("mg", "process bmp time:" + (System.currentTimeMillis() - processStart));
		}
		
		super.onDraw(canvas);
	}
}
