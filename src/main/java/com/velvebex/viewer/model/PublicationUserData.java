/*
 * Keeps one publication's reader state in memory: bookmarks and notes grouped by page, type and
 * id, freehand drawings per page, and the last page, read value and a timestamp. load fills this
 * state from SyncronizeCalatog and the LibraryAct.CONFIG store, and save writes it back.
 * putDrawPage updates one page's drawings together with a per-page sync object kept under the
 * publication's _data_draw_sync key. Markups travel as a JSON object keyed by markup id, drawings
 * as a JSON array indexed by page, and every drawing coordinate is rounded to four decimals on the
 * way out. Parsing swallows errors and keeps whatever was read before the failure.
 */
package com.velvebex.viewer.model;

import android.graphics.RectF;

import com.velvebex.viewer.util.SyncronizeCalatog;
import com.evvoza.qbooks.reader.LibraryAct;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class PublicationUserData {
    /**
     * Page number to that page's markups, keyed in turn by type and then markup id; parseData and
     * toJSON convert between this tree and a flat JSON object.
     */
    public Map<Integer, Markup> markups;
    /**
     * Page number to its drawings; Hashtable rejects null values, so every page needs a
     * collection, possibly empty.
     */
    public Map<Integer, Collection<MarkupDrawData>> markupsDraw;
    public int lastPage = 0;
    public int read = 0;
    public String publicationId;
    /**
     * Written as the top-level "date" and restored by parseData; the constructor starts it at the
     * current time in milliseconds.
     */
    public long lastPageDate = 0;

    public PublicationUserData(String publicationId)
    {
        this.publicationId = publicationId;
        this.lastPageDate = new Date().getTime();
        this.markups = new Hashtable<>();
        this.markupsDraw = new Hashtable<>();
    }

    /**
     * Replaces markups and drawings with stored data for publicationId. Markups come from
     * SyncronizeCalatog. Drawings are first read from the local _data_draw copy, but only while no
     * sync object exists yet. They are then overlaid with SyncronizeCalatog's drawing data.
     * lastPage, read and lastPageDate keep their values unless the stored markup JSON supplies
     * them.
     */
    public void load(String publicationId) {
        this.publicationId = publicationId;

        this.markups.clear();
        this.markupsDraw.clear();

        String data = SyncronizeCalatog.getPublicationData(publicationId);
        if (data != null) {
            parseData(data);
        }

        // Build the per-page sync entry from the locally stored drawings once
        if (!LibraryAct.CONFIG.contains(publicationId + "_data_draw_sync")) {
            // Each page found here becomes a sync entry with date 0, where putDrawPage stamps the
            // current time. The key is written as "{}" even when there is nothing to migrate, so
            // later loads skip this block.
            String dataDraw = LibraryAct.CONFIG.getString(publicationId + "_data_draw");
            JSONObject jsonSyncPages = new JSONObject();
            if (dataDraw != null) {
                this.parseMarkupsDrawData(dataDraw);
                Set<Map.Entry<Integer, Collection<MarkupDrawData>>> elementosMarkupsDraw = this.markupsDraw.entrySet();
                for (Map.Entry<Integer, Collection<MarkupDrawData>> eMD : elementosMarkupsDraw) {
                    try {
                        JSONArray jsonPageDraw = new JSONArray();
                        Collection<MarkupDrawData> colMD = eMD.getValue();
                        for (MarkupDrawData mDD : colMD) {
                            JSONObject jsonDraw = new JSONObject();
                            jsonDraw.put("page",mDD.page);
                            JSONArray jsonPoints = new JSONArray();
                            float[] points = mDD.points;
                            for (int ip=0;ip<points.length;ip++) {
                                // Rounds to four decimals: 0.123456f times 10000 is about 1234.56,
                                // which rounds to 1235 and is stored as 0.1235.
                                long fixedValue = Math.round((double) (points[ip] * 10000.0f));
                                jsonPoints.put( (double)fixedValue / 10000.0);
                            }
                            jsonDraw.put("points",jsonPoints);
                            jsonDraw.put("shape",mDD.shape);
                            jsonDraw.put("color",mDD.color);
                            jsonDraw.put("brush",mDD.brush);
                            jsonPageDraw.put(jsonDraw);
                        }
                        String jsonPageDrawStr = jsonPageDraw.toString();

                        JSONObject jsonDraw = new JSONObject();
                        jsonDraw.put("page",eMD.getKey());
                        jsonDraw.put("date",0L);
                        // The page's drawings are stored as a JSON string inside the entry, not as
                        // a nested array.
                        jsonDraw.put("data",jsonPageDrawStr);
                        jsonSyncPages.put(String.valueOf(eMD.getKey()), jsonDraw);

                    } catch (Exception e) {
                    }


                }
            }
            LibraryAct.CONFIG.putString(publicationId + "_data_draw_sync",jsonSyncPages.toString());
        }

        // Parsed last, so for any page it holds, this data replaces the drawings loaded from the
        // local copy above.
        String dataDraw = SyncronizeCalatog.getPublicationDrawData(publicationId);
        if (dataDraw != null) {
            this.parseMarkupsDrawData(dataDraw);
        }

    }

    /**
     * Does nothing until a publication id is set. Markups go to SyncronizeCalatog,
     * putPublicationDrawData is then called with just the id, and the full drawing array is kept
     * under _data_draw unless serializing it returned null.
     */
    public void save(){
        if (this.publicationId != null) {
            String dataJson = this.toJSON();
            SyncronizeCalatog.putPublicationData(this.publicationId, dataJson);
            SyncronizeCalatog.putPublicationDrawData(this.publicationId);
            String dataDraw = drawMarkupsToJSON();
            if (dataDraw!=null){
                LibraryAct.CONFIG.putString(this.publicationId + "_data_draw", dataDraw);
            }
        }
    }

    /**
     * Replaces one page's drawings in memory and records that page in the _data_draw_sync object
     * with the current time; _data_draw itself is only rewritten by save. markups must be
     * non-null, since Hashtable rejects null values.
     */
    public void putDrawPage(int page, Collection<MarkupDrawData> markups){
        this.markupsDraw.put(page,markups);

        JSONObject jsonSyncPages = new JSONObject();
        if (LibraryAct.CONFIG.contains(publicationId + "_data_draw_sync")) {
            try {
                // If the stored text doesn't parse, the empty object is kept, so the write below
                // leaves only this page's entry.
                jsonSyncPages = new JSONObject(LibraryAct.CONFIG.getString(publicationId + "_data_draw_sync"));
            } catch (Exception e) {
            }
        }

        // If building the entry fails, for example on a drawing with null points, the sync object
        // is written back without this page's update.
        try {
            JSONArray jsonPageDraw = new JSONArray();
            for (MarkupDrawData mDD : markups) {
                JSONObject jsonDraw = new JSONObject();
                jsonDraw.put("page", mDD.page);
                JSONArray jsonPoints = new JSONArray();
                float[] points = mDD.points;
                for (int ip = 0; ip < points.length; ip++) {
                    long fixedValue = Math.round((double) (points[ip] * 10000.0f));
                    jsonPoints.put((double) fixedValue / 10000.0);
                }
                jsonDraw.put("points", jsonPoints);
                jsonDraw.put("shape", mDD.shape);
                jsonDraw.put("color", mDD.color);
                jsonDraw.put("brush", mDD.brush);
                jsonPageDraw.put(jsonDraw);
            }
            String jsonPageDrawStr = jsonPageDraw.toString();

            long dateValue = (new Date()).getTime();

            JSONObject jsonDraw = new JSONObject();
            jsonDraw.put("page", page);
            jsonDraw.put("date", dateValue);
            jsonDraw.put("data", jsonPageDrawStr);
            jsonSyncPages.put(String.valueOf(page), jsonDraw);
        } catch (Exception e) {
        }

        LibraryAct.CONFIG.putString(publicationId + "_data_draw_sync", jsonSyncPages.toString());
    }

    /**
     * Builds a JSON array in which index n holds page n as {page, data}. org.json pads missing
     * indices with null, so pages 2 and 5 give six elements with nulls at 0, 1, 3 and 4, and
     * parseMarkupsDrawData skips those nulls. Returns null if any step throws, such as on a
     * negative page number or a null points array.
     */
    public String drawMarkupsToJSON() {
        JSONArray jsonArrayDrawAllPages = new JSONArray();
        try {
            Set<Integer> keys = this.markupsDraw.keySet();
            Iterator<Integer> it = keys.iterator();
            while (it.hasNext()) {
                JSONObject jsonMarkups = new JSONObject();
                Integer pageMarkup = it.next();
                Collection<MarkupDrawData> markups = this.markupsDraw.get(pageMarkup);
                JSONArray jsonPageDrawing = new JSONArray();
                for (MarkupDrawData mks : markups){
                    JSONObject jsonDrawing = new JSONObject();
                    jsonDrawing.put("page",mks.page);
                    JSONArray jsonPoints = new JSONArray();
                    float[] points = mks.points;
                    for (int i= 0; i<points.length ; i++) {
                        long fixedValue = Math.round((double) (points[i] * 10000.0f));
                        jsonPoints.put( (double)fixedValue / 10000.0);
                    }
                    jsonDrawing.put("points",jsonPoints);
                    jsonDrawing.put("shape",mks.shape);
                    jsonDrawing.put("color",mks.color);
                    jsonDrawing.put("brush",mks.brush);
                    jsonPageDrawing.put(jsonDrawing);
                }
                jsonMarkups.put("page",pageMarkup);
                jsonMarkups.put("data",jsonPageDrawing);
                jsonArrayDrawAllPages.put(pageMarkup.intValue(),jsonMarkups);
            }
        } catch (Exception e) {
            return null;
        }

        return jsonArrayDrawAllPages.toString();

    }

    /**
     * Flattens every markup into one object keyed by markup id, so an id used on two pages or
     * under two types keeps only the entry written last. chapter, note and the type char aren't
     * written; parseData rebuilds note and type from the type string. org.json drops a key whose
     * value is null, so a null date, text, start or end is omitted. Returns null on any failure.
     */
    public String toJSON() {
        try {
            JSONObject jsonDataItem;
            JSONObject jsonArrayData = new JSONObject();

            Set<Integer> keys = this.markups.keySet();
            Iterator<Integer> it = keys.iterator();
            while (it.hasNext()) {
                Integer pageMarkup = it.next();
                Markup data = this.markups.get(pageMarkup);
                Iterator<String> itType = data.markupType.keySet().iterator();
                while (itType.hasNext()) {
                    String markupType = itType.next();
                    MarkupType markupTypeData = data.markupType.get(markupType);
                    Iterator<String> itMarkupId = markupTypeData.markupData.keySet().iterator();
                    while (itMarkupId.hasNext()){
                        String markupId = itMarkupId.next();

                        MarkupData dataItem = markupTypeData.markupData.get(markupId);

                        jsonDataItem = new JSONObject();
                        jsonDataItem.put("type", markupType);
                        jsonDataItem.put("page", pageMarkup);
                        jsonDataItem.put("date", dataItem.date);
                        jsonDataItem.put("text", dataItem.text);
                        jsonDataItem.put("start", dataItem.start);
                        jsonDataItem.put("end", dataItem.end);
                        if (dataItem.rect != null) {
                            jsonDataItem.put("left", dataItem.rect.left);
                            jsonDataItem.put("top", dataItem.rect.top);
                            jsonDataItem.put("right", dataItem.rect.right);
                            jsonDataItem.put("bottom", dataItem.rect.bottom);
                        }
                        jsonArrayData.put(markupId,jsonDataItem);
                    }
                }
            }

            JSONObject json = new JSONObject();
            json.put("data",jsonArrayData);
            json.put("date",this.lastPageDate);
            json.put("page", this.lastPage);
            json.put("read", this.read);


            return json.toString();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Reads the array built by drawMarkupsToJSON into markupsDraw, replacing each page it finds.
     * An element that isn't an object, such as a padding null, is skipped on its own. So is a
     * drawing missing page, points, shape, color or brush. Unparseable text is ignored.
     */
    private void parseMarkupsDrawData(String jsonStr){
        if (jsonStr==null) return;
        JSONArray jsonArray;
        try {
            jsonArray = new JSONArray(jsonStr);

            JSONObject jsonObjMarkups;
            JSONArray jsonObjData;
            JSONObject jsonObjDrawing;

            for (int i=0;i<jsonArray.length();i++) {
                try {
                    jsonObjMarkups = jsonArray.getJSONObject(i);
                    int page = jsonObjMarkups.getInt("page");
                    ArrayList<MarkupDrawData> markups = new ArrayList<MarkupDrawData>();
                    jsonObjData = jsonObjMarkups.getJSONArray("data");
                    for (int j=0;j<jsonObjData.length();j++) {
                        try {
                            jsonObjDrawing = jsonObjData.getJSONObject(j);
                            // Each drawing's own page overwrites the outer value, so the
                            // collection is stored under the last drawing's page, or under the
                            // entry's page when data is empty.
                            page = jsonObjDrawing.getInt("page");
                            JSONArray jsonPoints = jsonObjDrawing.getJSONArray("points");
                            float[] points = new float[jsonPoints.length()];
                            for (int p=0;p<jsonPoints.length();p++){
                                points[p] = (float)jsonPoints.getDouble(p);
                            }
                            String shape = jsonObjDrawing.getString("shape");
                            String color = jsonObjDrawing.getString("color");
                            String brush = jsonObjDrawing.getString("brush");
                            MarkupDrawData mks = new MarkupDrawData();
                            mks.page = page;
                            mks.points = points;
                            mks.shape = shape;
                            mks.color = color;
                            mks.brush = brush;
                            markups.add(mks);
                        } catch (Exception e) {

                        }

                    }
                    this.markupsDraw.put(page,markups);
                } catch (Exception e) {

                }
            }
        } catch (Exception e) {

        }
    }

    /**
     * Rebuilds the page, type and id tree from the object written by toJSON. Values that aren't
     * objects are skipped. type and page are required: a missing one ends parsing there, and later
     * entries and the top-level fields go unread. text, start and end default to an empty string
     * and date to null.
     */
    private void parseData(String json)
    {
        if (json == null) return;
        try {
            JSONObject jsonObj = new JSONObject(json);

            JSONObject jsonData = jsonObj.getJSONObject("data");

            Iterator<String> iter = jsonData.keys();
            while (iter.hasNext()) {
                String key = iter.next();
                Object value = jsonData.get(key);
                if (value instanceof JSONObject) {
                    JSONObject jsonDataItem = jsonData.getJSONObject(key);
                    String markupType = jsonDataItem.getString("type");
                    int page = jsonDataItem.getInt("page");
                    String text = "";
                    String start = "";
                    String end = "";
                    Long date = null;
                    try {
                        text = jsonDataItem.getString("text");
                    } catch (Exception e){}
                    try {
                        start = jsonDataItem.getString("start");
                    } catch (Exception e){}
                    try {
                        end = jsonDataItem.getString("end");
                    } catch (Exception e){}
                    try {
                        date = jsonDataItem.getLong("date");
                    } catch (Exception e){}
                    RectF rect = null;
                    try {
                        // All four edges are needed, each rounded to four decimals, so 0.123456
                        // becomes 0.1235; a missing edge leaves rect null.
                        float left = (float)Math.round(jsonDataItem.getDouble("left") * 10000.0) / 10000.0f;
                        float top = (float)Math.round(jsonDataItem.getDouble("top") * 10000.0) / 10000.0f;
                        float right = (float)Math.round(jsonDataItem.getDouble("right") * 10000.0) / 10000.0f;
                        float bottom = (float)Math.round(jsonDataItem.getDouble("bottom") * 10000.0) / 10000.0f;
                        rect = new RectF(left,top,right,bottom);
                    } catch (Exception ignored){}
                    MarkupData markData = new MarkupData();
                    // Only the note type gets the 'N' marker and a true note flag; every other
                    // type keeps 0 and false.
                    markData.type = 0;
                    if (markupType.equals(Markup.NOTE)){
                        markData.type = 'N';
                    }
                    markData.page = page;
                    markData.date = date;
                    markData.text = text;
                    markData.start = start;
                    markData.end = end;
                    markData.rect = rect;
                    markData.note = markupType.equals(Markup.NOTE);

                    Markup markup;
                    // Page and type containers are created on first use; an id already present
                    // under them is overwritten.
                    if (this.markups.containsKey(page)){
                        markup = this.markups.get(page);
                    } else {
                        markup = new Markup();
                        this.markups.put(page,markup);
                    }

                    MarkupType markupTypeC;
                    if (markup.markupType.containsKey(markupType)){
                        markupTypeC = markup.markupType.get(markupType);
                    } else {
                        markupTypeC = new MarkupType();
                        markup.markupType.put(markupType,markupTypeC);
                    }

                    markupTypeC.markupData.put(key,markData);
                }
            }
            // Read after all entries, so any failure above leaves these three fields unchanged;
            // they are read in this order, so a missing page also leaves read unchanged.
            this.lastPageDate = jsonObj.getLong("date");
            this.lastPage = jsonObj.getInt("page");
            this.read = jsonObj.getInt("read");

        } catch (Exception e) {
        }
    }

}
