package org.cyvaro.avigenie.stubs;

import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.TreeMap;

import org.cyvaro.avigenie.ngapi.PoiFinder;
import org.cyvaro.avigenie.places.PlaceCategory;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * Stands in for the native POI finder of the map engine (PoiFinder's natives in the ngapi library,
 * which can't be had). Every block of every street of {@link StreetGrid} has one place, mid-block
 * and 10 m north of the street; its category is picked by a hash of the block from the app's
 * category codes (1000 and up) and it is named after the category. Places go to Java through
 * builderCallback(name, lon, lat, type).
 */
@Implements(value = PoiFinder.class, isInAndroidSdk = false)
public class ShadowPoiFinder {

	@RealObject
	PoiFinder real;

	private boolean open;

	@Implementation
	public void init(String poiDb) {
		open = true;
	}

	@Implementation
	public void dealloc() {
		open = false;
	}

	/**
	 * The callers pass, by position: longitude, latitude, category codes ({0} for all), the most
	 * places to return, a keyword ("" for any; else part of the name, any case) and the radius in
	 * metres. Places within the radius, nearest first, are searched ring by ring of blocks.
	 */
	@Implementation
	protected void searchMulti(double lon, double lat, int[] codes, int max, String keyword, int radius) {
		if (!open) {
			StreetGrid.callBack(real, PoiFinder.class, "handleError", from(String.class, "init"),
					from(String.class, "POI finder not opened"));
			return;
		}
		TreeMap<Integer, PlaceCategory> all = new TreeMap<Integer, PlaceCategory>(PlaceCategory.getCodeMap());
		List<Integer> kinds = new ArrayList<Integer>(all.tailMap(1000).keySet());
		String word = keyword == null ? "" : keyword.trim().toUpperCase(Locale.US);
		boolean[] wanted = new boolean[kinds.size()];
		for (int n = 0; n < wanted.length; n++) {
			boolean listed = codes == null || codes.length == 0;
			for (int c : codes == null ? new int[0] : codes)
				listed |= c == 0 || c == kinds.get(n);
			wanted[n] = listed && all.get(kinds.get(n)).getName().toUpperCase(Locale.US).contains(word);
		}
		double g = StreetGrid.G, step = g * StreetGrid.M * Math.min(1, Math.cos(Math.toRadians(lat)));
		long j0 = Math.round(lat / g), i0 = (long) Math.floor(lon / g);
		List<double[]> found = new ArrayList<double[]>();
		Comparator<double[]> nearer = Comparator.comparingDouble(f -> f[0]);
		for (long r = 0; max > 0; r++) {
			double least = (r - 1) * step - 10;
			if (least > radius)
				break;
			if (found.size() >= max) {
				found.sort(nearer);
				if (least > found.get(max - 1)[0])
					break;
			}
			for (long dj = -r; dj <= r; dj++)
				for (long di = -r; di <= r; di += Math.abs(dj) == r ? 1 : Math.max(1, 2 * r)) {
					long j = j0 + dj, i = i0 + di;
					int n = (int) Math.floorMod(j * 73856093L ^ i * 19349663L, (long) wanted.length);
					double[] p = { j * g + 10 / StreetGrid.M, (i + 0.5) * g };
					double d = StreetGrid.metres(new double[] { lat, lon }, p);
					if (wanted[n] && d <= radius)
						found.add(new double[] { d, p[0], p[1], n });
				}
		}
		found.sort(nearer);
		for (double[] f : found.subList(0, Math.min(Math.max(max, 0), found.size()))) {
			int code = kinds.get((int) f[3]);
			StreetGrid.callBack(real, PoiFinder.class, "builderCallback",
					from(String.class, all.get(code).getName()), from(double.class, f[2]),
					from(double.class, f[1]), from(int.class, code));
		}
	}
}
