package org.cyvaro.avigenie.stubs;

import android.location.Location;

import com.welvinor.sdk.ngmap.NGMapView;

import org.cyvaro.avigenie.ngapi.MapView;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

/**
 * Stands in for the native map of the map engine (MapView's natives in the ngapi library, which
 * can't be had): places the camera of {@link ShadowNGMapView} and converts view pixels to places.
 */
@Implements(value = MapView.class, isInAndroidSdk = false)
public class ShadowMapView extends ShadowNGMapView {

	/** MapView.resume passes latitude, then longitude. The camera distance stays. */
	@Implementation
	protected void init(NGMapView mapObj, double lat, double lon) {
		ShadowNGMapView camera = Shadow.extract(mapObj);
		camera.lat = lat;
		camera.lon = lon;
	}

	@Implementation
	protected void dealloc() {
	}

	/** Only latitude and longitude are set; Java adds provider and time. */
	@Implementation
	protected Location viewToWorld(NGMapView obj, int x, int y) {
		double[] p = ((ShadowNGMapView) Shadow.extract(obj)).toWorld(x, y);
		Location l = new Location("");
		l.setLatitude(p[0]);
		l.setLongitude(p[1]);
		return l;
	}

	@Implementation
	protected double mvGetCameraDistance(NGMapView obj) {
		return ((ShadowNGMapView) Shadow.extract(obj)).distance;
	}

	@Implementation
	protected void mvSetCameraDistance(NGMapView obj, double d) {
		((ShadowNGMapView) Shadow.extract(obj)).distance = d;
	}
}
