package org.cyvaro.avigenie.places;

/**
 * Common view of anything shown in the place list; getDistance is what DistanceComparator sorts
 * on.
 */
public interface Place {
	/**
	 * @return id of place
	 */
	long getId();

	/**
	 * @return type of Place
	 */
	PlaceType getType();

	/**
	 * @return lat of place
	 */
	double getLatitude();

	/**
	 * @param lat lat of place
	 */
	void setLatitude(double lat);

	/**
	 * @return lon of place
	 */
	double getLongitude();

	/**
	 * @param lon lon of place
	 */
	void setLongitude(double lon);

	/**
	 * @return title of place
	 */
	String getName();

	/**
	 * @return subtitle of place
	 */
	String getDescription();

	/**
	 * @return distance of place
	 */
	float getDistance();
}
