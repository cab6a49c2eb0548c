/*
 * State of one app widget: its id, the ls value it shows, saldo and alpha strings, a timestamp and
 * a success flag. Gson serializes it into preferences, and it is also Parcelable. The two
 * transient fields are skipped by Gson and by the Parcel code, so they exist only in memory.
 */
package my.tenet.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.widget.RemoteViews;

import com.google.gson.annotations.SerializedName;

import my.tenet.App;
import my.tenet.R;

public class WidgetItem implements Parcelable {

	@SerializedName("success")
	private boolean success = true;

	@SerializedName("id")
	private String id;

	@SerializedName("ls")
	private String ls;

	@SerializedName("saldo")
	private String saldo;

	@SerializedName("alpha")
	private String alpha;

	@SerializedName("date")
	private long date;

	private transient RemoteViews remoteViews;

	private transient boolean progressVisible;

	/**
	 * Stores the numeric id as text, so 42 becomes "42" and lookups compare strings; saldo and
	 * alpha start as "0", and date starts as the current time in milliseconds.
	 */
	public WidgetItem(int id, String ls) {
		this.id = String.valueOf(id);
		this.ls = ls;
		this.saldo = String.valueOf(0);
		this.alpha = String.valueOf(0);
		this.date = System.currentTimeMillis();
	}

	/**
	 * Field order must match writeToParcel: id, ls, saldo, alpha, date.
	 */
	private WidgetItem(Parcel in) {
		id = in.readString();
		ls = in.readString();
		saldo = in.readString();
		alpha = in.readString();
		date = in.readLong();
	}

	public String getId() {
		return id;
	}

	public String getLs() {
		return ls;
	}

	public String getSaldo() {
		return saldo;
	}

	public String getAlpha() {
		return alpha;
	}

	public void setSaldo(String saldo) {
		this.saldo = saldo;
	}

	public void setAlpha(String alpha) {
		this.alpha = alpha;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(id);
		dest.writeString(ls);
		dest.writeString(saldo);
		dest.writeString(alpha);
		dest.writeLong(date);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Creator<WidgetItem> CREATOR = new Creator<WidgetItem>() {
		@Override
		public WidgetItem createFromParcel(Parcel in) {
			return new WidgetItem(in);
		}

		@Override
		public WidgetItem[] newArray(int size) {
			return new WidgetItem[size];
		}
	};

	public long getDate() {
		return date;
	}

	public void setDate(long date) {
		this.date = date;
	}

	public boolean isSuccess() {
		return success;
	}

	/**
	 * Builds a new RemoteViews from the app's package name and the simple widget layout on every
	 * call.
	 */
	public RemoteViews getRemoteViews() {
		return new RemoteViews(App.get().getPackageName(), R.layout.widget_layoutsimple);
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}

	public boolean isProgressVisible() {
		return progressVisible;
	}

	public void setProgressVisible(boolean progressVisible) {
		this.progressVisible = progressVisible;
	}
}
