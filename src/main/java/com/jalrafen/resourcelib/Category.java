/*
 * Holds a content category's name, images and optional series-alias SKU. Equality, hashing and
 * ordering use only the name, so categories that differ only in images count as duplicates in sets
 * and maps. The name must be non-null.
 */
package com.jalrafen.resourcelib;

import android.text.TextUtils;

public class Category implements Comparable<Category> {
	private String _name;
	private String _imageUrl;
	private String _serialAliasSku;
	private String _bannerUrl;
	private String _type;

	public Category(String name, String imageUrl, String bannerUrl) {
		this(name, imageUrl, bannerUrl, null);
	}

	public Category(String name, String imageUrl, String bannerUrl, String serialAliasSku) {
		_name = name;
		_imageUrl = imageUrl;
		_serialAliasSku = serialAliasSku;
		_bannerUrl = bannerUrl;
	}
	
	public void setType(String type) {
		_type = type;
	}
	
	public String getType() {
		return _type;
	}

	public String getName() { return _name; }
	public String getImageURL() { return _imageUrl; }
	public String getBannerURL() { return _bannerUrl; }
	public String getSerialAliasSku() { return _serialAliasSku; }
	/**
	 * True for any non-empty SKU; null and "" both give false.
	 */
	public boolean isSeriesAlias() { return TextUtils.isEmpty(_serialAliasSku) == false; }

	@Override
	public int hashCode() {
		return _name.hashCode();
	}
	
	@Override
	public boolean equals(Object obj) {
		boolean equal = false;
		
		if (obj instanceof Category) {
			equal = _name.equals(((Category)obj).getName());
		}
		
		return equal;
	}
	
	@Override
	public int compareTo(Category other) {
		// Case-sensitive ordering, so "Zeta" sorts before "alpha".
		return _name.compareTo(other.getName());
	}
}
