package my.tenet.model;

import java.util.ArrayList;
import java.util.List;

public class LocationList {

	/**
	 * List of location items
	 */
	private List<LocationItem> locationItems;

	/**
	 * Keeps the caller's list itself, not a copy. A null list makes getSize throw.
	 */
	public LocationList(List<LocationItem> locationItems) {
		this.locationItems = locationItems;

		new ArrayList<LocationItem>() {
			private void add(String time, String lat, String lng, String speed, String lss, String app) {
				this.add(new LocationItem(time, lat, lng, speed, lss, app));
			}
		};
	}

	@Override
	public String toString() {
		return "LocationItem  [" + locationItems + "]";
	}

	public int getSize() {
		return locationItems.size();
	}
}
