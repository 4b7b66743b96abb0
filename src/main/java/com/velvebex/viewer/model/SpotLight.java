/*
 * Serializable data for a promoted entry: its type, which is one of the TYPE_ string constants,
 * plus a banner id and a url.
 */
package com.velvebex.viewer.model;

import java.io.Serializable;

public class SpotLight implements Serializable {
	private static final long serialVersionUID = 1L;
	public static final byte SECTION_CATALOG   = 1;

    public static final String TYPE_VIDEO      = "video";
    public static final String TYPE_LINK       = "link";
    public static final String TYPE_HEADER     = "header";
    public static final String TYPE_PUBLICAION = "publication";

    public String type;
    public String bannerId;
    public String url;
}
