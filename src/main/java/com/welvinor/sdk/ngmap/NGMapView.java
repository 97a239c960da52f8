/*
 * Hosts a native map renderer in an OpenGL ES 2.0 surface view that is its own EGL config chooser,
 * renderer and touch listener. Construction checks for ES 2.0, wires those roles and creates the
 * native object. The GL thread then calls onSurfaceCreated, onSurfaceChanged and onDrawFrame,
 * which pass through to native setup, viewport and render methods and notify
 * SurfaceChangedListener objects. Touches are flipped to a bottom-left origin and sent to native
 * code, and a one-finger tap that moves less than ten pixels also goes to handleClick.
 * mSurfaceDestroyed, set by the surface callback, holds off rendering until the next surface
 * creation.
 */
package com.welvinor.sdk.ngmap;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.opengl.EGL14;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;

import java.util.ArrayList;
import java.util.Iterator;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.opengles.GL10;

public class NGMapView extends GLSurfaceView 
implements GLSurfaceView.EGLConfigChooser, GLSurfaceView.Renderer, View.OnTouchListener {

	// NVIDIA coverage sampling extension values
	private static final int EGL_COVERAGE_BUFFERS_NV = 0x30E0;
	private static final int EGL_COVERAGE_SAMPLES_NV = 0x30E1;
	private static final int GL_COVERAGE_BUFFER_BIT_NV = 0x8000;

	/**
	 * Listener given through setOnTouchListener; it is called after this view's own handling, not
	 * in its place.
	 */
	private OnTouchListener mUserOnTouchListener;
	private int handle = 0;
	/**
	 * Shared buffer of x,y pairs for handleTouch, two slots per pointer, so 32 slots hold 16
	 * pointers; it is reused for every event.
	 */
	private int pos[] = new int[32];

	private int mPrevEvent;
	private double mLastX;
	private double mLastY;
	/**
	 * Tap state: mLastX and mLastY hold the last raw position, and mSumMoveX and mSumMoveY the net
	 * movement since a one-finger down; mInClick stays true only while the gesture can still count
	 * as a tap.
	 */
	private double mSumMoveX;
	private double mSumMoveY;
	private boolean mInClick = false;
	/**
	 * Set when the surface goes away and cleared in onSurfaceCreated; while it is set, onDrawFrame
	 * skips the native render.
	 */
	private boolean mSurfaceDestroyed = false;
	/**
	 * chooseConfig adds the coverage bit here when the chosen config has coverage buffers.
	 */
	private int mClearBits = GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT;
	private ArrayList mSurfaceChangedListenerArray = new ArrayList();
	private ArrayList mFrameRenderedListenerArray = new ArrayList();
	
	/**
	 * A null chooser makes this view pick its own config through chooseConfig. Throws
	 * RuntimeException when the device reports no ES 2.0 support.
	 */
	public NGMapView(Context context, EGLConfigChooser chooser) {
		super(context);

		handle = 1;
		if (!detectOpenGLES20()) {
			throw new RuntimeException("OpenGL ES 2.0 is required!");
		} 

		// The client version and config chooser must be set before setRenderer, which starts the
		// GL thread.
		setEGLContextClientVersion(2);
		if (chooser == null)
			setEGLConfigChooser(this);
		else
			setEGLConfigChooser(chooser);
		getHolder().addCallback(this);
		setRenderer(this);
		// Goes to the superclass because setOnTouchListener is overridden to store a user listener
		// instead.
		super.setOnTouchListener(this);
		// The native object starts at 320x480; onSurfaceChanged later passes the real size to
		// updateViewport.
		createNativeImpl(320, 480);
	}
	

	public NGMapView(Context context, AttributeSet attr) 
	{
		super(context, attr);
		handle = 1;

		// In a layout editor preview the ES check and native creation are skipped, so the view can
		// be drawn without a device.
		if(!isInEditMode()) {
			if (!detectOpenGLES20()) {
				throw new RuntimeException("OpenGL ES 2.0 is required!");
			}
		}

		setEGLContextClientVersion(2);
		setEGLConfigChooser(this);	
		getHolder().addCallback(this);
		setRenderer(this);
		super.setOnTouchListener(this);
		if (!isInEditMode()) {
			createNativeImpl(320, 480);
		}
	}

	/**
	 * Delegates with a null chooser, so this view's own chooseConfig is used.
	 */
	public NGMapView(Context context) {
		this(context, (EGLConfigChooser)null);

		handle = 1;
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		Log.w("MapView", "surfaceDestroyed, pointer: " + this.mNativeObjectRef);
		super.surfaceDestroyed(holder);
		// Set after the superclass has handled the lost surface; onDrawFrame then stops calling
		// render until onSurfaceCreated clears the flag.
		mSurfaceDestroyed = true;
	}


	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		Log.w("MapView", "onSurfaceCreated, pointer: " + this.mNativeObjectRef);

		mSurfaceDestroyed = false;
		// Native GL state is set up for each new context before listeners are told the surface
		// changed.
		setupOGL();
		OnSurfaceChanged();
	}
	@Override	
	public void onSurfaceChanged(GL10 gl, int w, int h)
	{	
		Log.w("MapView", "onSurfaceChanged, pointer: " + this.mNativeObjectRef);
		// The native and GL viewports both get the new size before listeners run.
		updateViewport(w, h);
		gl.glViewport(0, 0, w, h); 

		OnSurfaceChanged();
	}

	/**
	 * Notifies each SurfaceChangedListener in insertion order on the calling thread, which for
	 * both callers is the GL thread.
	 */
	private void OnSurfaceChanged() {
		Iterator it = mSurfaceChangedListenerArray.iterator();
		while (it.hasNext())
		{
			SurfaceChangedListener listener = (SurfaceChangedListener) it.next();
			listener.onChanged();
		}
	}

	
	@Override
	public void onPause() {
		// Queued onto the GL thread before the superclass pause, so native GL resources are
		// released on the thread that owns the context.
		queueEvent(new Runnable() {
			public void run() {
				releaseOGL();
			}
		});
		super.onPause();
	}

	@Override
	public void onDrawFrame(GL10 gl) {
		if (!mSurfaceDestroyed) {
			render();
			
			for (Object listener : mFrameRenderedListenerArray) {
			}
		}


	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		// The offset is zero, so positions stay the view-relative coordinates from the event.
		int offset[] = {0,0};

		switch (event.getActionMasked()) {
		// I'M PLACING POINTER_DOWN HERE TO HANDLE THE TOUCH EVENT RECEIVED WHEN AN ANOTHER FINGER GETS DOWN.
		case MotionEvent.ACTION_POINTER_DOWN:
		case MotionEvent.ACTION_POINTER_2_DOWN:
		case MotionEvent.ACTION_DOWN: {
			// Every pointer is sent, not just the one that changed. With a height of 800, a touch
			// at y=100 becomes 700.
			int pointerCount = event.getPointerCount();
			for (int i = 0; i < pointerCount; ++i) {
				pos[2*i]   = (int) event.getX(i) - offset[0];
				pos[2*i+1] = getHeight() - (int) event.getY(i) - offset[1];
			}
			// The first argument is the event kind: 1 for down, 2 for up, 3 for move.
			handleTouch(1,pointerCount, pos);

			// A tap can start only with exactly one finger; starting one records the position and
			// zeroes the summed movement.
			if (pointerCount == 1) {
				if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_POINTER_DOWN) {
					mLastX = event.getX(0);
					mLastY = event.getY(0);
					mSumMoveX = 0;
					mSumMoveY = 0;
					mInClick = true;
				} else {
					mInClick = false;
				}
			}
			break;
		}
		case MotionEvent.ACTION_UP:  
		case MotionEvent.ACTION_POINTER_UP:
		case MotionEvent.ACTION_POINTER_2_UP:{
			int pointerCount = event.getPointerCount();
			for (int i = 0; i < pointerCount; ++i) {
				pos[2*i]   = (int) event.getX(i) - offset[0];
				pos[2*i+1] = getHeight() - (int) event.getY(i) - offset[1];
			}
			handleTouch(2,pointerCount, pos);

			if (pointerCount == 1) {
				int px = (int)event.getX(0) - offset[0];
				int py = (int)event.getY(0) - offset[1];

				// This local pos shadows the field and keeps y measured from the top, unlike the
				// flipped coordinates given to handleTouch.
				int pos[] = {px,py};
				if ( mInClick && (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_POINTER_UP)) {
					// A net move of (6,8) gives exactly 10, which is not below the tolerance, so
					// there is no click; a net move of (3,4) gives 5 and calls handleClick.
					double moveDist = Math.sqrt(mSumMoveX*mSumMoveX + mSumMoveY*mSumMoveY);
					final double fingerTolerance = 10; 
					if (moveDist < fingerTolerance)  {
						handleClick(pos);
						mInClick = false;
						mSumMoveX = 0;
						mSumMoveY = 0;
						mLastX =0;
						mLastY = 0;
					}
				}
			}
			break; 
		}

		case MotionEvent.ACTION_MOVE: {
			int pointerCount = event.getPointerCount();
			for (int i = 0; i < pointerCount; ++i) {
				pos[2*i]   = (int) event.getX(i) - offset[0];
				pos[2*i+1] = getHeight() - (int) event.getY(i) - offset[1];
			}
			handleTouch(3,pointerCount, pos);

			// Movement adds up only for one finger during a possible tap; a second finger ends the
			// tap.
			if (pointerCount == 1) {
				if (mInClick) {
					double _dx = mLastX - event.getX(0);
					double  _dy = mLastY - event.getY(0);
					mSumMoveX+= _dx;
					mSumMoveY+= _dy;
					mLastX = event.getX(0);
					mLastY =  event.getY(0);
				}
			} else {
				mInClick = false;
			} 

			break;
		}
		}
		mPrevEvent = event.getAction();

		synchronized (this)
		{
			if (mUserOnTouchListener != null)
				mUserOnTouchListener.onTouch(view, event);
		}

		// Always consumes the event, whatever the user listener returns.
		return true;
	}

	/**
	 * Replaces only the forwarded listener; this view stays registered as the real touch listener.
	 */
	public void setOnTouchListener(OnTouchListener l) {
		synchronized (this)
		{
			mUserOnTouchListener = l;
		}
	}

	private boolean detectOpenGLES20() {
		ActivityManager am = (ActivityManager)getContext().getSystemService(Context.ACTIVITY_SERVICE);
		ConfigurationInfo info = am.getDeviceConfigurationInfo();
		Log.d("OpenGL version:",info.getGlEsVersion());
		// The emulator products sdk and google_sdk pass regardless. Otherwise reqGlEsVersion holds
		// the major version in its upper 16 bits, so 0x20000 means 2.0.
		return ("sdk".equals( Build.PRODUCT )
				|| "google_sdk".equals( Build.PRODUCT )
				|| (info.reqGlEsVersion >= 0x20000));
	}

	/**
	 * Tries three attribute lists from most to least demanding and returns a config from the first
	 * that matches: RGB565 with 16-bit depth and coverage anti-aliasing, then any color sizes with
	 * 16-bit depth, then only 16-bit depth. An exception in one attempt is logged and the next
	 * list is tried; if none match, it returns null.
	 */
	@Override
	public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display) {

		EGLConfig cfg = null;
		int[][] attributeList = {
				{ EGL10.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT, EGL10.EGL_SURFACE_TYPE, EGL10.EGL_WINDOW_BIT, EGL10.EGL_RED_SIZE, 5, EGL10.EGL_GREEN_SIZE, 6, EGL10.EGL_BLUE_SIZE, 5, EGL10.EGL_DEPTH_SIZE, 16, EGL_COVERAGE_BUFFERS_NV, 1, EGL_COVERAGE_SAMPLES_NV, 5, EGL10.EGL_NONE },	
				// Without coverage anti-aliasing
				{ EGL10.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT, EGL10.EGL_SURFACE_TYPE, EGL10.EGL_WINDOW_BIT, EGL10.EGL_RED_SIZE, 1, EGL10.EGL_GREEN_SIZE, 1, EGL10.EGL_BLUE_SIZE, 1, EGL10.EGL_DEPTH_SIZE, 16, EGL10.EGL_NONE },
				// Only a 16-bit depth buffer
				{ EGL10.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT, EGL10.EGL_SURFACE_TYPE, EGL10.EGL_WINDOW_BIT, EGL10.EGL_DEPTH_SIZE, 16, EGL10.EGL_NONE }
		};

		printEGLConfig(egl, display, null, 0);
		int numConfigs[] = new int[1];
		EGLConfig[] configs = null;
		egl.eglGetConfigs(display, null, 0, numConfigs);
		// Sized to the display's total config count, so any matching set fits.
		configs = new EGLConfig[numConfigs[0]];
		// Ask for the right config
		for (int[] config : attributeList)	{

			try {
				if (egl.eglChooseConfig(display, config, configs, configs.length, numConfigs)) {
					if (numConfigs[0] > 0) {
						printEGLConfig(egl, display, configs, numConfigs[0]);

						// Takes the last of the matching configs, not the first.
						cfg = configs[numConfigs[0]-1];
						int[] value = new int[1];
						// The coverage bit is added only when the chosen config reports coverage
						// buffers, whichever list it came from.
						if(egl.eglGetConfigAttrib(display, cfg, EGL_COVERAGE_BUFFERS_NV, value)) 
							if(value[0] > 0)
								mClearBits |= GL_COVERAGE_BUFFER_BIT_NV;
						return cfg;
					}
				}
			} catch (Exception e) {
				Log.e("OGL", e.toString());
			}
		}	

		return cfg;
	}

	/**
	 * Logs one row per config. With null configs it lists every config on the display, and with
	 * numConfigs of zero or less it uses the whole array. An attribute that cannot be read, or
	 * whose query throws, shows as -1.
	 */
	private void printEGLConfig(EGL10 egl, EGLDisplay display, EGLConfig configs[], int numConfigs) {

		int[] attributes = {
				EGL10.EGL_CONFIG_ID, 
				EGL10.EGL_SURFACE_TYPE, 
				EGL10.EGL_NATIVE_RENDERABLE,
				EGL10.EGL_BUFFER_SIZE,
				EGL10.EGL_RED_SIZE, 
				EGL10.EGL_GREEN_SIZE, 
				EGL10.EGL_BLUE_SIZE, 
				EGL10.EGL_ALPHA_SIZE,
				EGL10.EGL_DEPTH_SIZE,
				EGL10.EGL_SAMPLE_BUFFERS,
				EGL10.EGL_SAMPLES,
				EGL10.EGL_STENCIL_SIZE,
				EGL_COVERAGE_BUFFERS_NV,
				EGL_COVERAGE_SAMPLES_NV				
		};
		if (configs != null) {
			if (numConfigs <= 0) {
				numConfigs = configs.length;
			}
		} else {
			// The first call only counts configs; the second fills the array.
			int numConfig[] = new int[1];
			egl.eglGetConfigs(display, null, 0, numConfig);
			configs = new EGLConfig[numConfig[0]];
			egl.eglGetConfigs(display, configs, configs.length, numConfig);
			numConfigs = numConfig[0];
		}

		int v[] = new int[1];
		int values[] = new int[attributes.length];
		String log = "ID Surface Native Buffer  R  G  B  A  Depth Stencil SampleBuf Samples NVCovBuf NVCovSmpl\n";
		for (int i=0; i < numConfigs; ++i) {
			EGLConfig cfg = configs[i];
			for (int j = 0; j < attributes.length; j++) {
				v[0] = 0;
				try {
					if (egl.eglGetConfigAttrib(display, cfg, attributes[j], v)) {
						values[j] = v[0];
					} else {
						values[j] = -1; 
					}
				} catch (Exception e) {
					values[j] = -1;
				}
			}
			log += String.format("%2d %7d %6d %6d %2d %2d %2d %2d %6d %7d %9d %7d %8d %9d\n", values[0], values[1], values[2], values[3], values[4], values[5], values[6], values[7], values[8], values[9], values[10], values[11], values[12], values[13]); 
		}

		Log.i("OGL", log);
	} 

	/**
	 * Read only in the lifecycle log lines; no Java code here assigns it.
	 */
	private int mNativeObjectRef;

	private native int createNativeImpl(int w, int h);
	private native boolean render();
	final native void releaseOGL();

	private native void setupOGL();
	private native void updateViewport(int w, int h);

	/**
	 * pos holds numPoints x,y pairs in bottom-left coordinates.
	 */
	private native void handleTouch(int up, int numPoints, int[] pos);
	private native void handleClick(int[] pos);
}
