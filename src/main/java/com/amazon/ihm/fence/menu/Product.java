/*
 * Immutable product record that Jackson builds from JSON and that Android can pass between
 * components as a Parcel. Strings and string lists are written directly. Price and Description are
 * nested Parcelables written with writeParcelable, so each one uses its own layout. writeToParcel
 * and the private Parcel constructor handle the twelve fields in one fixed order, so adding or
 * moving a field means changing both together. CREATOR is the hook Android calls to rebuild a
 * Product from a parcel.
 */
package com.amazon.ihm.fence.menu;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;

import java.util.ArrayList;
import java.util.List;

public class Product implements Parcelable {

    private final String asin;
    private final String title;
    private final String mainImage;
    private final List<String> images;
    private final Price price;
    private final String brand;
    private final String grouping;
    private final String groupingBackgroundUrl;
    private final String keyIngredients;
    private final Description description;
    private final List<String> specialty;
    private final String inStockStatus;

    @JsonCreator
    public Product(@JsonProperty("asin") final String asin,
                   @JsonProperty("title") final String title,
                   @JsonProperty("mainImage") final String mainImage,
                   @JsonProperty("images") final List<String> images,
                   @JsonProperty("price") final Price price,
                   @JsonProperty("brand") final String brand,
                   @JsonProperty("grouping") final String grouping,
                   @JsonProperty("groupingBackgroundUrl") final String groupingBackgroundUrl,
                   @JsonProperty("keyIngredients") final String keyIngredients,
                   @JsonProperty("description") final Description description,
                   @JsonProperty("specialty") final List<String> specialty,
                   @JsonProperty("inStockStatus") final String inStockStatus) {
        this.asin = asin;
        this.title = title;
        this.mainImage = mainImage;
        this.images = images;
        this.price = price;
        this.brand = brand;
        this.grouping = grouping;
        this.groupingBackgroundUrl = groupingBackgroundUrl;
        this.keyIngredients = keyIngredients;
        this.description = description;
        this.specialty = specialty;
        this.inStockStatus = inStockStatus;
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them; any mismatch shifts every
     * later read onto the wrong data.
     */
    private Product(final Parcel in) {
        asin = in.readString();
        title = in.readString();
        mainImage = in.readString();

        // readStringList fills a list that already exists, so an empty one is created first; a
        // null images list written on the other side comes back empty, not null.
        images = new ArrayList<>();
        in.readStringList(images);

        // readParcelable uses the given class loader to load the Price class named in the parcel,
        // and a price written as null reads back as null.
        price = in.readParcelable(Product.class.getClassLoader());
        brand = in.readString();
        grouping = in.readString();
        groupingBackgroundUrl = in.readString();
        keyIngredients = in.readString();
        description = in.readParcelable(Description.class.getClassLoader());

        // Same pattern as images: a null specialty list written on the other side comes back as an
        // empty list.
        specialty = new ArrayList<>();
        in.readStringList(specialty);
        inStockStatus = in.readString();
    }

    /**
     * Parcelable creator of {@link Product}.
     */
    public static final Parcelable.Creator<Product> CREATOR = new Parcelable.Creator<Product>() {

        /** {@inheritDoc} */
        @Override
        public Product createFromParcel(final Parcel in) {
            return new Product(in);
        }

        /** {@inheritDoc} */
        @Override
        public Product[] newArray(final int size) {
            return new Product[size];
        }
    };

    public String getAsin() {
        return asin;
    }

    public String getTitle() {
        return title;
    }

    public String getMainImage() {
        return mainImage;
    }

    public List<String> getImages() {
        return images;
    }

    public Price getPrice() {
        return price;
    }

    public String getBrand() {
        return brand;
    }

    public String getGrouping() {
        return grouping;
    }

    public String getGroupingBackgroundUrl() {
        return groupingBackgroundUrl;
    }

    public String getKeyIngredients() {
        return keyIngredients;
    }

    public Description getDescription() {
        return description;
    }

    public List<String> getSpecialty() {
        return specialty;
    }

    public String getInStockStatus() {
        return inStockStatus;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(asin);
        dest.writeString(title);
        dest.writeString(mainImage);
        dest.writeStringList(images);
        // Flags 0 are passed to the nested writer; Price.writeToParcel ignores its flags anyway.
        dest.writeParcelable(price, 0);
        dest.writeString(brand);
        dest.writeString(grouping);
        dest.writeString(groupingBackgroundUrl);
        dest.writeString(keyIngredients);
        // Written after keyIngredients and read back in the same position; a null description is
        // written as a null marker and read back as null.
        dest.writeParcelable(description, 0);
        dest.writeStringList(specialty);
        dest.writeString(inStockStatus);
    }

    /**
     * Overrides {@link android.os.Parcelable#describeContents()}..
     *
     * @return Always return 0.
     */
    @Override
    public int describeContents() {
        // Neither the fields nor the nested Price and Description hold file descriptors.
        return 0;
    }

    @Override
    public String toString() {
        // Prefixes Object's default "class name@hex hash" text, so the result looks like
        // com.amazon.ihm.fence.menu.Product@1b6d3586Product{asin=..., title=..., mainImage=...},
        // with only three fields shown.
        return super.toString() + MoreObjects.toStringHelper(this)
                .add("asin", getAsin())
                .add("title", getTitle())
                .add("mainImage", getMainImage())
                .toString();
    }
}
