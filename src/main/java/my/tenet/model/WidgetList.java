/*
 * Process-wide list of widget items, persisted as one JSON array in SharedPreferences under
 * listWidgets. init must run before get, because it creates the single instance, loads the stored
 * list and keeps the editor used for saving. Every mutating method except setProgressVisible
 * rewrites the whole list with apply, which writes asynchronously. Progress visibility is
 * transient and is never stored.
 */
package my.tenet.model;

import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

public class WidgetList {

	private List<WidgetItem> widgetList = new ArrayList<>();
	private static final String PREF_KEY = "listWidgets";

	private static WidgetList inst;
	SharedPreferences.Editor ed;

	public static void init(SharedPreferences prefs) {

		Gson gson = new Gson();
		String json = prefs.getString(PREF_KEY, "");

		inst = new WidgetList();
		// An empty or unparseable stored value leaves the list empty; parse errors are only
		// printed.
		if (!json.isEmpty()) {
			try {
				List<WidgetItem> wl = gson.fromJson(json, new TypeToken<ArrayList<WidgetItem>>() {
				}.getType());
				inst.widgetList.addAll(wl);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		System.out.println("сервисе: loadLSFromPreference, widgetList:" + inst);
		System.out.println("сервисе: loadLSFromPreference, widgetList.getList().size():" + inst.getList().size());

		inst.ed = prefs.edit();
	}

	public static WidgetList get() {
		return inst;
	}

	public void setWidgetError(String ls) {
		for (WidgetItem wi : getList()) {
			if (ls.equals(wi.getLs())) {
				wi.setSuccess(false);
			}
		}
		saveToPreference();
	}


	public void setWidgetSaldo(String ls, String saldo) {
		for (WidgetItem wi : getList()) {
			if (ls.equals(wi.getLs())) {
				wi.setSaldo(saldo);
				wi.setSuccess(true);
				wi.setDate(System.currentTimeMillis());
			}
		}
		saveToPreference();
	}

	/**
	 * A null ls sets the flag on every widget; otherwise only widgets with that ls are changed.
	 */
	public void setProgressVisible(String ls, boolean visible) {
		for (WidgetItem wi : getList()) {
			if (ls != null && !ls.equals(wi.getLs())) {
				continue;
			}
			wi.setProgressVisible(visible);
		}
	}

	public void removeWidgetById(int id) {
		String swid = String.valueOf(id);
		List<WidgetItem> widgetList = getList();
		// Walks backward so that removing index i does not shift the entries still to be checked;
		// every entry with the id is removed.
		for (int i = getList().size() - 1; i >= 0; i--) {
			if (swid.equals(widgetList.get(i).getId())) {
				widgetList.remove(i);
			}
		}
		saveToPreference();
	}

	/**
	 * Returns the first widget whose id matches, or null if none does.
	 */
	public WidgetItem getWidgetById(int id) {
		String swid = String.valueOf(id);
		WidgetItem wi = null;
		for (WidgetItem w : getList()) {
			if (swid.equals(w.getId())) {
				wi = w;
				break;
			}
		}
		return wi;
	}

	public WidgetItem addNewWidget(int id, String ls) {
		WidgetItem wi = new WidgetItem(id, ls);
		getList().add(wi);
		saveToPreference();
		return wi;
	}

	private void saveToPreference() {

		Gson gson = new Gson();

		try {
			String json = gson.toJson(inst.getList());
			ed.putString(PREF_KEY, json).apply();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public List<WidgetItem> getList() {
		return widgetList;
	}
}
