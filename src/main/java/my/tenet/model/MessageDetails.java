/*
 * Gson-mapped body of a push message, holding a nested Notif, an app id and a string list under
 * the key ls. It is Parcelable so it can travel between Android components. Reading and writing
 * must keep the order notif, app_id, ls.
 */
package my.tenet.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class MessageDetails  implements Parcelable {


	@SerializedName("notif")
	private Notif notif;

	@SerializedName("app_id")
	private String app_id;

	@SerializedName("ls")
	private ArrayList<String> ls;

	private MessageDetails(Parcel in) {
		notif = in.readParcelable(this.getClass().getClassLoader());
		app_id = in.readString();
		ls = in.createStringArrayList();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Flag 1 is PARCELABLE_WRITE_RETURN_VALUE; the nested Notif is written by its own
		// writeToParcel.
		dest.writeParcelable(notif, 1);
		dest.writeString(app_id);
		dest.writeStringList(ls);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Creator<MessageDetails> CREATOR = new Creator<MessageDetails>() {
		@Override
		public MessageDetails createFromParcel(Parcel in) {
			return new MessageDetails(in);
		}

		@Override
		public MessageDetails[] newArray(int size) {
			return new MessageDetails[size];
		}
	};

	public Notif getNotif() {
		return notif;
	}

	public void setNotif(Notif notif) {
		this.notif = notif;
	}

	public String getApp_id() {
		return app_id;
	}

	public void setApp_id(String app_id) {
		this.app_id = app_id;
	}

	/**
	 * Exposes only the first entry, or null for an empty list; for example, ["A","B"] gives "A".
	 */
	public String getLs() {
		return ls.size() > 0 ? ls.get(0) : null;
	}

	public void setLs(ArrayList<String> ls) {
		this.ls = ls;
	}
}
