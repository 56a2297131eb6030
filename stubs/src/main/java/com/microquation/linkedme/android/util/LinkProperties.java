/*
 * Stand-in for the LinkedME deep-link SDK (com.microquation.linkedme.android, not served by any
 * registry): what a deep link carried, handed to the handle activity as the Parcelable extra
 * "lmLinkProperties".
 */
package com.microquation.linkedme.android.util;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;

/**
 * Parcels the channel, the link, then the control-parameter count and each pair. The Parcel
 * constructor reads them in that order. getControlParams returns the live map, so a caller's
 * changes reach the parcel.
 */
public class LinkProperties implements Parcelable {
    private String mChannel;
    private String mLMLink;
    private HashMap<String, String> mControlParams = new HashMap<>();

    public LinkProperties() {
    }

    public String getChannel() {
        return mChannel;
    }

    public LinkProperties setChannel(String channel) {
        mChannel = channel;
        return this;
    }

    public HashMap<String, String> getControlParams() {
        return mControlParams;
    }

    public LinkProperties addControlParameter(String key, String value) {
        mControlParams.put(key, value);
        return this;
    }

    public String getLMLink() {
        return mLMLink;
    }

    public LinkProperties setLMLink(String link) {
        mLMLink = link;
        return this;
    }

    @Override
    public String toString() {
        return "LinkProperties{channel=" + mChannel + ", controlParams=" + mControlParams + ", link=" + mLMLink + "}";
    }

    protected LinkProperties(Parcel in) {
        mChannel = in.readString();
        mLMLink = in.readString();
        int size = in.readInt();
        for (int i = 0; i < size; i++) {
            mControlParams.put(in.readString(), in.readString());
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mChannel);
        dest.writeString(mLMLink);
        dest.writeInt(mControlParams.size());
        for (java.util.Map.Entry<String, String> entry : mControlParams.entrySet()) {
            dest.writeString(entry.getKey());
            dest.writeString(entry.getValue());
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<LinkProperties> CREATOR = new Creator<LinkProperties>() {
        @Override
        public LinkProperties createFromParcel(Parcel in) {
            return new LinkProperties(in);
        }

        @Override
        public LinkProperties[] newArray(int size) {
            return new LinkProperties[size];
        }
    };
}
