/*
 * Wraps a GLRenderer: frames, tile rectangles and clears are forwarded to it, while this view
 * keeps the pinch-zoom and pan state and pushes it with setTransform after every touch. Touches
 * arrive through onTouchEventfn, which is called from outside instead of the view's own
 * onTouchEvent. setupRenderer must run before any forwarding method, because renderer starts null.
 * captureImage redraws the current frames into a bitmap on the calling thread and writes a JPEG
 * without using GL.
 */
package viewer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.view.MotionEvent;

import java.io.FileOutputStream;
import java.io.IOException;

/** The GL view showing the channels; pinch zoom and pan in the single-channel layout. */
public class GLDisplayView extends GLSurfaceView {
	private GLRenderer renderer;
	// zoom state in normalized device coordinates (the view spans -1..1)
	private float scale = 1f, dx, dy;
	/**
	 * Pinch state: the finger distance and scale when the second finger went down, plus the last
	 * single-finger point used for panning.
	 */
	private float lastX, lastY, startDist, startScale;
	private boolean pinching;

	public GLDisplayView(Context context) {
		super(context);
	}

	public GLDisplayView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setupRenderer(GLRenderer renderer) {
		this.renderer = renderer;
	}

	public void setDisplayInfo(DisplayInfo info) {
		renderer.setFrame(info);
	}

	public void setDisplayRect(int channel, Rect rect) {
		renderer.setRect(channel, rect);
	}

	public Rect getDisplayRect(int channel) {
		return renderer.getRect(channel);
	}

	public float getZoom() {
		return scale;
	}

	public void resetScale() {
		scale = 1f;
		dx = dy = 0f;
		renderer.setTransform(scale, dx, dy);
	}

	/**
	 * Also asks for a redraw so the cleared screen shows at once, while clear() only empties the
	 * frames.
	 */
	public void displayClear() {
		renderer.clearFrames();
		requestRender();
	}

	public void clear() {
		renderer.clearFrames();
	}

	public void onTouchEventfn(MotionEvent e) {
		// Width and height are at least 1, so the divisions below never divide by zero.
		float w = Math.max(1, getWidth()), h = Math.max(1, getHeight());
		switch(e.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			lastX = e.getX();
			lastY = e.getY();
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			if(e.getPointerCount()>=2) {
				startDist = spacing(e);
				startScale = scale;
				// A pinch starts only when the fingers are more than 10 pixels apart, which keeps
				// the distance ratio below from blowing up.
				pinching = startDist>10f;
			}
			break;
		case MotionEvent.ACTION_MOVE:
			if(pinching && e.getPointerCount()>=2) {
				// The start scale times the finger distance ratio, clamped to 1..4: start scale 1
				// with the distance going from 100 to 250 gives 2.5.
				float s = Math.max(1f, Math.min(4f, startScale * spacing(e) / startDist));
				// keep the point between the fingers where it is
				float fx = (e.getX(0) + e.getX(1)) / w - 1f, fy = 1f - (e.getY(0) + e.getY(1)) / h;
				// For a focus fx of 0.5 and dx of 0, a scale change from 1 to 2 gives dx = 0.5 −
				// 0.5·2 = −0.5, so 0.5·2 − 0.5 still lands on 0.5.
				dx = fx - (fx - dx) * s / scale;
				dy = fy - (fy - dy) * s / scale;
				scale = s;
			} else if(!pinching && scale>1f) {
				// Panning only applies when zoomed in; a drag across half the width moves the
				// offset by 2·(w/2)/w = 1.
				dx += 2f * (e.getX() - lastX) / w;
				dy -= 2f * (e.getY() - lastY) / h;
				lastX = e.getX();
				lastY = e.getY();
			}
			break;
		case MotionEvent.ACTION_POINTER_UP:
			pinching = false;
			// carry on panning with the finger that stays
			int keep = e.getActionIndex()==0 ? 1 : 0;
			lastX = e.getX(keep);
			lastY = e.getY(keep);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			pinching = false;
			break;
		}
		// the picture always covers the view: |offset| <= scale-1
		float m = scale - 1f;
		dx = Math.max(-m, Math.min(m, dx));
		dy = Math.max(-m, Math.min(m, dy));
		renderer.setTransform(scale, dx, dy);
		requestRender();
	}

	private static float spacing(MotionEvent e) {
		return (float)Math.hypot(e.getX(0) - e.getX(1), e.getY(0) - e.getY(1));
	}

	public void captureImage(String path) throws IOException {
		int w = getWidth(), h = getHeight();
		// Before layout the view size is 0, so the canvas size comes from the union of the 16 tile
		// rectangles instead.
		if(w<=0 || h<=0) {
			Rect u = new Rect();
			for(int i=0; i<16; i++) u.union(renderer.getRect(i));
			w = Math.max(1, u.width());
			h = Math.max(1, u.height());
		}
		Bitmap out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(out);
		canvas.drawColor(Color.BLACK);
		for(int i=0; i<16; i++) {
			Rect r = renderer.getRect(i);
			Bitmap b = renderer.getFrame(i);
			// Skips empty tiles and missing or recycled bitmaps; zoom is not applied, so the
			// capture shows the unzoomed layout.
			if(!r.isEmpty() && b!=null && !b.isRecycled()) canvas.drawBitmap(b, null, r, null);
		}
		try(FileOutputStream fos = new FileOutputStream(path)) {
			out.compress(Bitmap.CompressFormat.JPEG, 90, fos);
		} finally {
			// The output bitmap is recycled even when writing fails; the IOException still reaches
			// the caller.
			out.recycle();
		}
	}
}
