/*
 * Immutable menu category node that Jackson builds from JSON, with subCategories nesting further
 * Category nodes to any depth. The constructor fills in two fallbacks, refId from id and
 * shortTitle from title, so callers get a value whenever the source value exists. toString prints
 * a subset of the fields and skips images, children and counts.
 */
package com.amazon.ihm.fence.menu;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;

import java.util.List;

public class Category {
	private final Long id;
	private final String stableId;
	private final String refId;
	private final String title;
	private final String shortTitle;
	private final String subtitle;

	private final String heroImage;
	private final String wideHeroImage;
	private final String representativeImage;

	/**
	 * Child nodes of the same shape; null when the JSON has no "subCategories".
	 */
	private final List<Category> subCategories;
	private final Integer asinCount;

	@JsonCreator
	public Category(@JsonProperty("id") final Long id,
					@JsonProperty("stableId") final String stableId,
					@JsonProperty("refId") final String refId,
					@JsonProperty("title") final String title,
					@JsonProperty("shortTitle") final String shortTitle,
					@JsonProperty("subtitle") final String subtitle,
					@JsonProperty("heroImage") final String heroImage,
					@JsonProperty("wideHeroImage") final String wideHeroImage,
					@JsonProperty("representativeImage") final String representativeImage,
					@JsonProperty("subCategories") final List<Category> subCategories,
					@JsonProperty("asinCount") final Integer asinCount) {
		this.id = id;
		this.stableId = stableId;
		// If refId isn't specified in the deserialized category json, use the id.
		this.refId = (refId == null) ? String.valueOf(id) : refId;
		this.title = title;
		// If shortTitle isn't specified in the deserialized category json, use the title.
		this.shortTitle = (shortTitle == null) ? title : shortTitle;
		this.subtitle = subtitle;
		this.heroImage = heroImage;
		this.wideHeroImage = wideHeroImage;
		this.representativeImage = representativeImage;
		this.subCategories = subCategories;
		this.asinCount = asinCount;
	}

	public Long getId() {
		return id;
	}

	public String getStableId() {
		return stableId;
	}

	public String getRefId() {
		return refId;
	}

	public String getTitle() {
		return title;
	}

	public String getShortTitle() {
		return shortTitle;
	}

	public String getSubtitle() {
		return subtitle;
	}

	public String getHeroImage() {
		return heroImage;
	}

	public String getWideHeroImage() {
		return wideHeroImage;
	}

	public String getRepresentativeImage() {
		return representativeImage;
	}

	/**
	 * Returns the same list reference the constructor received, so the caller and this category
	 * share one list.
	 */
	public List<Category> getSubCategories() {
		return subCategories;
	}

	public Integer getAsinCount() {
		return asinCount;
	}

	@Override
	public String toString() {
		// Skips refId, images, subCategories and asinCount, so logging a category never walks its
		// child tree.
		return MoreObjects.toStringHelper(this)
				.add("id", getId())
				.add("stableId", getStableId())
				.add("title", getTitle())
				.add("shortTitle", getShortTitle())
				.add("subtitle", getSubtitle())
				.toString();
	}
}
