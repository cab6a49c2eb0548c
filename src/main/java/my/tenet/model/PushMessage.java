/*
 * Top-level push payload that wraps one MessageDetails under the JSON key message. It is
 * Parcelable and hands the nested object to that object's own Parcel code.
 */
package my.tenet.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class PushMessage implements Parcelable {

	@SerializedName("message")
	private MessageDetails message;

	private PushMessage(Parcel in) {
		// Passes this class's loader so the nested MessageDetails class can be found when the
		// parcel is read.
		message = in.readParcelable(this.getClass().getClassLoader());
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeParcelable(message, 1);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Creator<PushMessage> CREATOR = new Creator<PushMessage>() {
		@Override
		public PushMessage createFromParcel(Parcel in) {
			return new PushMessage(in);
		}

		@Override
		public PushMessage[] newArray(int size) {
			return new PushMessage[size];
		}
	};

	public MessageDetails getMessage() {
		return message;
	}

	public void setMessage(MessageDetails message) {
		this.message = message;
	}


}
