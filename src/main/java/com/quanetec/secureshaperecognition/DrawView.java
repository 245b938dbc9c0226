/*
 * Keeps the drawing in an offscreen bitmap the size of the view. Each touch event draws a line
 * from the previous touch point into that bitmap with the shared paint, and onDraw copies the
 * bitmap to the screen. The bitmap and its canvas are made in onSizeChanged, so clear, drawing and
 * getBitmap need a laid-out view.
 */
package com.quanetec.secureshaperecognition;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class DrawView extends View {

	private final Paint paint = new Paint();
	private Bitmap bitmap;
	private Canvas canvas;
	private float lastX, lastY;
	
	public DrawView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		// No anti-aliasing: every stroke pixel is exactly the stroke color.
		paint.setColor(getResources().getColor(R.color.stroke_color));
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setStrokeWidth(10);
	}
	
	
	public int getBrushSize(){
		return (int) paint.getStrokeWidth();
	}
	
	public void setBrushSize(int brushSize){
		paint.setStrokeWidth(brushSize);
	}
	
	public void clear(){
		bitmap.eraseColor(getResources().getColor(R.color.background_color));
		invalidate();
	}
	
	/* The drawing, cropped and scaled like the stored drawings. */
	public Bitmap getBitmap() throws Exception {
		return BitmapUtils.getInstance(getResources()).cropAndScale(bitmap);
	}
	
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// A size change replaces the bitmap, so any earlier drawing is lost.
		bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		canvas = new Canvas(bitmap);
		clear();
	}
	
	@Override
	protected void onDraw(Canvas viewCanvas) {
		viewCanvas.drawBitmap(bitmap, 0, 0, null);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float x = event.getX();
		float y = event.getY();
		// A new touch starts from its own point, so it draws a dot with the round cap instead of
		// joining the last stroke.
		if(event.getAction() == MotionEvent.ACTION_DOWN){
			lastX = x;
			lastY = y;
		}
		canvas.drawLine(lastX, lastY, x, y, paint);
		lastX = x;
		lastY = y;
		invalidate();
		return true;
	}
}
