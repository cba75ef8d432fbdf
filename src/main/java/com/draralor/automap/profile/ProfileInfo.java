/*
 * Holds one account's server, login, password, fio and bounding-box strings, and can be passed
 * between components as a Parcelable or as a Serializable. Two instances count as the same account
 * when their login and server match. List lookups such as contains and remove depend on that rule,
 * and so does the hash code.
 */
package com.draralor.automap.profile;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

import org.apache.commons.lang3.builder.ToStringBuilder;

public class ProfileInfo implements Parcelable, Serializable {
    private String mLogin;
    private String mPassword;
    private String mServer;
    private String mFio;
    private String mBoundingBox;

    public ProfileInfo(Parcel parcel) {
        this();
        readFromParcel(parcel);
    }

    public ProfileInfo() {

    }

    /**
     * Fio defaults to an empty string and the bounding box to null.
     */
    public ProfileInfo(String server, String login, String password) {
        this(server, login, password, "", null);
    }

    public ProfileInfo(ProfileInfo profileInfo) {
        this(profileInfo.getServer(),
                profileInfo.getLogin(),
                profileInfo.getPassword(),
                profileInfo.getFio(),
                profileInfo.getBoundingBox());
    }

    public ProfileInfo(String server, String login, String password, String fio) {
        this(server, login, password, fio, null);

    }

    /**
     * Parameters run server, login, password, while the parcel order puts login first, so call
     * sites must follow this signature.
     */
    public ProfileInfo(String server, String login, String password, String fio, String bbox) {
        mLogin = login;
        mPassword = password;
        mServer = server;
        mFio = fio;
        mBoundingBox = bbox;
    }

    public String getLogin() {
        return mLogin;
    }

    public void setLogin(String login) {
        mLogin = login;
    }

    public String getServer() {
        return mServer;
    }

    public void setServer(String server) {
        mServer = server;
    }

    public String getPassword() {
        return mPassword;
    }

    public void setPassword(String password) {
        mPassword = password;
    }

    @Override
    public int describeContents() {
        return 0;
    }


    /**
     * This order must match readFromParcel exactly, because a Parcel is read back by position:
     * login, password, server, fio, bounding box.
     */
    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(mLogin);
        parcel.writeString(mPassword);
        parcel.writeString(mServer);
        parcel.writeString(mFio);
        parcel.writeString(mBoundingBox);
    }

    public void readFromParcel(Parcel parcel) {
        mLogin = parcel.readString();
        mPassword = parcel.readString();
        mServer = parcel.readString();
        mFio = parcel.readString();
        mBoundingBox = parcel.readString();
    }

    /**
     * Android uses this creator to rebuild instances from a Parcel through the Parcel constructor.
     */
    public static final Parcelable.Creator<ProfileInfo> CREATOR = new Parcelable.Creator<ProfileInfo>() {
        @Override
        public ProfileInfo createFromParcel(Parcel parcel) {
            return new ProfileInfo(parcel);
        }

        @Override
        public ProfileInfo[] newArray(int i) {
            return new ProfileInfo[i];
        }
    };

    @Override
    public String toString() {
        // Lists each field by reflection.
        return ToStringBuilder.reflectionToString(this);
    }

    @Override
    public int hashCode() {
        // Mixes only login and server, the same fields that equals compares, so equal profiles
        // always share a hash.
        return mLogin.hashCode() ^ mServer.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Requires an exact class match, so an instance of a subclass is never equal to a
        // ProfileInfo.
        if (ProfileInfo.class != obj.getClass()) {
            return false;
        }
        ProfileInfo profile = (ProfileInfo) obj;
        // Password, fio and bounding box are ignored, so a profile with the same server and login
        // but a new password equals the stored one.
        if (!profile.mLogin.equals(mLogin)) {
            return false;
        }
        if (!profile.mServer.equals(mServer)) {
            return false;
        }
        return true;
    }

    public String getFio() {
        return mFio;
    }

    public void setFio(String fio) {
        mFio = fio;
    }

    public String getBoundingBox() {
        return mBoundingBox;
    }

    public void setBoundingBox(String boundingBox) {
        mBoundingBox = boundingBox;
    }
}
