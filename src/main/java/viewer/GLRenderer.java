/*
 * Renders up to 16 channel tiles with one shader and one shared quad: for each tile that has a
 * rectangle and a bitmap, it sets the GL viewport to the tile and draws the quad with that
 * channel's texture. UI-side setters write frames, rectangles and the zoom transform under the
 * object lock and mark channels dirty. onDrawFrame copies that state under the lock, then uploads
 * and draws outside it. The same scale and offset apply to every tile, inside that tile's own
 * viewport.
 */
package viewer;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.GLUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/** Draws each channel's latest frame into its rectangle of the view (OpenGL ES 2.0). */
public class GLRenderer implements GLSurfaceView.Renderer {
	/**
	 * Channel slots; every array below is indexed by channel 0..15.
	 */
	private static final int N = 16;
	private static final String VS =
		"attribute vec2 aPos; attribute vec2 aTex; uniform float uScale; uniform vec2 uOffset; varying vec2 vTex;\n" +
		"void main() { vTex = aTex; gl_Position = vec4(aPos * uScale + uOffset, 0.0, 1.0); }";
	private static final String FS =
		"precision mediump float; uniform sampler2D uTex; varying vec2 vTex;\n" +
		"void main() { gl_FragColor = texture2D(uTex, vTex); }";
	// x, y, s, t for a triangle strip; bitmap row 0 (t=0) at the top
	private static final float[] QUAD = { -1, 1, 0, 0,  -1, -1, 0, 1,  1, 1, 1, 0,  1, -1, 1, 1 };

	// shared between the UI thread and the GL thread, guarded by this
	private final Bitmap[] frames = new Bitmap[N];
	/**
	 * True when frames[i] has changed since the GL thread last copied it, so its texture must be
	 * uploaded again.
	 */
	private final boolean[] dirty = new boolean[N];
	/**
	 * Tile rectangles in view pixels with a top-left origin; an empty rectangle hides the channel.
	 */
	private final Rect[] rects = new Rect[N];
	private float scale = 1f, dx, dy;

	// GL thread only
	private final int[] textures = new int[N];
	private final boolean[] loaded = new boolean[N]; // texture holds the current frame
	private final FloatBuffer quad;
	/**
	 * Program and attribute/uniform handles, valid only in the GL context in which
	 * onSurfaceCreated ran.
	 */
	private int program, aPos, aTex, uScale, uOffset, uTex;
	private int viewWidth, viewHeight;

	public GLRenderer() {
		for(int i=0; i<N; i++) rects[i] = new Rect();
		// glVertexAttribPointer needs the vertex data in a direct, native-order buffer; each float
		// takes 4 bytes.
		quad = ByteBuffer.allocateDirect(QUAD.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
		quad.put(QUAD).position(0);
	}

	public synchronized void setFrame(DisplayInfo info) {
		// Channels outside 0..15 are ignored, so a stream value cannot index past the arrays.
		if(info.channel<0 || info.channel>=N) return;
		frames[info.channel] = info.bitmap;
		dirty[info.channel] = true;
	}

	/**
	 * ch must be 0..15; this method has no bounds check.
	 */
	public synchronized Bitmap getFrame(int ch) {
		return frames[ch];
	}

	public synchronized void clearFrames() {
		for(int i=0; i<N; i++) {
			frames[i] = null;
			dirty[i] = true;
		}
	}

	public synchronized void setRect(int ch, Rect r) {
		// Copies into the stored Rect, so a later change to the caller's object does not affect
		// drawing.
		rects[ch].set(r);
	}

	public synchronized Rect getRect(int ch) {
		// Returns a copy, so callers cannot change the rectangle outside the lock.
		return new Rect(rects[ch]);
	}

	public synchronized void setTransform(float scale, float dx, float dy) {
		this.scale = scale;
		this.dx = dx;
		this.dy = dy;
	}

	@Override
	public void onSurfaceCreated(GL10 unused, EGLConfig config) {
		program = GLES20.glCreateProgram();
		GLES20.glAttachShader(program, shader(GLES20.GL_VERTEX_SHADER, VS));
		GLES20.glAttachShader(program, shader(GLES20.GL_FRAGMENT_SHADER, FS));
		GLES20.glLinkProgram(program);
		aPos = GLES20.glGetAttribLocation(program, "aPos");
		aTex = GLES20.glGetAttribLocation(program, "aTex");
		uScale = GLES20.glGetUniformLocation(program, "uScale");
		uOffset = GLES20.glGetUniformLocation(program, "uOffset");
		uTex = GLES20.glGetUniformLocation(program, "uTex");

		// Texture names are created once per context, and loaded starts false because the new
		// textures hold no image.
		GLES20.glGenTextures(N, textures, 0);
		for(int i=0; i<N; i++) {
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[i]);
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
			loaded[i] = false;
		}
		// a new context has empty textures: upload the current frames again
		synchronized(this) {
			for(int i=0; i<N; i++) dirty[i] = true;
		}
	}

	private static int shader(int type, String src) {
		int s = GLES20.glCreateShader(type);
		GLES20.glShaderSource(s, src);
		GLES20.glCompileShader(s);
		return s;
	}

	@Override
	public void onSurfaceChanged(GL10 unused, int width, int height) {
		viewWidth = width;
		viewHeight = height;
	}

	@Override
	public void onDrawFrame(GL10 unused) {
		// The shared state is copied under the lock and dirty is cleared there, so GL calls never
		// run while holding it, and a frame set after the copy is still uploaded on the next draw.
		Bitmap[] bmp = new Bitmap[N];
		boolean[] upload = new boolean[N];
		Rect[] r = new Rect[N];
		float s, ox, oy;
		synchronized(this) {
			for(int i=0; i<N; i++) {
				bmp[i] = frames[i];
				upload[i] = dirty[i];
				dirty[i] = false;
				r[i] = new Rect(rects[i]);
			}
			s = scale; ox = dx; oy = dy;
		}

		// A full-view viewport comes first, so glClear blanks the whole surface before the
		// per-tile viewports narrow it.
		GLES20.glViewport(0, 0, viewWidth, viewHeight);
		GLES20.glClearColor(0f, 0f, 0f, 1f);
		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

		GLES20.glUseProgram(program);
		quad.position(0);
		// Stride 16 bytes = 4 floats per vertex; position 0 yields x,y and position 2 yields s,t
		// from the same buffer.
		GLES20.glVertexAttribPointer(aPos, 2, GLES20.GL_FLOAT, false, 16, quad);
		GLES20.glEnableVertexAttribArray(aPos);
		quad.position(2);
		GLES20.glVertexAttribPointer(aTex, 2, GLES20.GL_FLOAT, false, 16, quad);
		GLES20.glEnableVertexAttribArray(aTex);
		GLES20.glUniform1f(uScale, s);
		GLES20.glUniform2f(uOffset, ox, oy);
		GLES20.glUniform1i(uTex, 0);
		GLES20.glActiveTexture(GLES20.GL_TEXTURE0);

		for(int i=0; i<N; i++) {
			// A dirty channel drops its loaded mark even when it is skipped below, so it uploads
			// again the next time it draws.
			if(upload[i]) loaded[i] = false;
			if(r[i].isEmpty() || bmp[i]==null || bmp[i].isRecycled()) continue;
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[i]);
			if(!loaded[i]) {
				GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bmp[i], 0);
				loaded[i] = true;
			}
			// GL's viewport origin is bottom-left, so y is viewHeight − bottom: a view height of
			// 1000 and a rect spanning 0..500 give y 500, the upper half.
			GLES20.glViewport(r[i].left, viewHeight - r[i].bottom, r[i].width(), r[i].height());
			// At scale 1 the quad's -1..1 extent fills exactly the tile; a zoomed quad is clipped
			// to the tile's viewport.
			GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
		}
	}
}
