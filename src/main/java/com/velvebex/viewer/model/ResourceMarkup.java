/*
 * Loads a publication's interactive resources and the page markups that point at them, then lists
 * them for a menu and opens them. readResources reads resources.xml and then markups.xml from the
 * publication's expansion zip into the static maps resources and markups, and resolves icon
 * drawables once both are loaded. Every later lookup, getOrderedResources and openResource depend
 * on that static state and on publicationId, and a new readResources call replaces all three.
 * readJsonStream separately builds ResourceMarkup instances (positioned hotspots) that refer to
 * markups by markupId. openResource sends each resource type to its own dialog, activity or page
 * jump, then logs an analytics event.
 */
package com.velvebex.viewer.model;

import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Xml;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.webkit.URLUtil;
import android.widget.ImageButton;
import android.widget.TextView;

import com.android.vending.expansion.zipfile.ZipResourceFile;
import com.syrilin.qbooks.R;
import com.velvebex.viewer.FontManager;
import com.velvebex.viewer.util.Analytics;
import com.velvebex.viewer.util.FileOpen;
import com.velvebex.viewer.util.SupportUtils;
import com.velvebex.viewer.view.AudioDialog;
import com.velvebex.viewer.view.MultiDialog;
import com.velvebex.viewer.view.VideoDialog;
import com.evvoza.qbooks.reader.BookAct;
import com.evvoza.qbooks.reader.PDFReader;
import com.evvoza.qbooks.reader.ScreenSlidePagerActivity;
import com.evvoza.qbooks.reader.WebViewActivity;
import com.evvoza.qbooks.reader.YoutubePlayerActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ResourceMarkup {

    /**
     * One markup from markups.xml, linking a page to a resource id and an icon name;
     * getOrderedResources also builds header entries of this type.
     */
    public static class Markup {
        public String id;
        public Integer page;
        public String resourceId;
        public String icon;
        /**
         * Stays 0 until setResourceIcons resolves icon as a drawable name; getIdentifier also
         * yields 0 when no drawable has that name.
         */
        public int drawableId = 0;
        /**
         * 0 for group headers made in getOrderedResources and 1 for the markups listed under a
         * header.
         */
        public int level = 0;

        public Markup(String id, Integer page, String resourceId, String icon) {
            this.id = id;
            this.page = page;
            this.resourceId = resourceId;
            this.icon = icon;
        }
    }

    /**
     * A resource from resources.xml: text, html, file, url and page types fill value, while image,
     * audio, video and multi fill resourceItems instead.
     */
    public static class Resource {
        public String id;
        public String title;
        public String type;
        public String value;
        /**
         * Keeps items in document order, which the audio, gallery and multi views see through
         * values().
         */
        public LinkedHashMap<String, ResourceItem> resourceItems;

        public Resource(String id, String title, String type, String value, LinkedHashMap<String, ResourceItem> resourceItems) {
            this.id = id;
            this.title = title;
            this.type = type;
            this.value = value;
            this.resourceItems = resourceItems;
        }
    }

    /**
     * One item element inside a collection resource; the numeric fields are null when their
     * attributes are absent.
     */
    public static class ResourceItem {
        public Integer duration;
        public Integer height;
        public String id;
        public String subtitle;
        public String title;
        public String value;
        public Integer width;

        public ResourceItem(Integer duration, Integer height, String id, String subtitle, String title, String value, Integer width) {
            this.duration = duration;
            this.height = height;
            this.id = id;
            this.subtitle = subtitle;
            this.title = title;
            this.value = value;
            this.width = width;
        }
    }

    /**
     * Per-instance hotspot data read from JSON; each field is null when its key is missing or
     * holds JSON null.
     */
    public Integer page;
    public String markupId;
    public Double x;
    public Double y;
    public Double w;
    public Double h;
    public String type;
    /**
     * Set by readResources and used later to find the expansion zip again and to pass on to the
     * dialogs and activities.
     */
    static String publicationId;

    private static HashMap<String, Markup> markups;
    private static HashMap<String, Resource> resources;
    /**
     * Passed as the namespace to require(); XmlPullParser skips the namespace check when it is
     * null, so only the tag name has to match.
     */
    private static final String ns = null;

    /**
     * Reads the whole stream into one string, parses it as a top-level JSON array and turns each
     * element into a ResourceMarkup.
     */
    public static ArrayList<ResourceMarkup> readJsonStream(InputStream in) throws IOException, JSONException {
        StringBuilder sb = new StringBuilder();
        BufferedReader br = new BufferedReader(new InputStreamReader(in));
        String read;

        // Lines are joined without separators; JSON treats newlines between tokens as whitespace,
        // so dropping them does not change the parse.
        while ((read = br.readLine()) != null) {
            sb.append(read);
        }

        JSONArray root = new JSONArray(sb.toString());

        return readMarkupsArray(root);
    }

    /**
     * Keeps array order; a non-object element makes getJSONObject throw JSONException.
     */
    private static ArrayList<ResourceMarkup> readMarkupsArray(JSONArray root) throws IOException, JSONException {
        ArrayList<ResourceMarkup> retVal = new ArrayList<>();

        for (int i = 0; i < root.length(); i++) {
            retVal.add(readMarkup(root.getJSONObject(i)));
        }

        return retVal;
    }

    /**
     * Each key is read only when isNull is false, and isNull is true for both a missing key and an
     * explicit null, so either case leaves the field null.
     */
    private static ResourceMarkup readMarkup(JSONObject jsonObject) throws IOException, JSONException {
        Integer page = null;
        String markupId = null;
        Double x = null;
        Double y = null;
        Double w = null;
        Double h = null;
        String type = null;

        if (!jsonObject.isNull("page")) {
            page = jsonObject.getInt("page");
        }
        if (!jsonObject.isNull("markupId")) {
            markupId = jsonObject.getString("markupId");
        }
        if (!jsonObject.isNull("x")) {
            x = jsonObject.getDouble("x");
        }
        if (!jsonObject.isNull("y")) {
            y = jsonObject.getDouble("y");
        }
        if (!jsonObject.isNull("w")) {
            w = jsonObject.getDouble("w");
        }
        if (!jsonObject.isNull("h")) {
            h = jsonObject.getDouble("h");
        }
        if (!jsonObject.isNull("type")) {
            type = jsonObject.getString("type");
        }

        return new ResourceMarkup(page, markupId, x, y, w, h, type);
    }

    /**
     * Order matters: markups refer to resources by id, and setResourceIcons returns early unless
     * both maps were loaded by this call.
     */
    public static void readResources(Context context, String publicationId) {
        ResourceMarkup.publicationId = publicationId;

        String pathExp = ZipResourceFile.getResourceFileNameById(context, publicationId);
        try {
            ZipResourceFile zipResourceFile = ZipResourceFile.getInstance(pathExp);

            // A null stream means the zip has no such entry, so the matching map keeps its earlier
            // value.
            InputStream in = zipResourceFile.getInputStream("resources.xml");
            if (in != null) {
                readResourcesXML(in);
            }

            in = zipResourceFile.getInputStream("markups.xml");
            if (in != null) {
                readMarkupsXML(in);
            }

            setResourceIcons(context);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        }
    }

    private static void readMarkupsXML(InputStream in) throws IOException, XmlPullParserException {
        // Cleared first so that a failed parse leaves markups null instead of the previous
        // publication's data, and the null checks elsewhere then return early.
        markups = null;
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(in, null);
            // Moves to the root element, which readMarkups requires to be <markups>.
            parser.nextTag();
            markups = readMarkups(parser);
        } finally {
            in.close();
        }
    }

    /**
     * Walks the children of the root element; because skip consumes each child through its end
     * tag, the next END_TAG seen by the loop is the root's closing tag.
     */
    private static HashMap<String, Markup> readMarkups(XmlPullParser parser) throws XmlPullParserException, IOException {
        HashMap<String, Markup> markups = new HashMap<String, Markup>();

        parser.require(XmlPullParser.START_TAG, ns, "markups");
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();

            if (name.equals("markup")) {
                // Attributes must be read while the parser is still on the start tag, before skip
                // moves it.
                String id = parser.getAttributeValue(null, "id");
                // Integer.valueOf throws NumberFormatException on a missing or non-numeric page
                // attribute.
                Integer page = Integer.valueOf(parser.getAttributeValue(null, "page"));
                String resourceId = parser.getAttributeValue(null, "resourceId");
                String icon = parser.getAttributeValue(null, "icon");
                skip(parser);

                Markup markup = new Markup(id, page, resourceId, icon);
                // A repeated id replaces the earlier markup with that id.
                markups.put(markup.id, markup);
            } else {
                skip(parser);
            }
        }
        return markups;
    }

    public ResourceMarkup(Integer page, String markupId, Double x, Double y, Double w, Double h, String type) {
        this.page = page;
        this.markupId = markupId;
        this.x = x;
        this.y = y;
        this.w = w;
        this.h = h;
        this.type = type;
    }

    /**
     * Consumes the current element and all of its descendants, leaving the parser on that
     * element's own END_TAG. For <a><b/></a>, starting on <a> gives depth 1, then <b> raises it to
     * 2, </b> lowers it to 1 and </a> lowers it to 0.
     */
    private static void skip(XmlPullParser parser) throws XmlPullParserException, IOException {
        if (parser.getEventType() != XmlPullParser.START_TAG) {
            throw new IllegalStateException();
        }
        int depth = 1;
        while (depth != 0) {
            switch (parser.next()) {
                case XmlPullParser.END_TAG:
                    depth--;
                    break;
                case XmlPullParser.START_TAG:
                    depth++;
                    break;
            }
        }
    }

    /**
     * Turns each markup's icon name into a drawable resource id from the app package; markups
     * without an icon keep 0.
     */
    private static void setResourceIcons(Context context) {
        if (markups == null || resources == null) {
            return;
        }
        for (Map.Entry<String, Markup> entry : markups.entrySet()) {
            Markup markup = entry.getValue();

            if (markup.icon != null) {
                markup.drawableId = context.getResources().
                        getIdentifier(markup.icon, "drawable", context.getPackageName());
            }
        }
    }

    /**
     * Builds a menu list: markups sorted by localized icon label and then by title, with "page"
     * icons dropped, adjacent duplicates of the same content removed, and a header inserted before
     * each icon group. Returns an empty array when no markups are loaded.
     */
    public static Markup[] getOrderedResources(final Context context) {
        if (markups == null) {
            return new Markup[0];
        }

        // Works on a copy of the map values, so removals and inserted headers never touch the
        // static map.
        ArrayList<Markup> list = new ArrayList<>(Arrays.asList(markups.values().toArray(new Markup[0])));

        Collections.sort(list, new Comparator<Markup>() {
            // Collator compares titles by locale rules, so accents and case order the way users
            // expect.
            final Collator collator = Collator.getInstance();

            @Override
            public int compare(Markup m1, Markup m2) {
                // The first key is the string resource named by the icon, compared
                // case-insensitively, so markups end up grouped by icon label.
                int comp = context.getString(context.getResources().getIdentifier(m1.icon, "string", context.getPackageName())).
                        compareToIgnoreCase(context.getString(context.getResources().getIdentifier(m2.icon, "string", context.getPackageName())));
                if (comp != 0) {
                    return comp;
                }

                // An empty or missing title falls back to the resource value, and a missing value
                // sorts as empty.
                String title1 = ResourceMarkup.get(m1.resourceId).title;
                if (title1 == null || title1.equals("")) {
                    title1 = ResourceMarkup.get(m1.resourceId).value;
                }

                String title2 = ResourceMarkup.get(m2.resourceId).title;
                if (title2 == null || title2.equals("")) {
                    title2 = ResourceMarkup.get(m2.resourceId).value;
                }

                return collator.getCollationKey(title1 == null ? "" : title1).compareTo(
                        collator.getCollationKey(title2 == null ? "" : title2));
            }
        });

        // Removes in place; the index only advances when nothing was removed, so the element that
        // moved into slot i is checked next.
        int i = 0;
        while (i < list.size()) {
            Markup markup = list.get(i);

            if (markup.icon != null && markup.icon.equals("page")) {
                list.remove(i);
            } else {
                i++;
            }
        }

        // Drop consecutive entries that point to the same content
        if (list.size() >= 2) {
            i = 1;
            while (i < list.size()) {
                // Compares each entry with the one before it; after a removal i stays put, so the
                // next entry is compared with the same earlier one and a run of duplicates shrinks
                // to its first member.
                Markup markup = list.get(i - 1);
                Resource resource1 = get(list.get(i).resourceId);
                Resource resource2 = get(markup.resourceId);

                // Only value-type pairs with no items on either side are removed on this branch;
                // collection pairs also need matching item values.
                if (resource1.value == null || resource1.value.equals(resource2.value)) {
                    if (resource1.resourceItems == null && resource2.resourceItems == null) {
                        list.remove(i);
                        continue;
                    }

                    // Items match when both maps have the same size and every key of the first has
                    // an item with an equal non-null value in the second.
                    if (resource1.resourceItems != null && resource2.resourceItems != null && resource1.resourceItems.size() == resource2.resourceItems.size()) {
                        boolean areEquals = true;
                        for (Map.Entry<String, ResourceItem> entry : resource1.resourceItems.entrySet()) {
                            ResourceItem resourceItem = resource2.resourceItems.get(entry.getKey());

                            if (resourceItem == null || resourceItem.value == null || !resourceItem.value.equals(entry.getValue().value)) {
                                areEquals = false;
                                break;
                            }
                        }

                        if (areEquals) {
                            list.remove(i);
                            continue;
                        }
                    }
                }
                i++;
            }
        }

        // Insert a header entry before each group of markups sharing an icon
        String group = "";

        // Example: icons [audio, audio, video] become [H(audio), audio(1), audio(1), H(video),
        // video(1)]. After a header is inserted at i, continue moves i to the markup that was
        // pushed to i+1; group now equals its icon, so it gets level 1.
        for (i = 0; i < list.size(); i++) {
            Markup markup = list.get(i);

            if (!group.equals(markup.icon)) {
                int groupId = context.getResources().
                        getIdentifier(markup.icon, "string", context.getPackageName());

                // The header's id carries the localized group label, it has no resource, and it
                // takes the page of the first markup in its group.
                Markup markupGroup = new Markup(context.getString(groupId), markup.page, null, group);

                list.add(i, markupGroup);
                group = markup.icon;

                continue;
            }

            markup.level = 1;
        }

        return list.toArray(new Markup[0]);
    }

    /**
     * Like readMarkupsXML: clears resources first so a failed parse leaves null, and always closes
     * the stream.
     */
    public static void readResourcesXML(InputStream in) throws IOException, XmlPullParserException {
        resources = null;
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(in, null);
            parser.nextTag();
            resources = readResources(parser);
        } finally {
            in.close();
        }
    }

    /**
     * Does nothing unless both maps are loaded and the markup and its resource are found.
     */
    public static void openResource(Context context, String markupId) {
        if (markups == null) {
            return;
        }

        Markup markup = markups.get(markupId);
        if (markup == null) {
            return;
        }

        if (resources == null) {
            return;
        }

        Resource resource = resources.get(markup.resourceId);
        if (resource == null) {
            return;
        }

        // The context has to be a BookAct; every type except an in-book page jump closes the audio
        // window first.
        if (!resource.type.equals("page")){
            ((BookAct) context).closeAudioWindow();
        }

        // Types other than those listed open nothing, but the analytics event below is still sent.
        if (resource.type.equals("text")) {
            openResourceText(context, resource);
        } else if (resource.type.equals("html")) {
            openResourceHtml(context, resource);
        } else if (resource.type.equals("file")) {
            openResourceFile(context, resource);
        } else if (resource.type.equals("url")) {
            openResourceUrl(context, resource);
        } else if (resource.type.equals("image")) {
            openResourceImage(context, resource);
        } else if (resource.type.equals("audio")) {
            openResourceAudio(context, resource);
        } else if (resource.type.equals("video")) {
            openResourceVideo(context, resource);
        } else if (resource.type.equals("page")) {
            openResourcePage(context, resource);
        } else if (resource.type.equals("multi")) {
            openResourceMulti(context, resource);
        }

        try {
            String key = context.getString(context.getResources().getIdentifier(markup.icon, "string", context.getPackageName())).toLowerCase();
            // Markup pages are zero-based and the label shows them one-based, e.g. page 4 is
            // logged as "p.5 - <title>".
            int page = (markup.page + 1);
            Analytics.DIMENSION_EXTRAS.put(15, "p." + page + " - " + resource.title);
            Analytics.sendEvent(context, "Libro/" + PDFReader.BOOK_INFO.title, Analytics.DIMENSION_EXTRAS, null, "Libros", "Recursos", key, false);
            // Dimension 15 is set only for this event and then reset to "N/D", so later events do
            // not carry this resource's label.
            Analytics.DIMENSION_EXTRAS.put(15, "N/D");
        } catch (Exception e) {
            // Analytics failures are ignored
        }
    }

    /**
     * The type attribute decides the shape: simple types read the value attribute and skip the
     * element, while collection types hand the element to readResourceItems, which consumes it
     * through its end tag.
     */
    private static HashMap<String, Resource> readResources(XmlPullParser parser) throws XmlPullParserException, IOException {
        HashMap<String, Resource> resources = new HashMap<String, Resource>();

        parser.require(XmlPullParser.START_TAG, ns, "resources");
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();

            if (name.equals("resource")) {
                String id = parser.getAttributeValue(null, "id");
                String title = parser.getAttributeValue(null, "title");
                String type = parser.getAttributeValue(null, "type");
                String value = null;
                LinkedHashMap<String, ResourceItem> resourceItems = null;

                if (type.equals("text") || type.equals("html") || type.equals("file") || type.equals("url") || type.equals("page")) {
                    value = parser.getAttributeValue(null, "value");
                    skip(parser);
                } else if (type.equals("image") || type.equals("audio") || type.equals("video") || type.equals("multi")) {
                    resourceItems = readResourceItems(parser);
                }

                Resource resource = new Resource(id, title, type, value, resourceItems);
                resources.put(resource.id, resource);
            } else {
                skip(parser);
            }
        }
        return resources;
    }

    /**
     * Must be called with the parser on a <resource> start tag; it returns on that element's
     * END_TAG. Items are keyed by id, so a repeated id replaces the earlier item but keeps the
     * first one's position.
     */
    private static LinkedHashMap<String, ResourceItem> readResourceItems(XmlPullParser parser) throws XmlPullParserException, IOException {
        LinkedHashMap<String, ResourceItem> resourceItems = new LinkedHashMap<>();

        parser.require(XmlPullParser.START_TAG, ns, "resource");
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();

            if (name.equals("item")) {
                String stringParam = parser.getAttributeValue(null, "duration");
                // Unlike height and width, duration is parsed without a catch, so a non-numeric
                // duration throws NumberFormatException.
                Integer duration = stringParam == null ? null : Integer.valueOf(stringParam);
                stringParam = parser.getAttributeValue(null, "height");

                Integer height = null;
                if (stringParam != null) {
                    try {
                        // A non-numeric height or width becomes null instead of failing the parse.
                        height = Integer.valueOf(stringParam);
                    } catch (NumberFormatException e) {
                        height = null;
                    }
                }

                String id = parser.getAttributeValue(null, "id");
                String subtitle = parser.getAttributeValue(null, "subtitle");
                String title = parser.getAttributeValue(null, "title");
                String value = parser.getAttributeValue(null, "value");
                stringParam = parser.getAttributeValue(null, "width");
                Integer width = null;

                if (stringParam != null) {
                    try {
                        width = Integer.valueOf(stringParam);
                    } catch (NumberFormatException e) {
                        width = null;
                    }
                }

                skip(parser);

                ResourceItem resourceItem = new ResourceItem(duration, height, id, subtitle, title, value, width);
                resourceItems.put(resourceItem.id, resourceItem);
            } else {
                skip(parser);
            }
        }

        return resourceItems;
    }

    /**
     * Requires a loaded resources map; returns null for an unknown id.
     */
    public static Resource get(String resourceId) {
        return resources.get(resourceId);
    }

    /**
     * Requires both maps and a known markupId; the markup lookup result is used without a null
     * check.
     */
    public static Resource getByMarkupId(String markupId) {
        Markup markup = markups.get(markupId);
        return resources.get(markup.resourceId);
    }

    public static int getDrawableIdByMarkupId(String markupId) {
        return markups.get(markupId).drawableId;
    }

    /**
     * Only hotspots of type "icon" get a drawable, looked up through their markupId; every other
     * type returns 0.
     */
    public int getDrawableId() {
        if (type != null && type.equals("icon")) {
            return markups.get(markupId).drawableId;
        }
        return 0;
    }

    //=====================================================================
    //====================   Dialog Handle since here =====================
    //=====================================================================


    private static void openResourceText(Context context, Resource resource) {
        // Cancelable both by back and by touching outside, and also dismissed by the close button.
        final Dialog dialog = new Dialog(context, R.style.dialog_note_theme);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setContentView(R.layout.dlg_resource_note);


        TextView content = (TextView) dialog.findViewById(R.id.note_txt_content);

        // The layout must declare the app's title id.
        TextView txt = (TextView) dialog.findViewById(R.id.title);
        ImageButton closeBtn = (ImageButton) dialog.findViewById(R.id.btn_close);

        // Uses the FontManager instance obtained with a null context for the body font.
        FontManager fontManager = FontManager.getInstance(null);
        content.setTypeface(fontManager.getFontStyle(FontManager.FONT_FACE.TitilliumText25L003));

        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
            }
        });

        // The dialog still shows when resource is null, just without text.
        if (resource != null) {
            content.setText(resource.value);
            txt.setText(resource.title);
        }
        dialog.show();
    }

    /**
     * The html value is handed to WebViewActivity together with the publication id.
     */
    private static void openResourceHtml(Context context, Resource resource) {
        String url = resource.value;

        Bundle bundle = new Bundle();
        bundle.putString(WebViewActivity.WEB_URL, url);
        bundle.putString(WebViewActivity.PUBLICATION_ID, ResourceMarkup.publicationId);

        Intent intent = new Intent(context, WebViewActivity.class);
        intent.putExtras(bundle);
        context.startActivity(intent);
    }

    private static void openResourceUrl(Context context, Resource resource) {
        String value = resource.value;
        if (value.startsWith("http://www.youtube.com/") || value.startsWith("https://www.youtube.com/")) {
            if (!value.startsWith("http://www.youtube.com/embed/") && !value.startsWith("https://www.youtube.com/embed/")) {
                value = "http://www.youtube.com/embed/" + Uri.parse(value).getQueryParameter("v");
            }

            // guessFileName takes the last path segment and appends an extension; cutting at the
            // last '.' leaves just the segment, here "abc", as the video id.
            String videoId = URLUtil.guessFileName(value, null, "application/octet-stream");
            videoId = videoId.substring(0, videoId.lastIndexOf('.'));

            Bundle bundle = new Bundle();
            bundle.putString(YoutubePlayerActivity.VIDEO_ID, videoId);

            Intent intent = new Intent(context, YoutubePlayerActivity.class);
            intent.putExtras(bundle);
            context.startActivity(intent);
        } else if (SupportUtils.isChromeOS(context)) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(value));
            context.startActivity(intent);
        } else {
            Bundle bundle = new Bundle();
            bundle.putString(WebViewActivity.WEB_URL, value);
            bundle.putBoolean(WebViewActivity.WEB_EXTERNAL, true);

            Intent intent = new Intent(context, WebViewActivity.class);
            intent.putExtras(bundle);
            context.startActivity(intent);
        }
    }

    /**
     * Copies the zip entry named by value into the public Downloads folder and opens it. From
     * Android Q on, it writes through a MediaStore Downloads entry; before Q, it writes the file
     * directly.
     */
    private static void openResourceFile(Context context, Resource resource) {
        String path = resource.value;

        File sdFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), path);
        String pathExp = ZipResourceFile.getResourceFileNameById(context, publicationId);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            try {
                Uri myUri = null;

                // The variable first holds the file extension taken from the URI and then the MIME
                // type mapped from it, which may be null for unknown extensions.
                String mimeType = MimeTypeMap.getFileExtensionFromUrl(sdFile.toURI().toString());
                if (mimeType != null) {
                    mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(mimeType);
                }

                ContentResolver resolver = context.getContentResolver();
                ContentValues contentValues = new ContentValues();
                contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, sdFile.getName());
                contentValues.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
                contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS);
                // The MediaStore row is created before any data is copied; its content URI becomes
                // both the write target and the data of the view intent.
                myUri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, contentValues);

                OutputStream fos = context.getContentResolver().openOutputStream(myUri);

                ZipResourceFile newZipResourceFile = ZipResourceFile.getInstance(pathExp);
                InputStream inputStream = newZipResourceFile.getInputStream(path);

                byte[] buffer = new byte[10240];
                int count;
                // Copies in 10240-byte chunks until read returns no more bytes.
                while ((count = inputStream.read(buffer)) > 0) {
                    fos.write(buffer, 0, count);
                }

                fos.flush();
                fos.close();
                inputStream.close();

                Intent intent = new Intent(Intent.ACTION_VIEW);
                // The read grant lets the viewing app open the MediaStore URI; NO_HISTORY keeps
                // the viewer out of the back stack.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                intent.setDataAndType(myUri, mimeType);
                context.startActivity(intent);
            } catch (Exception ignore) {

            }
        } else {
            // Before Q the value becomes a real path under Downloads, so it is first checked to
            // stay inside that folder after canonicalisation.
            if (!isInsideFolder(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), sdFile)) {
                return;
            }
            try {
                ZipResourceFile newZipResourceFile = ZipResourceFile.getInstance(pathExp);
                InputStream inputStream = newZipResourceFile.getInputStream(path);
                FileOutputStream fos = new FileOutputStream(sdFile);

                byte[] buffer = new byte[10240];
                int count;
                while ((count = inputStream.read(buffer)) > 0) {
                    fos.write(buffer, 0, count);
                }

                fos.flush();
                fos.close();
                inputStream.close();

                if (sdFile.exists()) {
                    FileOpen.openFile(context, sdFile);
                }

            } catch (IOException e) {
                // On an I/O failure any partly written file is deleted.
                sdFile.delete();
            }
        }
    }

    /**
     * Compares canonical paths, so ".." segments and symlinks are resolved first. The trailing
     * separator makes ".../Download2/x" fail for folder ".../Download", which a bare prefix test
     * would accept. Any I/O error counts as outside.
     */
    private static boolean isInsideFolder(File folder, File file) {
        try {
            String folderPath = folder.getCanonicalPath();
            if (!folderPath.endsWith(File.separator)) {
                folderPath = folderPath + File.separator;
            }
            return file.getCanonicalPath().startsWith(folderPath);
        } catch (IOException e) {
            return false;
        }
    }


    public static void openResourceVideo(Context context, Resource resource) {
        VideoDialog videoDialog = new VideoDialog(context, R.style.dialog_video_theme, ResourceMarkup.publicationId, resource);
        videoDialog.show();
    }

    public static void openResourceAudio(Context context, Resource resource) {
        // Needs at least one item: with several items a chooser dialog opens, and with exactly one
        // its value goes straight to the BookAct audio window.
        ResourceItem[] values = resource.resourceItems.values().toArray(new ResourceMarkup.ResourceItem[0]);

        if (values.length > 1) {
            AudioDialog audioDialog = new AudioDialog(context, R.style.dialog_audio_theme, resource, ResourceMarkup.publicationId);
            audioDialog.show();
        } else {
            ((BookAct) context).openAudioWindow(values[0].value, ResourceMarkup.publicationId);
        }
    }

    public static void openResourceImage(Context context, Resource resource) {
        Intent gallery = new Intent(context, ScreenSlidePagerActivity.class);

        gallery.putExtra(ScreenSlidePagerActivity.ARG_RESOURCE_ID, resource.id);
        // The gallery always starts at the first item.
        gallery.putExtra(ScreenSlidePagerActivity.ARG_CURRENT_PAGE, 0);
        gallery.putExtra(ScreenSlidePagerActivity.ARG_PUBLICATION_ID, publicationId);

        context.startActivity(gallery);
    }

    public static void openResourcePage(Context context, Resource resource) {
        // The page value is one-based and goToPage is zero-based, so "12" jumps to index 11;
        // BookAct is then told that the page changed from inside the book.
        PDFReader.goToPage(Integer.valueOf(resource.value) - 1);
        ((BookAct) context).internalPageChange();
    }

    public static void openResourceMulti(Context context, Resource resource) {
        MultiDialog multiDialog = new MultiDialog(context, R.style.dialog_multi_theme, resource, ResourceMarkup.publicationId);
        multiDialog.show();
    }
}
