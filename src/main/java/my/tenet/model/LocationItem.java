/*
 * Immutable record of one location sample, with every value stored as a String exactly as given to
 * the constructor.
 */
package my.tenet.model;

/**
 * Location List Item
 */
public class LocationItem {

	private final String time;
	private final String lat;
	private final String lng;
	private final String speed;
	private final String lss;
	private final String app;

	public LocationItem(String time, String lat, String lng, String speed, String lss, String app) {
		this.time = time;
		this.lat = lat;
		this.lng = lng;
		this.speed = speed;
		this.lss = lss;
		this.app = app;
	}

	public String getTime() {
		return time;
	}

	public String getLat() {
		return lat;
	}

	public String getLng() {
		return lng;
	}

	public String getSpeed() {
		return speed;
	}


	/**
	 * lss and app have no getters, so this is the only place their values appear.
	 */
	@Override
	public String toString() {
		return String.format("(time: %s, lat: %s, lng: %s, speed: %s, lss: %s, app: %s)", time, lat, lng, speed, lss, app);
	}
}
