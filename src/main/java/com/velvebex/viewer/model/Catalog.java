/*
 * Holds a catalog response: status code, BookInfo list, role and error fields, device and server
 * dates, and interface settings such as texts, theme, color, logo and language.
 */
package com.velvebex.viewer.model;

import java.util.List;
import java.util.Map;

public class Catalog {
    public int status;
    public List<BookInfo> books;
    public String rol;
    public int epecode;
    public String epemessage;
    public long dateDevice;
    public long dateServer;
    public String json;
    public boolean candelete;
    public Map<String, String> interfaceText;
    public int theme;
    public String color;
    public String logourl;
    public String language;
}
