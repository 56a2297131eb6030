/*
 * Shows an inflated view as a draggable floating window through WindowManager and passes taps on
 * it to one click listener. createFloatView must run first; the other methods act only while wm
 * and view are set, and removeFloatView clears both. Dragging moves the window by a third of the
 * finger's offset; a release within 20 px counts as a click, otherwise the window snaps to the
 * left or right edge.
 */
package com.rennorel.android.debug;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.growingio.android.sdk.autoburry.VdsAgent;

public class FloatBallView {
	private WindowManager wm;
	private View view;
	WindowManager.LayoutParams params;
	/**
	 * Shared instance for getInstance; the context from the first call is kept and later ones are
	 * ignored.
	 */
	public static FloatBallView floatView2;
	private View.OnClickListener clickListener;
	private Context context;
	
	public FloatBallView(Context context){
		this.context=context;
	}

	public static FloatBallView getInstance(Context context) {
		if (floatView2 == null) {
			floatView2 = new FloatBallView(context);
		}
		return floatView2;
	}

	/**
	 * Display size read in createFloatView; width decides which edge a dragged ball snaps to.
	 */
	private int height = 0;
	private int width = 0;

	public void createFloatView() {
		if (null == view)
			view = LayoutInflater.from(context).inflate(R.layout.home_floatview, null);

		wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		
		height = (wm.getDefaultDisplay().getHeight());
		width = wm.getDefaultDisplay().getWidth();

		params = new WindowManager.LayoutParams();
		params.type = WindowManager.LayoutParams.TYPE_APPLICATION;
		params.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
		params.format = PixelFormat.TRANSLUCENT;
		// Overrides the type set above: API 26 and later use TYPE_APPLICATION_OVERLAY, older ones
		// TYPE_SYSTEM_ALERT.
		if (Build.VERSION.SDK_INT >= 26) {
			params.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
		} else {
			params.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
		}

		params.width = WindowManager.LayoutParams.WRAP_CONTENT;
		params.height = WindowManager.LayoutParams.WRAP_CONTENT;

		params.gravity = Gravity.LEFT | Gravity.TOP;

		int sWidth = context.getResources().getDisplayMetrics().widthPixels;
		int sHeight = context.getResources().getDisplayMetrics().heightPixels;

		// On a 1920 px tall display with matching metrics, y = 1920 - 640 = 1280.
		params.y = (sHeight - height / 3);
		params.x = (int) sWidth ;

		view.setBackgroundColor(0);

		view.setVisibility(View.VISIBLE);
		VdsAgent.onSetViewVisibility(view, View.VISIBLE);

		// Drag the ball around; a touch that barely moves it counts as a click
		view.setOnTouchListener(new View.OnTouchListener() {

			int tag = 0;
			float lastX, lastY;
			int oldOffsetX, oldOffsetY;

			@Override
			public boolean onTouch(View view, MotionEvent event) {
				final int action = event.getAction();

				final float x = event.getX();
				final float y = event.getY();

				// While tag is 0, each event snapshots the window position as the reference for
				// the click test on release.
				if (tag == 0) {
					oldOffsetX = params.x;
					oldOffsetY = params.y;
				}

				if (action == MotionEvent.ACTION_DOWN) {
					lastX = x;
					lastY = y;
				} else if (action == MotionEvent.ACTION_MOVE) {

					// lastX changes only on ACTION_DOWN, so each move adds a third of the offset
					// from the down point; 31.7 px is cast to 31 and adds 10.
					params.x += (int) (x - lastX) / 3;
					params.y += (int) (y - lastY) / 3;

					tag = 1;

					wm.updateViewLayout(FloatBallView.this.view, params);
				} else if (action == MotionEvent.ACTION_UP) {
					int newOffsetX = params.x;
					int newOffsetY = params.y;

					if (Math.abs(oldOffsetX - newOffsetX) <= 20 && Math.abs(oldOffsetY - newOffsetY) <= 20) {

						if (null != clickListener) {
							clickListener.onClick(FloatBallView.this.view);
						}

					} else {
						// Snap to the nearest horizontal edge
						if (params.x < width / 2) {
							params.x = 0;
						} else {
							params.x =  width ;
						}
						wm.updateViewLayout(FloatBallView.this.view, params);
						// Resetting tag lets the next touch snapshot the snapped position.
						tag = 0;
					}
				}
				return true;
			}
		});
		try {
			wm.addView(view, params);
		} catch (Exception e) {
		}
	}

	public void onFloatViewClick(View.OnClickListener listener) {
		this.clickListener = listener;
	}

	public void removeFloatView() {
		if (null != wm && null != view) {
			wm.removeViewImmediate(view);

			// After this, hide, show, isShowing and updateViewLayout do nothing until
			// createFloatView runs again.
			view = null;
			wm = null;
		}
	}

	public void hideFloatView() {
		if (null != wm && null != view) {
			if (view.isShown()) {
				view.setVisibility(View.GONE);
				VdsAgent.onSetViewVisibility(view, View.GONE);
			}
		}
	}

	public void showFloatView() {
		if (null != wm && null != view) {
			if (!view.isShown()) {
				view.setVisibility(View.VISIBLE);
				VdsAgent.onSetViewVisibility(view, View.VISIBLE);
			}
		}
	}

	public boolean isShowing() {
		return null != wm && null != view && view.isShown();
	}

	public void updateViewLayout() {
		if (null != wm) {

			// params is set whenever wm is, since createFloatView assigns both.
			params.y = 720;
			params.x = 480;

			wm.updateViewLayout(view, params);
		}
	}

}
