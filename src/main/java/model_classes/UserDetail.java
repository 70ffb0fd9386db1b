/*
 * Holds one user's profile, request state and flags, and carries it between screens as a Parcel.
 * writeToParcel writes the twenty-two strings, then the four coordinates, then the nine flags as
 * single bytes, and last the nested message detail. The Parcel constructor, reached through
 * CREATOR, reads them back in that same order. A new field has to go in at the same position in
 * both lists, because a parcel keeps only positions, not names.
 */
package model_classes;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A user as the screens keep it: a server user (search, friends, favourites, chat partner) or a
 * phone contact. The screens read and write the public fields directly and also through the
 * accessors, which use the same fields. Every String starts as "" and every flag as false, since
 * the screens call String methods on fields that a reply may leave unset. equals stays identity:
 * lists find an entry with indexOf. The last-message detail starts empty (not null) and travels
 * in the parcel, because the chat screen reads its chat id without a null check.
 */
public class UserDetail implements Parcelable {
    public String user_id = "";
    public String first_name = "";
    public String last_name = "";
    public String user_name = "";
    public String mobile = "";
    public String user_type = "";
    public String company_name = "";
    public String description = "";
    public String image = "";
    public String address = "";
    public String country_code = "";
    public String email = "";
    public String website = "";
    public String contact_email = "";
    public String country = "";
    public String city = "";
    public String distance = "";
    public String Confidential_status = "";
    public String origional_address_visibility_status = "";
    public String request_id = "";
    public String request_from = "";
    public String request_status = "";
    /**
     * The coordinates default to 0.0, and nothing in the class tells an unset position from a real
     * one at 0,0. The orig_ pair and the lat/lng pair are kept and parceled separately.
     */
    public double orig_lat;
    public double orig_lng;
    public double lat;
    public double lng;

    /**
     * Unlike the strings and coordinates, the flags are reached only through the accessors below.
     */
    private boolean isFriend;
    private boolean is_waiting;
    private boolean request_side_from_me;
    private boolean request_side_from_him;
    private boolean isfav;
    private boolean is_mine_friend;
    private boolean block;
    private boolean userInApp;
    private boolean inMyMobileContact;
    /**
     * Each new UserDetail gets its own empty detail. getLastMessageDetail hands out this same
     * object, so changing it changes only this user's detail.
     */
    private ModelMessageDetail lastMessageDetail = new ModelMessageDetail();

    public UserDetail() {
    }

    /**
     * The parcel values replace the "" defaults. readString returns null when null was written, so
     * a string field set to null before parceling comes back here as null, not as "".
     */
    protected UserDetail(Parcel in) {
        user_id = in.readString();
        first_name = in.readString();
        last_name = in.readString();
        user_name = in.readString();
        mobile = in.readString();
        user_type = in.readString();
        company_name = in.readString();
        description = in.readString();
        image = in.readString();
        address = in.readString();
        country_code = in.readString();
        email = in.readString();
        website = in.readString();
        contact_email = in.readString();
        country = in.readString();
        city = in.readString();
        distance = in.readString();
        Confidential_status = in.readString();
        origional_address_visibility_status = in.readString();
        request_id = in.readString();
        request_from = in.readString();
        request_status = in.readString();
        orig_lat = in.readDouble();
        orig_lng = in.readDouble();
        lat = in.readDouble();
        lng = in.readDouble();
        // Each flag comes back from one byte: writeToParcel writes 1 or 0, and any nonzero byte
        // reads as true.
        isFriend = in.readByte() != 0;
        is_waiting = in.readByte() != 0;
        request_side_from_me = in.readByte() != 0;
        request_side_from_him = in.readByte() != 0;
        isfav = in.readByte() != 0;
        is_mine_friend = in.readByte() != 0;
        block = in.readByte() != 0;
        userInApp = in.readByte() != 0;
        inMyMobileContact = in.readByte() != 0;
        // readParcelable returns null when writeParcelable was given null, for instance after
        // setLastMessageDetail(null). The check below puts back an empty detail, so a rebuilt user
        // never holds null here.
        lastMessageDetail = in.readParcelable(ModelMessageDetail.class.getClassLoader());
        if (lastMessageDetail == null) {
            lastMessageDetail = new ModelMessageDetail();
        }
    }

    /**
     * Android looks up this public static field by its name when it recreates a UserDetail from a
     * parcel, for example one carried in an Intent extra.
     */
    public static final Creator<UserDetail> CREATOR = new Creator<UserDetail>() {
        @Override
        public UserDetail createFromParcel(Parcel in) {
            return new UserDetail(in);
        }

        @Override
        public UserDetail[] newArray(int size) {
            return new UserDetail[size];
        }
    };

    /**
     * A value of 0 means the parcel holds no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Each write must line up with the read at the same position in the Parcel constructor.
        // Adding one here without the matching read shifts every later value, so the reader would
        // take later fields from the wrong bytes.
        dest.writeString(user_id);
        dest.writeString(first_name);
        dest.writeString(last_name);
        dest.writeString(user_name);
        dest.writeString(mobile);
        dest.writeString(user_type);
        dest.writeString(company_name);
        dest.writeString(description);
        dest.writeString(image);
        dest.writeString(address);
        dest.writeString(country_code);
        dest.writeString(email);
        dest.writeString(website);
        dest.writeString(contact_email);
        dest.writeString(country);
        dest.writeString(city);
        dest.writeString(distance);
        dest.writeString(Confidential_status);
        dest.writeString(origional_address_visibility_status);
        dest.writeString(request_id);
        dest.writeString(request_from);
        dest.writeString(request_status);
        dest.writeDouble(orig_lat);
        dest.writeDouble(orig_lng);
        dest.writeDouble(lat);
        dest.writeDouble(lng);
        // A flag is written as one byte, 1 or 0, and the reading side turns it back into a boolean
        // with != 0.
        dest.writeByte((byte) (isFriend ? 1 : 0));
        dest.writeByte((byte) (is_waiting ? 1 : 0));
        dest.writeByte((byte) (request_side_from_me ? 1 : 0));
        dest.writeByte((byte) (request_side_from_him ? 1 : 0));
        dest.writeByte((byte) (isfav ? 1 : 0));
        dest.writeByte((byte) (is_mine_friend ? 1 : 0));
        dest.writeByte((byte) (block ? 1 : 0));
        dest.writeByte((byte) (userInApp ? 1 : 0));
        dest.writeByte((byte) (inMyMobileContact ? 1 : 0));
        // writeParcelable stores the class name ahead of the detail's own fields, so the reader
        // can find ModelMessageDetail's CREATOR through the class loader it is given.
        dest.writeParcelable(lastMessageDetail, flags);
    }

    public String getUser_id() {
        return user_id;
    }

    /**
     * Setters store the value exactly as given. Passing null replaces the "" default, and a later
     * String call on that field then throws NullPointerException.
     */
    public void setUser_id(String user_id) {
        this.user_id = user_id;
    }

    public String getFirst_name() {
        return first_name;
    }

    public void setFirst_name(String first_name) {
        this.first_name = first_name;
    }

    public String getLast_name() {
        return last_name;
    }

    public void setLast_name(String last_name) {
        this.last_name = last_name;
    }

    public String getUser_name() {
        return user_name;
    }

    public void setUser_name(String user_name) {
        this.user_name = user_name;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public String getUser_type() {
        return user_type;
    }

    public void setUser_type(String user_type) {
        this.user_type = user_type;
    }

    public String getCompany_name() {
        return company_name;
    }

    public void setCompany_name(String company_name) {
        this.company_name = company_name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getCountry_code() {
        return country_code;
    }

    public void setCountry_code(String country_code) {
        this.country_code = country_code;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getWebsite() {
        return website;
    }

    public void setWebsite(String website) {
        this.website = website;
    }

    public String getContact_email() {
        return contact_email;
    }

    public void setContact_email(String contact_email) {
        this.contact_email = contact_email;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    /**
     * distance, request_from and request_status have getters here, but they are written only
     * through their public fields or the parcel.
     */
    public String getDistance() {
        return distance;
    }

    public String getConfidential_status() {
        return Confidential_status;
    }

    /**
     * The lower-case parameter is stored into the capitalised Confidential_status field, which is
     * the one the parcel reads and writes.
     */
    public void setConfidential_status(String confidential_status) {
        this.Confidential_status = confidential_status;
    }

    public String getRequest_id() {
        return request_id;
    }

    public void setRequest_id(String request_id) {
        this.request_id = request_id;
    }

    public String getRequest_from() {
        return request_from;
    }

    public String getRequest_status() {
        return request_status;
    }

    public double getOrig_lat() {
        return orig_lat;
    }

    public void setOrig_lat(double orig_lat) {
        this.orig_lat = orig_lat;
    }

    public double getOrig_lng() {
        return orig_lng;
    }

    public void setOrig_lng(double orig_lng) {
        this.orig_lng = orig_lng;
    }

    public double getLat() {
        return lat;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public double getLng() {
        return lng;
    }

    public void setLng(double lng) {
        this.lng = lng;
    }

    /**
     * The getter is named isFriend() while its setter is setIsFriend; both act on the same private
     * field.
     */
    public boolean isFriend() {
        return isFriend;
    }

    public void setIsFriend(boolean isFriend) {
        this.isFriend = isFriend;
    }

    /**
     * is_waiting, request_side_from_me and request_side_from_him are separate booleans. The class
     * does not keep them consistent with each other or with request_status.
     */
    public boolean isIs_waiting() {
        return is_waiting;
    }

    public void setIs_waiting(boolean is_waiting) {
        this.is_waiting = is_waiting;
    }

    public boolean isRequest_side_from_me() {
        return request_side_from_me;
    }

    public void setRequest_side_from_me(boolean request_side_from_me) {
        this.request_side_from_me = request_side_from_me;
    }

    public boolean isRequest_side_from_him() {
        return request_side_from_him;
    }

    public void setRequest_side_from_him(boolean request_side_from_him) {
        this.request_side_from_him = request_side_from_him;
    }

    /**
     * The method and the field share the name isfav; Java keeps fields and methods apart, so the
     * getter simply returns the field.
     */
    public boolean isfav() {
        return isfav;
    }

    public void setIsfav(boolean isfav) {
        this.isfav = isfav;
    }

    public boolean is_mine_friend() {
        return is_mine_friend;
    }

    public void setIs_mine_friend(boolean is_mine_friend) {
        this.is_mine_friend = is_mine_friend;
    }

    public boolean isBlock() {
        return block;
    }

    public void setBlock(boolean block) {
        this.block = block;
    }

    public boolean isUserInApp() {
        return userInApp;
    }

    public void setUserInApp(boolean userInApp) {
        this.userInApp = userInApp;
    }

    /**
     * userInApp and inMyMobileContact are independent flags, so a phone contact that is also a
     * server user can have both set to true.
     */
    public boolean isInMyMobileContact() {
        return inMyMobileContact;
    }

    public void setInMyMobileContact(boolean inMyMobileContact) {
        this.inMyMobileContact = inMyMobileContact;
    }

    public ModelMessageDetail getLastMessageDetail() {
        return lastMessageDetail;
    }

    /**
     * A null is stored as given and stays until the user is parceled and rebuilt; the Parcel
     * constructor then replaces it with an empty detail.
     */
    public void setLastMessageDetail(ModelMessageDetail lastMessageDetail) {
        this.lastMessageDetail = lastMessageDetail;
    }
}
