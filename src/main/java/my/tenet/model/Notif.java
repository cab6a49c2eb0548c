/*
 * Gson fills the fields from the JSON keys named in @SerializedName. Parcelable lets the object
 * travel in intents and bundles. The parcel holds four strings and then a typed list of
 * ButtonNotif, which the private constructor reads back in the same order through CREATOR. Only
 * url is public; the rest are read through getters.
 */
package my.tenet.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * The "notif" object of a push message, read by Gson.
 */
public class Notif implements Parcelable {

	@SerializedName("title")
	private String title;

	@SerializedName("text")
	private String text;

	@SerializedName("bigtext")
	private String bigtext;

	@SerializedName("url")
	public String url;

	@SerializedName("buttons")
	private ArrayList<ButtonNotif> buttons;

	/**
	 * Read order must match writeToParcel: title, text, bigtext, url, buttons.
	 */
	private Notif(Parcel in) {
		title = in.readString();
		text = in.readString();
		bigtext = in.readString();
		url = in.readString();
		// A null list written by writeTypedList is read back here as null, not as an empty list.
		buttons = in.createTypedArrayList(ButtonNotif.CREATOR);
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(title);
		dest.writeString(text);
		dest.writeString(bigtext);
		dest.writeString(url);
		dest.writeTypedList(buttons);
	}

	@Override
	public int describeContents() {
		// Holds no file descriptors, so no content flags.
		return 0;
	}

	public static final Creator<Notif> CREATOR = new Creator<Notif>() {
		@Override
		public Notif createFromParcel(Parcel in) {
			return new Notif(in);
		}

		@Override
		public Notif[] newArray(int size) {
			return new Notif[size];
		}
	};

	public String getTitle() {
		return title;
	}

	public String getText() {
		return text;
	}

	public String getBigtext() {
		return bigtext;
	}

	public ArrayList<ButtonNotif> getButtons() {
		return buttons;
	}
}
