/*
 * Describes a gallery resource as a file, title and description, and builds a list of them from
 * XML. parseGalleryXML walks the document with a pull parser. Each resources element opens a
 * record, file, title and description children fill it, and the closing tag adds the record when
 * both file and title were found. A parse error ends the walk, and the entries collected before it
 * are returned.
 */
package com.velvebex.viewer.model;

import java.io.Serializable;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class PDFResourceMarkup implements Serializable {

    private static final long serialVersionUID = 1L;

    public String file;
    public String title;
    public String description;

    public PDFResourceMarkup(String file,String title, String description) {
        this.file = file;
        this.title = title;
        this.description = description;
    }

    public static List<PDFResourceMarkup> parseGalleryXML(String xml) {
        List<PDFResourceMarkup> res = new ArrayList<>();
        if (xml==null) return res;
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(false);
            XmlPullParser xpp = factory.newPullParser();
            xpp.setInput( new StringReader ( xml ) );
            int eventType = xpp.getEventType();
            // Children outside a resources element are ignored because this flag is false there.
            boolean isResource = false;
            String currentTitle=null;
            String currentDescription=null;
            String currentFile=null;
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if(eventType == XmlPullParser.START_TAG) {
                    String tagName = xpp.getName();
                    // Tag names match case-insensitively; a new resources start clears the fields,
                    // so nothing carries over from the previous record.
                    if (tagName.equalsIgnoreCase("resources")) {
                        isResource=true;
                        currentTitle=null;
                        currentDescription=null;
                        currentFile=null;
                    } else if (isResource)
                    {
                        if (tagName.equalsIgnoreCase("file")) {
                            // nextText reads the element's text and leaves the parser on its end
                            // tag, so the next() at the bottom continues after it.
                            currentFile = xpp.nextText();
                        } else if (tagName.equalsIgnoreCase("description")) {
                            currentDescription = xpp.nextText();
                        } else if (tagName.equalsIgnoreCase("title")) {
                            currentTitle = xpp.nextText();
                        }
                    }
                } else if(eventType == XmlPullParser.END_TAG) {
                    // Only the resources end tag completes a record; title and file are required,
                    // while description may stay null.
                    if (xpp.getName().equalsIgnoreCase("resources") && isResource) {
                        isResource=false;
                        if (currentTitle!=null && currentFile!=null) {
                            PDFResourceMarkup r = new PDFResourceMarkup(currentFile, currentTitle, currentDescription);
                            res.add(r);
                        }
                    }
                }
                eventType = xpp.next();
            }
        } catch (Exception e) {
        }
        return res;
    }
}
