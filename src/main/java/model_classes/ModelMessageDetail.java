/*
 * Holds a chat's last message as seven strings and turns it into, and back from, an Android
 * Parcel. writeToParcel writes the fields in a fixed order, and the Parcel constructor, reached
 * through CREATOR, reads them back in that same order. The two lists must change together, since a
 * parcel keeps only positions, not field names.
 */
package model_classes;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The last message of a chat with a friend (the "lmd" object of the friends list). It is
 * Parcelable because it travels inside UserDetail. Every field is null until it is set.
 */
public class ModelMessageDetail implements Parcelable {
    private String sender_id;
    private String receiver_id;
    private String chat_id;
    private String created;
    private String modified;
    private String last_message;
    private String is_read;

    /**
     * The no-argument constructor leaves every field null; UserDetail uses it for its empty
     * default detail.
     */
    public ModelMessageDetail() {
    }

    /**
     * Swapping two reads here would silently move values between fields, for instance putting the
     * chat id into receiver_id, because only the order identifies each value.
     */
    protected ModelMessageDetail(Parcel in) {
        sender_id = in.readString();
        receiver_id = in.readString();
        chat_id = in.readString();
        created = in.readString();
        modified = in.readString();
        last_message = in.readString();
        is_read = in.readString();
    }

    /**
     * Android finds this public static field by its name, CREATOR, when it rebuilds the object, as
     * UserDetail's readParcelable does.
     */
    public static final Creator<ModelMessageDetail> CREATOR = new Creator<ModelMessageDetail>() {
        @Override
        public ModelMessageDetail createFromParcel(Parcel in) {
            return new ModelMessageDetail(in);
        }

        @Override
        public ModelMessageDetail[] newArray(int size) {
            return new ModelMessageDetail[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeString accepts null, and readString returns null for it, so fields that were never
        // set come back as null.
        dest.writeString(sender_id);
        dest.writeString(receiver_id);
        dest.writeString(chat_id);
        dest.writeString(created);
        dest.writeString(modified);
        dest.writeString(last_message);
        dest.writeString(is_read);
    }

    public void setSender_id(String sender_id) {
        this.sender_id = sender_id;
    }

    public String getReceiver_id() {
        return receiver_id;
    }

    public void setReceiver_id(String receiver_id) {
        this.receiver_id = receiver_id;
    }

    public String getChat_id() {
        return chat_id;
    }

    public void setChat_id(String chat_id) {
        this.chat_id = chat_id;
    }

    public void setCreated(String created) {
        this.created = created;
    }

    public void setModified(String modified) {
        this.modified = modified;
    }

    public void setLast_message(String last_message) {
        this.last_message = last_message;
    }

    public String getIs_read() {
        return is_read;
    }

    public void setIs_read(String is_read) {
        this.is_read = is_read;
    }
}
