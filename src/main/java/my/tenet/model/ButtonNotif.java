/*
 * Holds one notification button: a command string, a label and a list of string maps, filled by
 * Gson from the JSON keys command, label and extParams. It is also a Parcelable, so it can be
 * passed between Android components. The private Parcel constructor reads the fields in exactly
 * the order writeToParcel writes them, and CREATOR is the entry Android uses to rebuild instances.
 */
package my.tenet.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.HashMap;

public class ButtonNotif implements Parcelable {

    @SerializedName("command")
    private String command;

    @SerializedName("label")
    private String label;

    @SerializedName("extParams")
    private ArrayList<HashMap<String, String>> extParams;

    private ButtonNotif(Parcel in) {
        command = in.readString();
        label = in.readString();
        // Must stay third, to match writeList in writeToParcel; this class's loader is passed for
        // resolving the list's element values.
        extParams = in.readArrayList(this.getClass().getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(command);
        dest.writeString(label);
        dest.writeList(extParams);
    }

    public static final Parcelable.Creator<ButtonNotif> CREATOR = new Parcelable.Creator<ButtonNotif>() {
        @Override
        public ButtonNotif createFromParcel(Parcel in) {
            return new ButtonNotif(in);
        }

        @Override
        public ButtonNotif[] newArray(int size) {
            return new ButtonNotif[size];
        }
    };

    public String getCommand() {
        return command;
    }

    public void setCommand(String command) {
        this.command = command;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public ArrayList<HashMap<String, String>> getExtParams() {
        return extParams;
    }

    public void setExtParams(ArrayList<HashMap<String, String>> extParams) {
        this.extParams = extParams;
    }

    /**
     * No special objects such as file descriptors are written, so this returns zero.
     */
    @Override
    public int describeContents() {
        return 0;
    }
}
