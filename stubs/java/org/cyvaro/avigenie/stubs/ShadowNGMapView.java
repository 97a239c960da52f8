package org.cyvaro.avigenie.stubs;

import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

import java.util.Arrays;

import com.welvinor.sdk.ngmap.NGMapView;

import org.cyvaro.avigenie.ngapi.MapView;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowGLSurfaceView;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stands in for the native map view of the map engine (NGMapView's natives in the ngapi library,
 * which can't be had). It keeps the camera: its centre and its distance in metres, which is the
 * width of the view (so metres per pixel = distance / width). Nothing is drawn: under Robolectric
 * the GL thread never gets a surface. A one-finger drag moves the centre against the finger, a
 * two-finger pinch scales the distance by the change of the finger spacing, and a tap gives
 * MapView.mapClickCallback(lon, lat) of the point tapped.
 */
@Implements(value = NGMapView.class, isInAndroidSdk = false)
public class ShadowNGMapView extends ShadowGLSurfaceView {

	@RealObject
	NGMapView map;

	double lat, lon, distance = 1000;
	private int width, height;
	private int[] last;

	@Implementation
	protected int createNativeImpl(int w, int h) {
		width = w;
		height = h;
		ReflectionHelpers.setField(map, "mNativeObjectRef", 1);
		return 1;
	}

	@Implementation
	protected boolean render() {
		return true;
	}

	@Implementation
	protected void releaseOGL() {
	}

	@Implementation
	protected void setupOGL() {
	}

	@Implementation
	protected void updateViewport(int w, int h) {
		width = w;
		height = h;
	}

	/** code 1 down, 2 up, 3 move; pos holds n (x, y) pairs in pixels, y counted from the bottom. */
	@Implementation
	protected void handleTouch(int code, int n, int[] pos) {
		if (code == 3 && last != null && last.length == 2 * n) {
			double mpp = distance / width();
			if (n == 1) {
				lon -= (pos[0] - last[0]) * mpp / (StreetGrid.M * Math.cos(Math.toRadians(lat)));
				lat -= (pos[1] - last[1]) * mpp / StreetGrid.M;
			} else {
				double before = Math.hypot(last[2] - last[0], last[3] - last[1]);
				double now = Math.hypot(pos[2] - pos[0], pos[3] - pos[1]);
				if (before > 0 && now > 0)
					distance *= before / now;
			}
		}
		last = code == 2 ? null : Arrays.copyOf(pos, 2 * n);
	}

	/** pos = {x, y}, y counted from the top. */
	@Implementation
	protected void handleClick(int[] pos) {
		double[] p = toWorld(pos[0], pos[1]);
		if (map instanceof MapView)
			StreetGrid.callBack(map, MapView.class, "mapClickCallback", from(double.class, p[1]),
					from(double.class, p[0]));
	}

	/** {lat, lon} at view pixel (x, y), y from the top; the centre pixel is the camera centre. */
	double[] toWorld(int x, int y) {
		int w = width(), h = map.getHeight() > 0 ? map.getHeight() : height;
		double mpp = distance / w;
		return new double[] { lat + (h / 2 - y) * mpp / StreetGrid.M,
				lon + (x - w / 2) * mpp / (StreetGrid.M * Math.cos(Math.toRadians(lat))) };
	}

	private int width() {
		return map.getWidth() > 0 ? map.getWidth() : width;
	}
}
