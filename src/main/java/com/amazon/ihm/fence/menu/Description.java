/*
 * Product description made of a list of bullet strings plus a short text. Jackson builds it from
 * JSON, and Android can pass it inside a Parcel. writeToParcel and the private Parcel constructor
 * must use the same order, bullet list first and then the short description. CREATOR is the entry
 * Android calls to rebuild instances.
 */
package com.amazon.ihm.fence.menu;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

public class Description implements Parcelable {

    private final List<String> bulletPoints;
    private final String shortDescription;

    @JsonCreator
    public Description(@JsonProperty("bulletPoints") final List<String> bulletPoints,
                       @JsonProperty("shortDescription") final String shortDescription) {
        this.bulletPoints = bulletPoints;
        this.shortDescription = shortDescription;
    }

    private Description(final Parcel parcel) {
        // readStringList fills an existing list, so an empty one is created first; a null list
        // written on the other side comes back as an empty list, not null.
        bulletPoints = new ArrayList<>();
        parcel.readStringList(bulletPoints);
        shortDescription = parcel.readString();
    }

    public String getShortDescription() {
        return shortDescription;
    }

    public List<String> getBulletPoints() {
        return bulletPoints;
    }

    /**
     * Overrides {@link Parcelable#describeContents()}.
     *
     * @return Always return 0.
     */
    @Override
    public int describeContents() {
        // Nothing written holds a file descriptor, so no content flags apply.
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeStringList(bulletPoints);
        dest.writeString(shortDescription);
    }

    /**
     * Parcelable creator of {@link Description}.
     */
    public static final Parcelable.Creator<Description> CREATOR = new Parcelable.Creator<Description>() {

        public Description createFromParcel(final Parcel parcel) {
            return new Description(parcel);
        }

        public Description[] newArray(final int size) {
            return new Description[size];
        }
    };
}
