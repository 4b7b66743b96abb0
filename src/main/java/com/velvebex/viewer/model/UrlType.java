/*
 * Describes a downloadable item; getId falls back to the url when id is null.
 */
package com.velvebex.viewer.model;

public class UrlType {


	public String url;
	public String id;
	public long size;
	public String type;
	public boolean haveResources;
	public boolean haveIndex;

	public String getId() {
		if (id != null) {
			return id;
		}
		return url;
	}

}
