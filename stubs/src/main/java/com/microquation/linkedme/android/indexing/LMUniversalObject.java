/*
 * Stand-in for the LinkedME deep-link SDK (com.microquation.linkedme.android): the content a deep
 * link points at (title, metadata), handed to the handle activity as the Parcelable extra
 * "lmUniversalObject".
 */
package com.microquation.linkedme.android.indexing;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;

/**
 * Parcels the title, then the metadata count and each key and value in map order. The Parcel
 * constructor reads them back in that same order, so both sides must change together.
 */
public class LMUniversalObject implements Parcelable {
    private String mTitle;
    private HashMap<String, String> mMetadata = new HashMap<>();

    public LMUniversalObject() {
    }

    public String getTitle() {
        return mTitle;
    }

    public LMUniversalObject setTitle(String title) {
        mTitle = title;
        return this;
    }

    public HashMap<String, String> getMetadata() {
        return mMetadata;
    }

    public LMUniversalObject addContentMetadata(String key, String value) {
        mMetadata.put(key, value);
        return this;
    }

    protected LMUniversalObject(Parcel in) {
        mTitle = in.readString();
        int size = in.readInt();
        for (int i = 0; i < size; i++) {
            mMetadata.put(in.readString(), in.readString());
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mTitle);
        dest.writeInt(mMetadata.size());
        for (java.util.Map.Entry<String, String> entry : mMetadata.entrySet()) {
            dest.writeString(entry.getKey());
            dest.writeString(entry.getValue());
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<LMUniversalObject> CREATOR = new Creator<LMUniversalObject>() {
        @Override
        public LMUniversalObject createFromParcel(Parcel in) {
            return new LMUniversalObject(in);
        }

        @Override
        public LMUniversalObject[] newArray(int size) {
            return new LMUniversalObject[size];
        }
    };
}
