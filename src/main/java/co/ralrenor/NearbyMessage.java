/*
 * Holds one Nearby message payload read by Gson, with each field bound to a JSON key through its
 * annotations. Messages are identified by their URL: equality and hashing both use it, so two
 * payloads pointing at the same link count as one. The beacon reference can also be reduced to a
 * bare id.
 */
package co.ralrenor;

import co.ralrenor.models.Business;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

@Deprecated
class NearbyMessage {
	@SerializedName("bannerType")
	@Expose
	private Integer bannerType;
	@SerializedName("iconURL")
	@Expose
	private String iconURL;
	@SerializedName("bannerImageURL")
	@Expose
	private String bannerImageURL;
	@SerializedName("description")
	@Expose
	private String description;
	@SerializedName("language")
	@Expose
	private String language;
	@SerializedName("title")
	@Expose
	private String title;
	@SerializedName("url")
	@Expose
	private String url;
	@SerializedName("business")
	@Expose
	private Business business;
	@SerializedName("beacon")
	@Expose
	private String beacon;

	Integer getBannerType() {
		return bannerType;
	}

	void setBannerType(Integer bannerType) {
		this.bannerType = bannerType;
	}

	String getIconURL() {
		return iconURL;
	}

	void setIconURL(String iconURL) {
		this.iconURL = iconURL;
	}

	String getBannerImageURL() {
		return bannerImageURL;
	}

	void setBannerImageURL(String bannerImageURL) {
		this.bannerImageURL = bannerImageURL;
	}

	String getDescription() {
		return description;
	}

	void setDescription(String description) {
		this.description = description;
	}

	String getLanguage() {
		return language;
	}

	void setLanguage(String language) {
		this.language = language;
	}

	String getTitle() {
		return title;
	}

	void setTitle(String title) {
		this.title = title;
	}

	String getUrl() {
		return url;
	}

	void setUrl(String url) {
		this.url = url;
	}

	Business getBusiness() {
		return business;
	}

	void setBusiness(Business business) {
		this.business = business;
	}

	String getBeacon() {
		return beacon;
	}

	void setBeacon(String beacon) {
		this.beacon = beacon;
	}

	/**
	 * Removes every occurrence of "beacons/" from the beacon string, so "beacons/abc" gives "abc".
	 * Returns null when no beacon is set.
	 */
	public String getUid() {
		String uid = null;
		if (getBeacon() != null) {
			uid = getBeacon().replace("beacons/", "");
		}
		return uid;
	}

	@Override
	public boolean equals(Object obj) {
		// Two messages are equal only when both have non-null URLs and those URLs match. A message
		// with no URL is never equal to anything.
		if (obj instanceof NearbyMessage) {
			NearbyMessage n = (NearbyMessage) obj;
			if (n.getUrl() != null && getUrl() != null) {
				return n.getUrl().equals(getUrl());
			}
		}
		return false;
	}

	@Override
	public int hashCode() {
		// Hashes the same URL equals compares, so equal messages hash alike; without one, 0.
		return getUrl() == null ? 0 : getUrl().hashCode();
	}

}
