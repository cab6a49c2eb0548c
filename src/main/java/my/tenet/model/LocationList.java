/*
 * Wraps a list of LocationItem and gives its size and a text form built from each item's toString.
 */
package my.tenet.model;

import java.util.List;

public class LocationList {

	/**
	 * List of location items
	 */
	private List<LocationItem> locationItems;

	public LocationList(List<LocationItem> locationItems) {
		this.locationItems = locationItems;
	}

	@Override
	public String toString() {
		return "LocationItem  [" + locationItems + "]";
	}

	public int getSize() {
		return locationItems.size();
	}
}
