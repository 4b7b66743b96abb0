/*
 * Hosts a PDF viewer from the com.radaee library inside an Android view and draws the reader's own
 * annotations over it: notes, freehand and shape drawings, and per-page resource areas read from
 * an expansion zip. open() records the book and starts a background load of the user's annotation
 * data. Only when that load finishes does it build the viewer, open the document, fill the table
 * of contents and jump to the start page; close() tears the viewer down and starts a background
 * save. Annotations are kept as page fractions and turned into pixels using the page rectangles
 * that OnPDFPageDisplayed records on each draw, which the touch hit tests then reuse. Touch events
 * go first to drawing, then notes, then resource areas, and only then to the viewer; the drag
 * fields are shared by the drawing and note handlers.
 */
package com.evvoza.qbooks.reader;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.NinePatchDrawable;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.android.vending.expansion.zipfile.ZipResourceFile;
import com.syrilin.qbooks.R;
import com.velvebex.viewer.FontManager;
import com.velvebex.viewer.model.BookInfo;
import com.velvebex.viewer.model.Index;
import com.velvebex.viewer.model.Markup;
import com.velvebex.viewer.model.MarkupData;
import com.velvebex.viewer.model.MarkupDrawData;
import com.velvebex.viewer.model.MarkupType;
import com.velvebex.viewer.model.PublicationUserData;
import com.velvebex.viewer.model.ResourceMarkup;
import com.velvebex.viewer.util.Analytics;
import com.velvebex.viewer.util.Intersection;
import com.velvebex.viewer.util.Language;
import com.velvebex.viewer.util.MarkupDataPageComparator;
import com.velvebex.viewer.util.SyncronizeCalatog;
import com.radaee.pdf.Document;
import com.radaee.pdf.Global;
import com.radaee.view.PDFVPage;
import com.radaee.view.PDFView;
import com.radaee.view.PDFViewCurl;
import com.radaee.view.PDFViewDual;
import com.radaee.view.PDFViewHorz;
import com.radaee.view.PDFViewVert;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

/**
 * Acts as the viewer's listener, so the viewer calls back into this view for redraws, page
 * changes, taps, search results and per-page overlay drawing.
 */
public class PDFReader extends View implements PDFView.PDFViewListener, AdapterView.OnItemClickListener {
    /**
     * Pending background action: LOAD_DATA, SAVE_DATA, or null when none; serviceResult reads it
     * to pick what to finish and then sets it back to null.
     */
    private Integer currentAction = null;
    private Document m_doc = null;
    private PDFView m_viewer = null;
    private int m_style = -1;
    /**
     * Size saved by lockResize(true) and handed back to the viewer by lockResize(false).
     */
    private boolean m_lock_resize = false;
    private int m_save_w = 0;
    private int m_save_h = 0;
    private ViewGroup loading;
    public static BookInfo BOOK_INFO;
    /**
     * Per-book annotation store: created in open() when absent, filled by the LOAD task, written
     * by the SAVE task, and set to null when the save started by close() completes.
     */
    public static PublicationUserData PUBLICATION_DATA;
    private SeekBar seek_bar;
    private TextView page_text;
    private EditText scale_edit = null;
    private ToggleButton btn_note;
    private ImageButton btn_draw;
    private Button btn_bin;
    /**
     * m_cur_page is updated by pageChanged, m_init_page waits until the load finishes, and m_pages
     * only feeds the total in the page label.
     */
    private int m_cur_page = 0;
    private int m_init_page = 0;
    private int m_pages = 0;
    private TypedValue typedValue = new TypedValue();
    private Resources.Theme theme;
    /**
     * Action codes passed to ServiceCatalogTask and stored in currentAction.
     */
    private static int SAVE_DATA = 1;
    private static int LOAD_DATA = 0;
    private int m_goto_pageno = -1;
    /**
     * Table of contents built from the document outline once loading finishes; set to null by
     * close().
     */
    public static Index[] INDEX;
    /**
     * Set by the attribute constructor; the static navigation, zoom and mode methods act on it, so
     * such a view must have been built first.
     */
    private static PDFReader _instance;
    /**
     * Last search terms and options, kept so onClickPage and OnPDFFound can start the same search
     * again.
     */
    private String findStr = "";
    private boolean matchCase = false;
    private boolean wholeWord = true;
    /***************** DRAG VARIABLES **********************/
    private int startDragX = 0;
    private int startDragY = 0;
    private int dragX = 0;
    private int dragY = 0;
    private int dragPage = 0;
    private int dragMarkupState = 0;// 0 - >No marcado 1- >Click 2- >Draging 3- >Nuevo
    /**
     * Drawing being built while a finger is down in draw mode; it is null outside a draw session
     * and during erasing.
     */
    private MarkupDrawData dragMarkupDrawData = null;
    /**
     * Page-fraction x,y pairs of the drawing in progress; refreshMarkupsDraw fills it during
     * redraws, not the touch handler.
     */
    private ArrayList<Float> dragMarkupDrawDataPoints = null;
    /**
     * Note being created or touched; the note dialog works on it and resets it to null when it
     * closes.
     */
    private MarkupData dragMarkupData = null;
    /**
     * Movement in pixels that turns a touch on a note into a drag; starts at 10 and is replaced by
     * set_viewer.
     */
    private static float DRAG_PIXELS_MOVE = 10;
    /**
     * Note icon bounds placed at the origin; refreshMarkups sizes it, and the note handler uses it
     * to size the area redrawn while a note follows the finger.
     */
    private static Rect dragInvalidRect = new Rect();
    /**
     * Last on-screen rectangle of each displayed page, keyed by page number; filled while drawing
     * and read by every hit test and by note placement to turn pixels into page fractions.
     */
    private Map<Integer, RectF> pageRect = new Hashtable<Integer, RectF>();
    /**
     * Resource areas per page, cached only after that page's JSON entry was read from the
     * expansion file.
     */
    private Map<Integer, List<ResourceMarkup>> resourceMarkups = new Hashtable<Integer, List<ResourceMarkup>>();
    /**
     * Resource area under the finger at ACTION_DOWN; it opens only if ACTION_UP lands on the same
     * area.
     */
    private ResourceMarkup selectedResourceMarkup = null;
    /**
     * Display modes loaded from the config in open() and saved whenever they change.
     */
    private static boolean _isNocturneMode = false;
    private static boolean _isVerticalMode = false;
    private static String CONFIG_NOCTURNE = "confignocturnemode";
    private static String CONFIG_VIEW_MODE = "configviewmode";
    private static int VIEW_MODE_VERTICAL = 1;
    private static int VIEW_MODE_HORIZONTAL = 0;
    private LockableScrollView m_scroll = null;
    /**
     * Current drawing tool choices; they are applied to a new drawing when the finger lifts and
     * used to preview it while drawing.
     */
    String draw_shape = MarkupDrawData.ShapeHand;
    String draw_brush = MarkupDrawData.BrushPencil1;
    String draw_color = MarkupDrawData.Color1;

    /**
     * Unlike the attribute constructor, this one leaves _instance, focus and keep-screen-on
     * untouched.
     */
    public PDFReader(Context context) {
        super(context);
    }

    /**
     * Registers this view as _instance, so the newest view inflated from a layout is the one the
     * static methods drive.
     */
    public PDFReader(Context context, AttributeSet attrs) {
        super(context, attrs);
        _instance = this;
        this.setFocusable(true);
        this.setKeepScreenOn(true);
    }

    /**
     * Replaces the viewer with one of the given layout and keeps the document and the position at
     * the view's top-left. Style 1 is horizontal, 2 is curl, 3 is dual with all flags false, 4 and
     * 6 are dual with a false flag only for page 0, and anything else is vertical. Styles 3, 4 and
     * 6 read the page count from m_doc, so it must already be set.
     */
    public void set_viewer(int style) {
        if (style == m_style) return;
        PDFView viewer = this.m_viewer;
        Document doc = null;
        PDFView.PDFPos pos = null;
        // On the first call there is no viewer, so doc stays null and the new viewer is not opened
        // here; serviceResult opens it after this returns.
        if (viewer != null) {
            doc = this.m_doc;
            pos = viewer.vGetPos(0, 0);
            this.m_viewer.vClose();
        }
        switch (style) {
            case 1:
                PDFViewHorz vh = new PDFViewHorz(this.getContext());
                vh.vSetDirection(false);
                this.m_viewer = vh;
                break;
            case 2:
                this.m_viewer = new PDFViewCurl(this.getContext());
                break;
            case 3: {
                PDFViewDual vd = new PDFViewDual(this.getContext());
                int pageCount = this.m_doc.GetPageCount();
                // One flag per page, all false.
                boolean[] flags = new boolean[pageCount];
                for (int i = 0; i < pageCount; i++) flags[i] = false;
                vd.vSetLayoutPara(null, flags, false, false);
                this.m_viewer = vd;
            }
            break;
            case 4:
            case 6: {
                PDFViewDual vd = new PDFViewDual(this.getContext());
                int pageCount = this.m_doc.GetPageCount();
                boolean[] flags = new boolean[pageCount];
                // False only for the first page and true for every other page.
                for (int i = 0; i < pageCount; i++) flags[i] = (i != 0);
                vd.vSetLayoutPara(null, flags, false, false);
                this.m_viewer = vd;
            }
            break;
            default:
                this.m_viewer = new PDFViewVert(this.getContext());
                break;
        }
        if (this.m_viewer != null) {
            if (doc != null) this.m_viewer.vOpen(doc, 10, 0, this);
            // The view's current size is applied before the old position is restored, so the new
            // layout has real dimensions.
            this.m_viewer.vResize(this.getWidth(), this.getHeight());
            if (pos != null)
                this.m_viewer.vSetPos(pos, 0, 0);
        }
        // Recomputed from 14 dp on every call; applyDimension multiplies by the display density,
        // so density 3 gives 42 pixels.
        DRAG_PIXELS_MOVE = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 14, getResources().getDisplayMetrics());
    }

    /**
     * Flattens the outline tree into lstOutlines in reading order: each entry, then its children
     * one level deeper, then its following siblings at the same level. For A with child A1 and
     * sibling B, the list is A at level 0, A1 at level 1 and B at level 0. A destination below 0
     * leaves the entry's page at its default.
     */
    private void setIndexOutlines(Document doc, Document.Outline outline, List<Index> lstOutlines, int level) {
        Index itemOutline = new Index();
        itemOutline.label = outline.GetTitle();
        itemOutline.level = level;
        int myDest = outline.GetDest();
        if (myDest > -1) itemOutline.page = myDest;
        lstOutlines.add(itemOutline);

        Document.Outline child = outline.GetChild();
        if (child != null)
            setIndexOutlines(doc, child, lstOutlines, level + 1);

        Document.Outline next = outline.GetNext();
        if (next != null)
            setIndexOutlines(doc, next, lstOutlines, level);
    }

    /**
     * These setters hand in widgets from the activity's layout; pageChanged, OnPDFPageChanged and
     * the zoom methods write to them, and the touch handlers read the note and draw buttons.
     */
    public void setLoading(ViewGroup loading) {
        this.loading = loading;
    }

    public void setSeekBar(SeekBar bar) {
        this.seek_bar = bar;
    }

    public void setPageTextView(TextView text) {
        this.page_text = text;
    }

    public void setScaleEditText(EditText scale_text) {
        this.scale_edit = scale_text;
    }

    /**
     * Used only for the total shown in the page label.
     */
    public void setNumPages(int numPages) {
        this.m_pages = numPages;
    }

    public void setNoteButton(ToggleButton button) {
        btn_note = button;
    }

    public void setDrawButton(ImageButton button) {
        btn_draw = button;
    }

    /**
     * Tapping the bin button asks for confirmation before erasing drawings; see clearAll.
     */
    public void setBinButton(Button button) {
        btn_bin = button;
        btn_bin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearAll();
            }
        });
    }

    
    public void setDrawShape(String name) {
        draw_shape = name;
    }

    public void setDrawBrush(String name) {
        draw_brush = name;
    }

    public void setDrawColor(String name) {
        draw_color = name;
    }

    public Index[] getIndex() {
        return INDEX;
    }

    protected void onConfigurationChanged (Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

    }
    public PDFView get_viewer() {
        return this.m_viewer;
    }

    /**
     * The else pairs with the inner if, so false hides the loading view; nothing happens when no
     * loading view was set.
     */
    private void showLoading(boolean active) {
        if (loading != null) if (active) loading.setVisibility(VISIBLE);
        else loading.setVisibility(GONE);
    }

    /**
     * Only records state and starts the LOAD task; the viewer, the outline index and the jump to
     * initialPage all happen in serviceResult once the load finishes. The saved nocturne and
     * view-mode settings are read here, so the viewer built later follows them.
     */
    public void open(Document m_doc, BookInfo bookInfo, int initialPage) {
        showLoading(true);
        m_init_page = initialPage;
        BOOK_INFO = bookInfo;
        // An existing store is reused, not replaced; a new one for this book is made only when the
        // field is null.
        if (PUBLICATION_DATA == null) PUBLICATION_DATA = new PublicationUserData(bookInfo.id);
        if (LibraryAct.CONFIG.contains(CONFIG_NOCTURNE)) _isNocturneMode = LibraryAct.CONFIG.getBoolean(CONFIG_NOCTURNE);
        if (LibraryAct.CONFIG.contains(CONFIG_VIEW_MODE)) {
            int viewMode = LibraryAct.CONFIG.getInt(CONFIG_VIEW_MODE);
            if (viewMode == VIEW_MODE_HORIZONTAL) _isVerticalMode = false;
            else if (viewMode == VIEW_MODE_VERTICAL) _isVerticalMode = true;
        }
        this.m_doc = m_doc;
        // currentAction must be set before the task starts, because serviceResult uses it to
        // choose the load branch.
        currentAction = LOAD_DATA;
        new ServiceCatalogTask().execute(currentAction);
        ResourceMarkup.readResources(getContext(), BOOK_INFO.id);
    }

    /**
     * Closes the viewer and drops the document and outline, then starts a save when annotation
     * data exists; when that save completes, serviceResult sets PUBLICATION_DATA to null.
     */
    public void close() {
        if (this.m_viewer != null) this.m_viewer.vClose();
        if (this.m_doc != null) this.m_doc = null;
        this.m_viewer = null;
        INDEX = null;
        if (PUBLICATION_DATA != null) {
            currentAction = SAVE_DATA;
            new ServiceCatalogTask().execute(currentAction);
        }
        showLoading(false);
    }

    @Override
    protected void onSizeChanged(int newWidth, int newHeight, int oldWidth, int oldHeight) {
        super.onSizeChanged(newWidth, newHeight, oldWidth, oldHeight);
        PDFView viewer = this.m_viewer;
        if (viewer == null) return;
        // The viewer is resized and set to scale 0, the value the double tap also uses to zoom
        // out. The page at the view's center is then centered in a posted runnable, so it runs on
        // a later turn of the main thread after this size change has been handled.
        this.m_viewer.vResize(newWidth, newHeight);
        this.m_viewer.vSetScale(0, 0, 0);
        int viewW = _instance.getWidth();
        int viewH = _instance.getHeight();
        viewW /= 2;
        viewH /= 2;
        final PDFView.PDFPos pos = this.m_viewer.vGetPos(viewW, viewH);
        if (pos != null) {
            post(new Runnable() {
                public void run() {
                    m_viewer.vCenterPageDirect(pos.pageno);
                    invalidate();
                }
            });
        }
    }

    @Override
    public void computeScroll() {
        PDFView viewer = this.m_viewer;
        if (viewer == null) return;
        this.m_viewer.vComputeScroll();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // All page drawing is done by the viewer, which calls back OnPDFPageDisplayed for each
        // page so the annotations can be drawn over it.
        if (this.m_viewer != null)
            this.m_viewer.vDraw(canvas);
    }

    @Override
    public boolean onTouchEvent(MotionEvent me) {
        // Handlers run in priority order, and the first that claims the event ends the chain.
        // Outside draw mode, the note handler always records dragPage on ACTION_DOWN before the
        // resource handler runs, which is why the resource hit test can rely on dragPage. When the
        // draw handler resets its state on ACTION_UP and returns false, the same event still
        // reaches the later handlers, which then find the shared state at 0.
        if (m_viewer == null) return false;

        if (onTouchEventDrawMarkup(me)) return true;
        else if (onTouchEventNoteMarkup(me)) return true;
        else if (onTouchEventResourceMarkup(me)) return true;
        return m_viewer.vTouchEvent(me);
    }
    /**
     * A resource area opens only if the finger goes down and comes up inside the same area; any up
     * or cancel after a hit is consumed and clears the selection. Lookups use dragPage and
     * pageRect, so the page must have been drawn and its areas cached.
     */
    private boolean onTouchEventResourceMarkup(MotionEvent me) {
        if (me.getActionMasked() == MotionEvent.ACTION_DOWN) {
            selectedResourceMarkup = hitTestResourceMarkup(dragPage, (int) me.getX(), (int) me.getY());
            if(selectedResourceMarkup!=null) return true;
        }
        if (me.getActionMasked() == MotionEvent.ACTION_UP && selectedResourceMarkup != null) {
            if(selectedResourceMarkup == hitTestResourceMarkup(dragPage,(int) me.getX(),(int) me.getY())){
                Log.i("","OPEN ResourceMarkup");
                ResourceMarkup.openResource(getContext(),selectedResourceMarkup.markupId);
                selectedResourceMarkup=null;
               return true;
            }
            selectedResourceMarkup=null;
            return true;
        }
        if (me.getActionMasked() == MotionEvent.ACTION_CANCEL && selectedResourceMarkup != null) {
            selectedResourceMarkup=null;
            return true;
        }
        return false;
    }


    /**
     * Active only while the draw button is selected. ACTION_DOWN always sets state 3, so a draw
     * session stays in state 3 until the finger lifts. The points themselves are added by
     * refreshMarkupsDraw during each redraw that invalidate() triggers. Returns true while a
     * session is active, so the viewer does not pan under the finger.
     */
    private boolean onTouchEventDrawMarkup(MotionEvent me) {
        if (btn_draw.isSelected() == false) return false;
        if (me.getActionMasked() == MotionEvent.ACTION_DOWN) {
            // dragPage falls back to the current page when no page lies under the finger.
            PDFView.PDFPos pos = m_viewer.vGetPos((int) me.getX(), (int) me.getY());
            if (pos != null)
                dragPage = pos.pageno;
            else {
                dragPage = m_cur_page;
            }


            // The start and current positions begin equal; refreshMarkupsDraw later moves the
            // start to the last drawn position on every redraw.
            startDragX = dragX = (int) (me.getX());
            startDragY = dragY = (int) (me.getY());
            dragMarkupState = 3;
            dragMarkupDrawData = new MarkupDrawData();
            dragMarkupDrawDataPoints = new ArrayList<Float>();
            // Starting an area removes the first area already stored for that page.
            if (draw_shape.equals(MarkupDrawData.ShapeArea)) removeShapeAreaFromPage(dragPage);
            else if (draw_shape.equals(MarkupDrawData.ShapeErase)) {
                // In erase mode nothing is drawn: the drawing under a small cross around the touch
                // is removed from the page list, and the changed list is stored again through
                // putPageDrawMark. dragMarkupDrawData is then set to null, which stops
                // refreshMarkupsDraw from collecting points and makes the drop save nothing.
                dragMarkupDrawData = hitTestMarkupDraw(dragPage, dragX, dragY);
                if (dragMarkupDrawData != null) {
                    Collection<MarkupDrawData> markups = null;
                    if (PUBLICATION_DATA != null && PUBLICATION_DATA.markupsDraw != null)
                        markups = PUBLICATION_DATA.markupsDraw.get(dragPage);
                    if (markups != null) {
                        markups.remove(dragMarkupDrawData);
                        putPageDrawMark(dragMarkupDrawData,false);
                    }
                }
                dragMarkupDrawData = null;
            }
            invalidate();
        }
        //DRAGING
        if (me.getActionMasked() == MotionEvent.ACTION_MOVE) {
            if (dragMarkupState == 1)
                if (Math.abs(startDragX - me.getX()) > DRAG_PIXELS_MOVE || Math.abs(startDragY - me.getY()) > DRAG_PIXELS_MOVE) {
                    dragMarkupState = 2;
                }
            // Each move stores the finger position and asks for a redraw, and the redraw turns
            // that position into a point.
            if (dragMarkupState == 2 || dragMarkupState == 3) {
                dragX = (int) (me.getX());
                dragY = (int) (me.getY());
                invalidate();
                // Erasing tests the segment from the previous move position to this one, so a fast
                // swipe still hits strokes it crosses between events; at most one drawing is
                // removed per move.
                if (draw_shape.equals(MarkupDrawData.ShapeErase)) {
                    dragMarkupDrawData = hitTestMarkupDraw(dragPage, startDragX, startDragY, dragX, dragY);
                    if (dragMarkupDrawData != null) {
                        Collection<MarkupDrawData> markups = null;
                        if (PUBLICATION_DATA != null && PUBLICATION_DATA.markupsDraw != null)
                            markups = PUBLICATION_DATA.markupsDraw.get(dragPage);
                        if (markups != null) {
                            markups.remove(dragMarkupDrawData);
                            putPageDrawMark(dragMarkupDrawData,false);
                        }
                    }
                    dragMarkupDrawData = null;
                    // Advancing the start makes the next move test only the newly covered stretch.
                    startDragX = dragX;
                    startDragY = dragY;
                }
            }
        }
        //DROP
        if (me.getActionMasked() == MotionEvent.ACTION_UP || me.getActionMasked() == MotionEvent.ACTION_CANCEL) {
            // Only state 3 saves anything. A stroke is kept when it has more than two floats, so
            // at least two points, which means a plain tap that produced one point is dropped; the
            // tool choices are copied onto the drawing only at this point.
            if (dragMarkupState == 1 || dragMarkupState == 3) {
                if (dragMarkupState == 3) {//DRAW NEW DRAW
                    if (dragMarkupDrawData != null) {
                        dragMarkupDrawData.points = convertFloats(dragMarkupDrawDataPoints);
                        if (dragMarkupDrawData.points != null && dragMarkupDrawData.points.length > 2) {
                            dragMarkupDrawData.page = dragPage;
                            dragMarkupDrawData.brush = draw_brush;
                            dragMarkupDrawData.color = draw_color;
                            dragMarkupDrawData.shape = draw_shape;
                            Log.i("", "Crea New Markup");
                            putPageDrawMark(dragMarkupDrawData,true);
                        }
                    }
                }
            }
            // dragMarkupData is cleared too, because the drag fields are shared with the note
            // handler.
            dragMarkupData = null;
            dragMarkupState = 0;
            invalidate();
        }
        return dragMarkupState > 0;
    }

    /**
     * Creates, opens and deletes notes. With the note button checked, a tap creates a note at the
     * touch point (state 3); otherwise a tap on a note icon selects it (state 1), and moving
     * farther than DRAG_PIXELS_MOVE turns the tap into a drag (state 2). Lifting in state 1 or 3
     * opens the note dialog; lifting after a drag clears the state without moving or opening the
     * note.
     */
    private boolean onTouchEventNoteMarkup(MotionEvent me) {
        if (me.getActionMasked() == MotionEvent.ACTION_DOWN) {
            PDFView.PDFPos pos = m_viewer.vGetPos((int) me.getX(), (int) me.getY());
            if (pos != null)
                dragPage = pos.pageno;
            else {
                dragPage = m_cur_page;
            }
            if (btn_note.isChecked()) {
                dragX = (int) (me.getX());
                dragY = (int) (me.getY());
                dragMarkupState = 3;
                dragMarkupData = new MarkupData();
                // The new note is placed where the page was tapped, as fractions of the page.
                RectF tapped = pageRect.get(dragPage);
                if (tapped != null) {
                    // Example: a page drawn at left 100 and top 50, 400 by 600, tapped at (300,
                    // 350), gives the point (0.5, 0.5). If the page has not been drawn yet, the
                    // note's page stays null and putPageNoteMark later ignores it.
                    float left = (dragX - tapped.left) / tapped.width(), top = (dragY - tapped.top) / tapped.height();
                    dragMarkupData.page = dragPage;
                    dragMarkupData.rect = new RectF(left, top, left, top);
                }
                invalidate();
            } else {
                // Existing notes are hit-tested against their icon boxes on the page under the
                // finger.
                dragMarkupData = hitTestMarkup(dragPage, (int) me.getX(), (int) me.getY());
                if (dragMarkupData != null) {
                    startDragX = (int) (me.getX());
                    startDragY = (int) (me.getY());
                    dragMarkupState = 1;
                    Log.i("", "HIT MARKUP");
                } else {
                    dragMarkupState = 0;
                }
            }

        }
        if (me.getActionMasked() == MotionEvent.ACTION_MOVE) {
            if (dragMarkupState == 1)
                if (Math.abs(startDragX - me.getX()) > DRAG_PIXELS_MOVE || Math.abs(startDragY - me.getY()) > DRAG_PIXELS_MOVE) {
                    dragMarkupState = 2;
                }
            if (dragMarkupState == 2 || dragMarkupState == 3) {
                dragX = (int) (me.getX());
                dragY = (int) (me.getY());
                // Redraws from the view origin to the icon's far corner at the finger: a 40 by 40
                // icon at (200, 300) gives (0, 0, 240, 340).
                Rect invalidLocation = new Rect(dragInvalidRect);
                invalidLocation.union(dragX + invalidLocation.width(), dragY + invalidLocation.height());
                invalidate(invalidLocation);
            }
        }
        if (me.getActionMasked() == MotionEvent.ACTION_UP || me.getActionMasked() == MotionEvent.ACTION_CANCEL) {
            // The dialog, not this handler, ends the session: the state stays 1 or 3 until a
            // button or a cancel resets it, so the handler keeps returning true in the meantime.
            if (dragMarkupState == 1 || dragMarkupState == 3) {//OPEN NOTE
                Log.i("", "OPEN Markup");
                final Dialog dialog = new Dialog(getContext(), R.style.dialog_note_theme);
                dialog.setCancelable(true);
                dialog.setCanceledOnTouchOutside(true);
                dialog.setContentView(R.layout.dlg_note);
                final TextView noteTextView = (TextView) dialog.findViewById(R.id.note_txt_content);
                Button noteButton = (Button) dialog.findViewById(R.id.note_btn_ok);
                Button deleteNoteButton = (Button) dialog.findViewById(R.id.note_btn_trash);
                ImageButton dismissButton = (ImageButton) dialog.findViewById(R.id.btn_close);
                Typeface tf = FontManager.getInstance(null).getFontStyle(FontManager.FONT_FACE.TitilliumText25L003);
                noteButton.setTypeface(tf);
                deleteNoteButton.setTypeface(tf);
                // One listener serves all three buttons; the close button matches neither id, so
                // it only resets the state and dismisses the dialog.
                View.OnClickListener clickListener = new View.OnClickListener() {
                    public void onClick(View v) {
                        if (v.getId() == R.id.note_btn_ok) {
                            // State 3 means the note was just placed and must be inserted;
                            // otherwise the existing note's text and date are updated in place.
                            if (dragMarkupState == 3) {//CREA NUEVO
                                Log.i("", "Crea New Markup");
                                putPageNoteMark(dragMarkupData, noteTextView.getText().toString(),true,false);
                                btn_note.setChecked(false);
                                Analytics.sendEvent(getContext(),"Libro/"+BOOK_INFO.title, Analytics.DIMENSION_EXTRAS,null,"Libros","Nota","A\u00f1adir",false);
                            } else {
                                Log.i("", "Edita Markup");
                                putPageNoteMark(dragMarkupData, noteTextView.getText().toString(),false,false);
                                Analytics.sendEvent(getContext(),"Libro/"+BOOK_INFO.title, Analytics.DIMENSION_EXTRAS,null,"Libros","Nota","Editar",false);
                            }
                            saveMarkups();
                        } else if (v.getId() == R.id.note_btn_trash) {
                            // Deleting only clears the note's date and text; the entry stays in
                            // the map, and drawing, hit testing and the markup list all skip notes
                            // without a date.
                            putPageNoteMark(dragMarkupData,null,false,true);
                            saveMarkups();
                            Analytics.sendEvent(getContext(),"Libro/"+BOOK_INFO.title, Analytics.DIMENSION_EXTRAS,null,"Libros","Nota","Borrar",false);
                        }
                        invalidate();
                        dragMarkupData = null;
                        dragMarkupState = 0;
                        dialog.dismiss();
                    }
                };
                noteButton.setOnClickListener(clickListener);
                deleteNoteButton.setOnClickListener(clickListener);
                dismissButton.setOnClickListener(clickListener);
                // Back or a touch outside the dialog resets the shared state in the same way,
                // without saving.
                DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        dragMarkupData = null;
                        dragMarkupState = 0;
                        invalidate();
                    }
                };
                dialog.setOnCancelListener(onCancelListener);
                // Only an existing note has text to show; a new note starts empty.
                if (dragMarkupState != 3) {
                    noteTextView.setText(dragMarkupData.text);
                }
                dialog.show();
            } else if (dragMarkupState == 2) {
                // A drag only cancels the tap.
                dragMarkupData = null;
                dragMarkupState = 0;
                invalidate();
            }
        }
        return dragMarkupState > 0;
    }

    /**
     * Passes the search step straight to the viewer; does nothing before the viewer exists.
     */
    public void find(int what) {
        if (this.m_viewer != null)
            this.m_viewer.vFind(what);
    }

    /**
     * Stores the terms before starting, so onClickPage and OnPDFFound can restart the same search.
     */
    public void findStart(String text, boolean matchCase, boolean wholeWord) {
        if (this.m_viewer != null) {
            this.findStr = text;
            this.matchCase = matchCase;
            this.wholeWord = wholeWord;
            this.m_viewer.vFindStart(text, matchCase, wholeWord);
        }
    }
    /*****************  PDFViewLISTENER ***********************************************/
    public void OnPDFInvalidate(boolean post) {
        // postInvalidate may be called from any thread, while invalidate must run on the UI
        // thread; the viewer says which one it needs.
        if (post) postInvalidate();
        else invalidate();
    }

    public void OnPDFFound(boolean found) {
        // When nothing is found, the user is told and the same search is started again from the
        // stored terms.
        if (!found) {
            Toast.makeText(getContext(),Language.getString(getContext(),R.string.SEARCH_NO_RESULT),Toast.LENGTH_SHORT).show();
            this.m_viewer.vFindStart(findStr, matchCase, wholeWord);
        }
    }

    /**
     * Saves the page under the book id plus a _lastpage suffix, updates the seek bar, the label
     * and the bookmark state, then logs small steps. The label is 1-based: page 0 of 120 shows
     * 1/120, because page + 1 is added as numbers before the string is joined.
     */
    public void pageChanged(int page) {
        int previousPage = this.m_cur_page;
        LibraryAct.CONFIG.putInt(BOOK_INFO.id + "_lastpage", page);
        BookAct act = (BookAct) getContext();
        this.m_cur_page = page;
        seek_bar.setProgress(page);
        page_text.setText(page + 1 + "/" + m_pages);
        act.showBookmark(page);
        // Moves of one or two pages count as next or previous page: 5 to 7 is logged as next,
        // while 5 to 8 and backward jumps of three or more are not logged.
        if (page > previousPage) {
            if (page - previousPage <= 2) {
                Map<Integer, String> dimensions = new HashMap<Integer, String>();
                dimensions.put(1, "1");
                Analytics.sendEvent(getContext(),"Libro/"+BOOK_INFO.title, Analytics.DIMENSION_EXTRAS,dimensions,"Libros","P\u00e1gina siguiente",null,false);
            }
        } else if (page < previousPage && previousPage - page <= 2) {
            Map<Integer, String> dimensions = new HashMap<Integer, String>();
            dimensions.put(1, "1");
            Analytics.sendEvent(getContext(),"Libro/"+BOOK_INFO.title, Analytics.DIMENSION_EXTRAS,dimensions,"Libros","P\u00e1gina anterior",null,false);
        }
    }

    public void OnPDFShowPressed(float x, float y) {
    }

    @Override
    public boolean OnPDFSingleTapped(float x, float y) {
        // Tap zones are a margin of a quarter of the shorter side. On 1080 by 1920 the margin is
        // 270, so x above 810 goes forward, x below 270 goes back, and the middle toggles the
        // menu. Going forward uses the page at the middle of the right edge, so in a two-page
        // layout it moves past the right-hand page; going back uses m_cur_page.
        BookAct act = (BookAct) getContext();
        int w = this.getWidth();
        int h = this.getHeight();
        int m;
        if (h > w) m = w >> 2;
        else m = h >> 2;
        if (x > w - m) {
            PDFView.PDFPos pos = m_viewer.vGetPos(getWidth(), getHeight() / 2);
            int myPage = m_cur_page;
            if (pos != null)
                myPage = pos.pageno;
            goToPage(myPage + 1);
        } else if (x < m) {
            goToPage(m_cur_page - 1);
        } else
            act.showHideMenu();
        return true;
    }

    @Override
    public boolean OnPDFDoubleTapped(float x, float y) {
        // Double taps inside the left and right quarters of the width are consumed and ignored,
        // leaving those zones to page turns. A page that fits in the view is zoomed to
        // Global.zoomLevel around the tap; otherwise the scale is reset to 0 and the current page
        // is centered on a later main-thread turn.
        int w = this.getWidth();
        int h = this.getHeight();
        int m = w >> 2;
        if (x >= w - m || x <= m) return true;
        int view_w = this.m_viewer.vGetPage(m_cur_page).GetWidth();
        int view_h = this.m_viewer.vGetPage(m_cur_page).GetHeight();
        if (w >= view_w && h >= view_h)
            this.m_viewer.vSetScale(Global.zoomLevel, x, y);
        else {
            this.m_viewer.vSetScale(0, x, y);
            post(new Runnable() {
                public void run() {
                    m_viewer.vCenterPageDirect(m_cur_page);
                    invalidate();
                }
            });
        }
        // Shows the scale as a whole percent, truncated: 1.256 shows 125%.
        if (this.scale_edit != null)
            this.scale_edit.setText((int) (this.m_viewer.vGetScale() * 100) + "%");
        return true;
    }

    @Override
    public void OnPDFSelecting(Canvas canvas, int[] select_line_x, int[] select_line_y) {
    }

    @Override
    public void OnPDFSelectEnd() {
    }

    @Override
    public void OnPDFLongPressed(float x, float y) {
    }

    @Override
    public void OnPDFPageDisplayed(Canvas canvas, PDFVPage vpage) {
        // Runs for every page the viewer draws. vx, vy, vr and vb are the page's on-screen
        // rectangle; it is stored in pageRect, so touch hit tests use where the page was last
        // drawn. Overlays are drawn in the order resource areas, drawings, notes, and the shadow
        // last, stretched past the page by its own nine-patch padding.
        int vx = vpage.GetVX(m_viewer.vGetX());
        int vy = vpage.GetVY(m_viewer.vGetY());
        int vr = vx + vpage.GetWidth();
        int vb = vy + vpage.GetHeight();
        theme = getContext().getTheme();
        theme.resolveAttribute(R.attr.page_shadow, this.typedValue, true);
        final NinePatchDrawable npd = (NinePatchDrawable) getResources().getDrawable(this.typedValue.resourceId);
        Rect padding = new Rect();
        npd.getPadding(padding);
        npd.setBounds(new Rect(vx - padding.left, vy - padding.top, vr + padding.right, vb + padding.bottom));
        pageRect.put(vpage.GetPageNo(), new RectF(vx, vy, vr, vb));
        refreshResourceMarkups(canvas, vpage);
        refreshMarkupsDraw(canvas, vpage);
        refreshMarkups(canvas, vpage);
        npd.draw(canvas);
    }
    /**************** METODOS *************************************/
    public void onClickPage(int page) {
        // Jumps to the page, then ends the current search and starts it again with the stored
        // terms.
        m_viewer.vGotoPage(page);
        m_viewer.vFindEnd();
        m_viewer.vFindStart(findStr, matchCase, wholeWord);
    }

    /**
     * Static, so it acts on _instance; the page number is passed to the viewer unchecked, such as
     * m_cur_page - 1 on the first page.
     */
    public static void goToPage(int page) {
        _instance.m_viewer.vGotoPage(page);
        _instance.invalidate();
    }

    public void goToNextPage() {
        // Like the right tap zone, counts from the page at the middle of the right edge.
        PDFView.PDFPos pos = m_viewer.vGetPos(getWidth(), getHeight() / 2);
        int myPage = m_cur_page;
        if (pos != null)
            myPage = pos.pageno;
        ++myPage;
        goToPage(myPage);
    }

    public void goToPriorPage() {
        goToPage(m_cur_page - 1);
    }

    /**
     * Sets the zoom, recenters the current page and refreshes the percent label, all on _instance.
     */
    public static void setScale(float scale) {
        _instance.m_viewer.vSetScale(scale, 0, 0);
        _instance.m_viewer.vCenterPageDirect(_instance.m_cur_page);
        _instance.invalidate();
        if (_instance.scale_edit != null)
            _instance.scale_edit.setText((int) (_instance.m_viewer.vGetScale() * 100) + "%");
    }

    public static void decScale() {
        float scale = _instance.m_viewer.vGetScale();
        // Steps by 0.10 from the viewer's current scale, for example 1.5 to 1.4, then recenters as
        // setScale does.
        scale -= 0.10f;
        _instance.m_viewer.vSetScale(scale, 0, 0);
        _instance.m_viewer.vCenterPageDirect(_instance.m_cur_page);
        _instance.invalidate();
        if (_instance.scale_edit != null)
            _instance.scale_edit.setText((int) (_instance.m_viewer.vGetScale() * 100) + "%");
    }

    public static void incScale() {
        float scale = _instance.m_viewer.vGetScale();
        // Mirror of decScale, adding 0.10.
        scale += 0.10f;
        _instance.m_viewer.vSetScale(scale, 0, 0);
        _instance.m_viewer.vCenterPageDirect(_instance.m_cur_page);
        _instance.invalidate();
        if (_instance.scale_edit != null)
            _instance.scale_edit.setText((int) (_instance.m_viewer.vGetScale() * 100) + "%");
    }

    public static void nocturneMode(boolean active) {
        // Only a change is saved and applied; it sets the library's global dark mode, and
        // serviceResult sets that global again from the saved value on each load.
        if (_isNocturneMode != active) {
            LibraryAct.CONFIG.putBoolean(CONFIG_NOCTURNE, active);
            _isNocturneMode = active;
            Global.dark_mode = active;
            _instance.invalidate();
        }
    }

    public static boolean isNocturneMode() {
        return _isNocturneMode;
    }

    /**
     * The new mode is saved to the config at once, but the viewer and _isVerticalMode change only
     * when a viewer exists; without one it returns false, and the saved mode takes effect on the
     * next open(). The page at the view's center is found before the old viewer closes and is
     * centered in the new one.
     */
    public static boolean switchViewMode(boolean vertical) {
        boolean ret = false;
        if (_isVerticalMode != vertical) {
            if (vertical) LibraryAct.CONFIG.putInt(CONFIG_VIEW_MODE, VIEW_MODE_VERTICAL);
            else LibraryAct.CONFIG.putInt(CONFIG_VIEW_MODE, VIEW_MODE_HORIZONTAL);
            if (_instance.m_viewer != null) {
                PDFView viewer = _instance.m_viewer;
                Document doc = _instance.m_doc;
                int viewW = _instance.getWidth();
                int viewH = _instance.getHeight();
                viewW /= 2;
                viewH /= 2;
                final PDFView.PDFPos pos = viewer.vGetPos(viewW, viewH);
                _instance.m_viewer.vClose();
                if (vertical)
                    _instance.m_viewer = new PDFViewVert(_instance.getContext());
                else {
                    // Same two-page layout as style 6 in set_viewer.
                    PDFViewDual vd = new PDFViewDual(_instance.getContext());
                    int pageCount = doc.GetPageCount();
                    boolean[] flags = new boolean[pageCount];
                    for (int i = 0; i < pageCount; i++) flags[i] = (i != 0);
                    vd.vSetLayoutPara(null, flags, false, false);
                    _instance.m_viewer = vd;
                }
                // Opened with the same arguments as in set_viewer, not with the shadow padding
                // that serviceResult uses.
                if (doc != null) _instance.m_viewer.vOpen(doc, 10, 0, _instance);
                _instance.m_viewer.vResize(_instance.getWidth(), _instance.getHeight());
                if (pos != null)
                    _instance.m_viewer.vCenterPageDirect(pos.pageno);
                _isVerticalMode = vertical;
                ret = true;
            }
        }
        return ret;
    }

    public static boolean isVerticalMode() {
        return _isVerticalMode;
    }

    public void lockResize(boolean lock_resize) {
        // Locking keeps the current size; unlocking resizes the viewer back to that saved size,
        // not to the view's present size.
        if (this.m_lock_resize == lock_resize) return;
        this.m_lock_resize = lock_resize;
        if (lock_resize) {
            this.m_save_w = this.getWidth();
            this.m_save_h = this.getHeight();
        } else {
            this.m_viewer.vResize(this.m_save_w, this.m_save_h);
        }
    }

    @Override
    public void OnPDFPageChanged(int page) {
        // Ignored once the document is dropped or closed. In vertical mode the side scroll view is
        // shown and moved using the difference between the page's layout position and its
        // on-screen position, together with the full document size; in two-page mode it is hidden.
        if (this.m_doc == null || !this.m_doc.IsOpened()) return;
        if (this.m_scroll != null) {
            if (isVerticalMode()) {
                this.m_scroll.setVisibility(VISIBLE);
                PDFVPage vpage = this.m_viewer.vGetPage(page);
                int dx = vpage.GetX() - vpage.GetVX(this.m_viewer.vGetX());
                int dy = vpage.GetY() - vpage.GetVY(this.m_viewer.vGetY());
                m_scroll.scrollTo(dx, dy, this.m_viewer.vGetDocW(), this.m_viewer.vGetDocH());
            } else
                this.m_scroll.setVisibility(GONE);
        }
        if (this.scale_edit != null)
            this.scale_edit.setText((int) (this.m_viewer.vGetScale() * 100) + "%");
        // Page bookkeeping and logging follow in pageChanged.
        pageChanged(page);
    }

    public int getCurrentPage() {
        return m_cur_page;
    }

    public void refreshResourceMarkups(Canvas canvas, PDFVPage vpage) {
        // Areas are stored as page fractions x, y, w and h and rounded to pixels: on a page at
        // left 100 and 500 wide, x 0.2 and w 0.1 give left 200 and right 250. An area with
        // drawable id 0 is filled with the area color instead of an image. Getting the page's list
        // may read the expansion file through getPageResourceMarkups.
        int vx = vpage.GetVX(m_viewer.vGetX());
        int vy = vpage.GetVY(m_viewer.vGetY());
        int vr = vx + vpage.GetWidth();
        int vb = vy + vpage.GetHeight();
        List<ResourceMarkup> markups = getPageResourceMarkups(vpage.GetPageNo());
        final RectF pageRect = new RectF(vx, vy, vr, vb);
        if (markups != null) {
            for (ResourceMarkup markup : markups) {
                int itemLeft = (int) Math.round(markup.x * pageRect.width()) + vx;
                int itemTop = (int) Math.round(markup.y * pageRect.height()) + vy;
                int itemRight = (int) Math.round(markup.w * pageRect.width()) + itemLeft;
                int itemBottom = (int) Math.round(markup.h * pageRect.height()) + itemTop;
                Rect itemRect = new Rect(itemLeft, itemTop, itemRight, itemBottom);
                if (markup.getDrawableId() != 0) {
                    BitmapDrawable drawable = (BitmapDrawable) getResources().getDrawable(markup.getDrawableId());
                    drawable.setBounds(itemRect);
                    drawable.draw(canvas);
                } else {//CUSTOM SHAPE
                    Paint localPaint = new Paint();
                    RectF destRectF = new RectF(itemRect);
                    localPaint.setAntiAlias(true);
                    localPaint.setColor(getResources().getColor(R.color.areacolor));
                    canvas.drawRect(destRectF, localPaint);
                }
            }
        }
    }

    /**
     * Unboxes into a new array with the same length and order; an empty list gives an empty array.
     */
    public static float[] convertFloats(List<Float> floats) {
        float[] ret = new float[floats.size()];
        for (int i = 0; i < ret.length; i++) ret[i] = floats.get(i);
        return ret;
    }

    /**
     * Point halfway between two points: (0, 0) and (4, 2) give (2, 1).
     */
    private PointF midPointBtw(PointF p1, PointF p2) {
        return new PointF(p1.x + (p2.x - p1.x) / 2, p1.y + (p2.y - p1.y) / 2);
    }

    /**
     * Draws every stored drawing of the page and, during a draw session, records and previews the
     * stroke in progress.
     */
    public void refreshMarkupsDraw(Canvas canvas, PDFVPage vpage) {
        int vx = vpage.GetVX(m_viewer.vGetX());
        int vy = vpage.GetVY(m_viewer.vGetY());
        int vr = vx + vpage.GetWidth();
        int vb = vy + vpage.GetHeight();
        Collection<MarkupDrawData> markupsDraw = null;
        if (PUBLICATION_DATA != null && PUBLICATION_DATA.markupsDraw != null)
            markupsDraw = PUBLICATION_DATA.markupsDraw.get(vpage.GetPageNo());
        final RectF pageRect = new RectF(vx, vy, vr, vb);
        if (markupsDraw != null) {
            for (MarkupDrawData drawItem : markupsDraw) {
                // Points are cloned because drawPoints maps the array to pixels in place and would
                // otherwise overwrite the stored fractions.
                float[] dataF = drawItem.points.clone();
                drawPoints(canvas, vpage, dataF, vx, vy, drawItem.color, drawItem.shape, drawItem.brush);
            }
        }
        //CURRENT DRAGING DRAW
        if (btn_draw.isSelected()) {
            // Runs only for the page the stroke began on, and only once a stroke object exists, so
            // erase sessions add no points.
            if (dragMarkupState > 1 && dragMarkupDrawData != null && vpage.GetPageNo() == dragPage) {
                // The finger is clamped to the page, so recorded points stay between 0 and 1. Only
                // the rectangle's right and bottom, the clamped current finger position, are
                // recorded: on a page at left 100 and 500 wide, a finger at 350 gives x 0.5.
                int startDrawX = Math.max(vx, Math.min(vr, startDragX));
                int startDrawY = Math.max(vy, Math.min(vb, startDragY));
                int endDrawX = Math.max(vx, Math.min(vr, dragX));
                int endDrawY = Math.max(vy, Math.min(vb, dragY));
                Rect itemRect = new Rect(startDrawX, startDrawY, endDrawX, endDrawY);
                // Shapes other than freehand keep only two points: once a second pair exists,
                // indices 2 and 3 are overwritten with the latest position, so the list stays
                // start, end. Freehand appends a pair on every redraw.
                if (!draw_shape.equals(MarkupDrawData.ShapeHand) && dragMarkupDrawDataPoints.size() > 2) {
                    dragMarkupDrawDataPoints.set(2, (itemRect.right - vx) / pageRect.width());
                    dragMarkupDrawDataPoints.set(3, (itemRect.bottom - vy) / pageRect.height());
                } else {
                    dragMarkupDrawDataPoints.add((itemRect.right - vx) / pageRect.width());
                    dragMarkupDrawDataPoints.add((itemRect.bottom - vy) / pageRect.height());
                }
                float[] data = convertFloats(dragMarkupDrawDataPoints);
                // A single point is drawn only for an area, where it darkens the whole page; other
                // shapes wait for a second point.
                if (dragMarkupDrawDataPoints.size() > 2 || draw_shape.equals(MarkupDrawData.ShapeArea))
                    drawPoints(canvas, vpage, data, vx, vy, draw_color, draw_shape, draw_brush);
                // Moving the start here is what lets each redraw record only the newest position.
                startDragX = dragX;
                startDragY = dragY;
                if (dragMarkupState == 3 && dragMarkupDrawData.page == null) {
                    dragMarkupDrawData.page = vpage.GetPageNo();
                }
            }
        }
    }

    /**
     * Draws the note mark of each note on the page at its place, and the note being placed or
     * dragged at the finger.
     */
    public void refreshMarkups(Canvas canvas, PDFVPage vpage) {
        int vx = vpage.GetVX(m_viewer.vGetX());
        int vy = vpage.GetVY(m_viewer.vGetY());
        theme = getContext().getTheme();
        theme.resolveAttribute(R.attr.note_mark, this.typedValue, true);
        BitmapDrawable img = (BitmapDrawable) getResources().getDrawable(this.typedValue.resourceId);
        // The icon size goes into the shared dragInvalidRect, so the note handler can size the
        // area it redraws while dragging.
        dragInvalidRect.set(0, 0, img.getIntrinsicWidth(), img.getIntrinsicHeight());
        Collection<MarkupData> notes = getPageNoteMark(vpage.GetPageNo());
        if (notes != null) {
            for (MarkupData data : notes) {
                // Deleted notes, whose date is null, and notes that were never placed are skipped.
                if (data.date == null || data.rect == null) continue;
                // The icon's top-left corner sits at the note's fraction of the page: 0.5 of a
                // 400-pixel-wide page drawn at 100 gives 300.
                int px = vx + (int) (data.rect.left * vpage.GetWidth());
                int py = vy + (int) (data.rect.top * vpage.GetHeight());
                img.setBounds(px, py, px + img.getIntrinsicWidth(), py + img.getIntrinsicHeight());
                img.draw(canvas);
            }
        }
        if (dragMarkupData != null && (dragMarkupState == 2 || dragMarkupState == 3) && vpage.GetPageNo() == dragPage) {
            img.setBounds(dragX, dragY, dragX + img.getIntrinsicWidth(), dragY + img.getIntrinsicHeight());
            img.draw(canvas);
        }
    }

    /**
     * Turns x,y pairs given as page fractions into pixels and strokes them with the given tool.
     * Scaling and then translating maps (0.5, 0.25) on a 400 by 600 page at (50, 20) to (250,
     * 170). The data array is changed in place, so callers pass a copy. A color that matches none
     * of the seven names leaves Paint's default, black.
     */
    private void drawPoints(Canvas canvas, PDFVPage vpage, float[] data, int vx, int vy, String color, String shape, String brush) {//PRESET DATA NORMALIZED FROM 0 TO 1
        //Scale to vpage width and height
        Matrix m = new Matrix();
        m.setScale(vpage.GetWidth(), vpage.GetHeight());
        m.mapPoints(data);
        //Add offset position
        m = new Matrix();
        m.setTranslate(vx, vy);
        m.mapPoints(data);
        //PAINT

        Paint paint = new Paint();
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setAntiAlias(true);
        if (color.equals(MarkupDrawData.Color1))
            paint.setColor(getResources().getColor(R.color.draw_color1));
        else if (color.equals(MarkupDrawData.Color2))
            paint.setColor(getResources().getColor(R.color.draw_color2));
        else if (color.equals(MarkupDrawData.Color3))
            paint.setColor(getResources().getColor(R.color.draw_color3));
        else if (color.equals(MarkupDrawData.Color4))
            paint.setColor(getResources().getColor(R.color.draw_color4));
        else if (color.equals(MarkupDrawData.Color5))
            paint.setColor(getResources().getColor(R.color.draw_color5));
        else if (color.equals(MarkupDrawData.Color6))
            paint.setColor(getResources().getColor(R.color.draw_color6));
        else if (color.equals(MarkupDrawData.Color7))
            paint.setColor(getResources().getColor(R.color.draw_color7));
        Path path = new Path();
        // Stroke width is a fraction of the page width, 1% when the brush is unknown: Pencil1 on a
        // 1000-pixel page gives 4 pixels.
        float brushScale = 0.01f * vpage.GetWidth();
        if (brush.equals(MarkupDrawData.BrushPencil1))
            brushScale = 0.004f * vpage.GetWidth();
        else if (brush.equals(MarkupDrawData.BrushPencil2))
            brushScale = 0.009f * vpage.GetWidth();
        else if (brush.equals(MarkupDrawData.BrushPencil3))
            brushScale = 0.018f * vpage.GetWidth();
        else if (brush.equals(MarkupDrawData.BrushHighlight1))
            brushScale = 0.003f * vpage.GetWidth();
        else if (brush.equals(MarkupDrawData.BrushHighlight2))
            brushScale = 0.005f * vpage.GetWidth();
        else if (brush.equals(MarkupDrawData.BrushHighlight3))
            brushScale = 0.008f * vpage.GetWidth();
        paint.setStrokeWidth(brushScale);
        // Highlighters draw at half opacity.
        if (brush.equals(MarkupDrawData.BrushHighlight1) || brush.equals(MarkupDrawData.BrushHighlight2) || brush.equals(MarkupDrawData.BrushHighlight3))
            paint.setAlpha(128);
        if (shape.equals(MarkupDrawData.ShapeHand)) {
            if (brush.equals(MarkupDrawData.BrushPencil1) || brush.equals(MarkupDrawData.BrushPencil2) || brush.equals(MarkupDrawData.BrushPencil3)) {
                // Freehand pencil strokes are smoothed. Each stored point is a quadratic control
                // point and the curve runs to the midpoint between it and the next point, so the
                // path ends at the midpoint of the last two points rather than at the last point.
                path.moveTo(data[0], data[1]);//move to initial point
                for (int i = 2; i < data.length; i += 2) {
                    PointF midPoint = midPointBtw(new PointF(data[i - 2], data[i - 1]), new PointF(data[i], data[i + 1]));
                    path.quadTo(data[i - 2], data[i - 1], midPoint.x, midPoint.y);//currentPoint, endPoint
                }
            }
            if (brush.equals(MarkupDrawData.BrushHighlight1) || brush.equals(MarkupDrawData.BrushHighlight2) || brush.equals(MarkupDrawData.BrushHighlight3)) {
                // Highlighter strokes are thickened by drawing each segment again, shifted
                // diagonally both ways by brushScale - t; with brushScale 5 the shifts are 5, 4,
                // 3, 2 and 1, giving ten extra lines per segment.
                for (int i = 2; i < data.length; i += 2) {
                    for (float t = 0; t < brushScale; t++) {
                        path.moveTo(data[i - 2] - (brushScale - t), data[i - 1] - (brushScale - t));
                        path.lineTo(data[i] - (brushScale - t), data[i + 1] - (brushScale - t));
                        path.moveTo(data[i - 2] + (brushScale - t), data[i - 1] + (brushScale - t));
                        path.lineTo(data[i] + (brushScale - t), data[i + 1] + (brushScale - t));
                    }
                }
            }
        } else if (shape.equals(MarkupDrawData.ShapeLine) || shape.equals(MarkupDrawData.ShapeArrow)) {
            if (shape.equals(MarkupDrawData.ShapeArrow)) {
                // The head is first built pointing along +x at the end point, with barbs loffset
                // behind it and to either side, and is then rotated about the end point by the
                // line's angle. Negative angles get 360 added; a line drawn straight down gives
                // 90, which turns the head downward.
                float loffset = 3 * brushScale;
                double angulo = Math.atan2(data[3] - data[1], data[2] - data[0]);
                double ag = ((angulo / Math.PI) * 180);
                if (angulo > 0) ag = ag + 0;
                else ag = ag + 360;
                Matrix matRot = new Matrix();
                matRot.setRotate(((float) ag), data[2], data[3]);
                float[] arrowData = new float[6];
                arrowData[0] = data[2] - loffset;
                arrowData[1] = data[3] - loffset;
                arrowData[2] = data[2];
                arrowData[3] = data[3];
                arrowData[4] = data[2] - loffset;
                arrowData[5] = data[3] + loffset;
                if (brush.equals(MarkupDrawData.BrushHighlight1) || brush.equals(MarkupDrawData.BrushHighlight2) || brush.equals(MarkupDrawData.BrushHighlight3)) {
                    // The highlighter head is a stack of 2 * loffset triangles whose tips step
                    // back one pixel each, starting loffset past the end point. With brushScale 3,
                    // loffset is 9, giving 18 triangles with tips from 9 ahead of the end to 8
                    // behind it.
                    ArrayList<Float> tData = new ArrayList<Float>();
                    float px = data[2];
                    float py = data[3];
                    float data2[] = {px - loffset, py - loffset, px + loffset, py, px - loffset, py + loffset};
                    for (int z = 0; z < loffset * 2; z++) {
                        tData.add(data2[0]);
                        tData.add(data2[1]);
                        tData.add(data2[2] - z);
                        tData.add(data2[3]);
                        tData.add(data2[4]);
                        tData.add(data2[5]);
                    }
                    arrowData = convertFloats(tData);
                }
                matRot.mapPoints(arrowData);
                if (brush.equals(MarkupDrawData.BrushPencil1) || brush.equals(MarkupDrawData.BrushPencil2) || brush.equals(MarkupDrawData.BrushPencil3)) {
                    path.moveTo(arrowData[0], arrowData[1]);//move to initial point
                    path.lineTo(arrowData[2], arrowData[3]);
                    path.lineTo(arrowData[4], arrowData[5]);
                }
                if (brush.equals(MarkupDrawData.BrushHighlight1) || brush.equals(MarkupDrawData.BrushHighlight2) || brush.equals(MarkupDrawData.BrushHighlight3)) {
                    // Same count as the loop that built the triangles, at six floats per triangle.
                    for (int i = 0; i < loffset * 2; i++) {
                        path.moveTo(arrowData[i * 6], arrowData[i * 6 + 1]);
                        path.lineTo(arrowData[i * 6 + 2], arrowData[i * 6 + 3]);
                        path.lineTo(arrowData[i * 6 + 4], arrowData[i * 6 + 5]);
                    }
                }

            }
            // The shaft is added after the head, for both kinds of brush.
            if (brush.equals(MarkupDrawData.BrushPencil1) || brush.equals(MarkupDrawData.BrushPencil2) || brush.equals(MarkupDrawData.BrushPencil3)) {
                path.moveTo(data[0], data[1]);//move to initial point
                path.lineTo(data[2], data[3]);//endPoint
            }
            if (brush.equals(MarkupDrawData.BrushHighlight1) || brush.equals(MarkupDrawData.BrushHighlight2) || brush.equals(MarkupDrawData.BrushHighlight3)) {
                for (float t = 0; t < brushScale; t++) {
                    path.moveTo(data[0] - (brushScale - t), data[1] - (brushScale - t));
                    path.lineTo(data[2] - (brushScale - t), data[3] - (brushScale - t));
                    path.moveTo(data[0] + (brushScale - t), data[1] + (brushScale - t));
                    path.lineTo(data[2] + (brushScale - t), data[3] + (brushScale - t));
                }
            }
        } else if (shape.equals(MarkupDrawData.ShapeSquare)) {
            if (brush.equals(MarkupDrawData.BrushPencil1) || brush.equals(MarkupDrawData.BrushPencil2) || brush.equals(MarkupDrawData.BrushPencil3)) {
                // The square runs from the first corner through the other corners and back to the
                // start.
                path.moveTo(data[0], data[1]);//move to initial point
                path.lineTo(data[2], data[1]);
                path.lineTo(data[2], data[3]);
                path.lineTo(data[0], data[3]);
                path.lineTo(data[0], data[1]);
            }
            if (brush.equals(MarkupDrawData.BrushHighlight1) || brush.equals(MarkupDrawData.BrushHighlight2) || brush.equals(MarkupDrawData.BrushHighlight3)) {
                for (float t = 0; t < brushScale; t++) {
                    path.moveTo(data[0] - (brushScale - t), data[1] - (brushScale - t));
                    path.lineTo(data[2] - (brushScale - t), data[1] - (brushScale - t));
                    path.lineTo(data[2] - (brushScale - t), data[3] - (brushScale - t));
                    path.lineTo(data[0] - (brushScale - t), data[3] - (brushScale - t));
                    path.lineTo(data[0] - (brushScale - t), data[1] - (brushScale - t));
                    path.moveTo(data[0] + (brushScale - t), data[1] + (brushScale - t));
                    path.lineTo(data[2] + (brushScale - t), data[1] + (brushScale - t));
                    path.lineTo(data[2] + (brushScale - t), data[3] + (brushScale - t));
                    path.lineTo(data[0] + (brushScale - t), data[3] + (brushScale - t));
                    path.lineTo(data[0] + (brushScale - t), data[1] + (brushScale - t));
                }
            }
        } else if (shape.equals(MarkupDrawData.ShapeCircle)) {
            if (brush.equals(MarkupDrawData.BrushPencil1) || brush.equals(MarkupDrawData.BrushPencil2) || brush.equals(MarkupDrawData.BrushPencil3)) {
                // The ellipse is fitted inside the box spanned by the two stored corners.
                path.addOval(new RectF(data[0], data[1], data[2], data[3]), Path.Direction.CW);
            }
            if (brush.equals(MarkupDrawData.BrushHighlight1) || brush.equals(MarkupDrawData.BrushHighlight2) || brush.equals(MarkupDrawData.BrushHighlight3)) {
                for (float t = 0; t < brushScale; t++) {
                    path.addOval(new RectF(data[0] - (brushScale - t), data[1] - (brushScale - t), data[2] - (brushScale - t), data[3] - (brushScale - t)), Path.Direction.CW);
                    path.addOval(new RectF(data[0] + (brushScale - t), data[1] + (brushScale - t), data[2] + (brushScale - t), data[3] + (brushScale - t)), Path.Direction.CW);
                }
            }
        } else if (shape.equals(MarkupDrawData.ShapeArea)) {
            // Darken everything on the page outside the selected rectangle
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(getResources().getColor(android.R.color.black));
            paint.setAlpha(128);
            float px1 = data[0];
            float py1 = data[1];
            // With a single point the selection has no size, so the whole page is darkened. The
            // four bands overlap at the corners, but they are one path, all added clockwise and
            // filled once with the default winding rule, so the overlaps are not darkened twice.
            float px2 = data.length == 2 ? px1 : data[2];
            float py2 = data.length == 2 ? py1 : data[3];
            path.addRect(new RectF(vx, vy, vx + vpage.GetWidth(), Math.min(py1, py2)), Path.Direction.CW);
            path.addRect(new RectF(vx, vy, Math.min(px1, px2), vy + vpage.GetHeight()), Path.Direction.CW);
            path.addRect(new RectF(Math.max(px2, px1), vy, vx + vpage.GetWidth(), vy + vpage.GetHeight()), Path.Direction.CW);
            path.addRect(new RectF(vx, Math.max(py2, py1), vx + vpage.GetWidth(), vy + vpage.GetHeight()), Path.Direction.CW);
        }
        canvas.drawPath(path, paint);
    }

    /**
     * Swaps coordinates in place so the first corner is the top-left: (0.8, 0.2, 0.3, 0.6) becomes
     * (0.3, 0.2, 0.8, 0.6). Callers pass the stored points array, so the saved drawing is
     * reordered too; equal values are swapped with no effect.
     */
    private void orderRectPoints(float[] points) {
        if (Math.min(points[0], points[2]) == points[2]) {
            float oldP0 = points[0];
            points[0] = points[2];
            points[2] = oldP0;
        }
        if (Math.min(points[1], points[3]) == points[3]) {
            float oldP1 = points[1];
            points[1] = points[3];
            points[3] = oldP1;
        }
    }

    /**
     * Removes the first area drawing stored for the page and needs PUBLICATION_DATA to be set. The
     * break leaves the loop right after the removal, so the iterator is not advanced over the
     * changed collection.
     */
    private void removeShapeAreaFromPage(int page) {
        Collection<MarkupDrawData> markups = PUBLICATION_DATA.markupsDraw.get(page);
        if (markups == null) return;
        for (MarkupDrawData draw : markups) {
            if (draw.shape.equals(MarkupDrawData.ShapeArea)) {
                markups.remove(draw);
                putPageDrawMark(dragMarkupDrawData,false);
                break;
            }
        }
    }
    
    /**
     * Removes every drawing of the page, copying to an array first so removal does not disturb
     * iteration. It then stores the emptied list through putPageDrawMark, using a blank drawing
     * that carries only the page number.
     */
    private void removeAllDrawFromPage(int page) {
        Collection<MarkupDrawData> markups = PUBLICATION_DATA.markupsDraw.get(page);
        if (markups == null) return;
        MarkupDrawData[] mData = markups.toArray(new MarkupDrawData[0]);
        for (int j = 0; j < mData.length; j++) {
            markups.remove(mData[j]);
        }
        MarkupDrawData drawAll=new MarkupDrawData();
        drawAll.page=page;
        putPageDrawMark(drawAll,false);
        invalidate();
    }

    /**
     * Finds the drawing on a page crossed by the segment from (x1, y1) to (x2, y2) in view pixels.
     * Both ends are first turned into page fractions using the page's last drawn rectangle: on a
     * page at left 100 and 500 wide, x 350 becomes 0.5. Any area drawing on the page is returned
     * first, whatever the segment; otherwise drawings are tried newest first, so the one added
     * last wins. pageRect must already hold the page.
     */
    private MarkupDrawData hitTestMarkupDraw(int page, int x1, int y1, int x2, int y2) {
        float dx1 = x1 - (int) pageRect.get(page).left;
        float dy1 = y1 - (int) pageRect.get(page).top;
        float dx2 = x2 - (int) pageRect.get(page).left;
        float dy2 = y2 - (int) pageRect.get(page).top;
        dx1 = dx1 / pageRect.get(page).width();
        dy1 = dy1 / pageRect.get(page).height();
        dx2 = dx2 / pageRect.get(page).width();
        dy2 = dy2 / pageRect.get(page).height();
        PointF p1 = new PointF(dx1, dy1);
        PointF p2 = new PointF(dx2, dy2);
        Collection<MarkupDrawData> markups = PUBLICATION_DATA.markupsDraw.get(page);
        if (markups == null) return null;
        for (MarkupDrawData draw : markups) {
            if (draw.shape.equals(MarkupDrawData.ShapeArea)) return draw;
        }
        MarkupDrawData[] mData = markups.toArray(new MarkupDrawData[0]);
        for (int j = mData.length - 1; j >= 0; j--) {
            MarkupDrawData markupDraw = mData[j];
            if (markupDraw.points == null) continue;
            // Circles and squares have their stored corners reordered first, which also rewrites
            // the saved points.
            if (markupDraw.shape.equals(MarkupDrawData.ShapeCircle)) {
                orderRectPoints(markupDraw.points);
                PointF[] circleIntersectionPoints = Intersection.FindEllipseSegmentIntersections(new RectF(markupDraw.points[0], markupDraw.points[1], markupDraw.points[2], markupDraw.points[3]), p1, p2, true);
                if (circleIntersectionPoints.length > 0) return markupDraw;
            } else if (markupDraw.shape.equals(MarkupDrawData.ShapeSquare)) {
                orderRectPoints(markupDraw.points);
                PointF ps1 = new PointF(markupDraw.points[0], markupDraw.points[1]);
                PointF ps2 = new PointF(markupDraw.points[2], markupDraw.points[1]);
                PointF ps3 = new PointF(markupDraw.points[2], markupDraw.points[3]);
                PointF ps4 = new PointF(markupDraw.points[0], markupDraw.points[3]);
                if (Intersection.FindSegmentsIntersection(p1, p2, ps1, ps2) || Intersection.FindSegmentsIntersection(p1, p2, ps2, ps3) || Intersection.FindSegmentsIntersection(p1, p2, ps3, ps4) || Intersection.FindSegmentsIntersection(p1, p2, ps4, ps1))
                    return markupDraw;
            } else if (markupDraw.shape.equals(MarkupDrawData.ShapeLine) || markupDraw.shape.equals(MarkupDrawData.ShapeArrow)) {
                PointF ps1 = new PointF(markupDraw.points[0], markupDraw.points[1]);
                PointF ps2 = new PointF(markupDraw.points[2], markupDraw.points[3]);
                if (Intersection.FindSegmentsIntersection(p1, p2, ps1, ps2)) return markupDraw;
            } else if (markupDraw.shape.equals(MarkupDrawData.ShapeHand)) {
                // Freehand strokes test each pair of consecutive points as a segment.
                for (int k = 0; k < markupDraw.points.length - 2; k += 2) {
                    PointF ps1 = new PointF(markupDraw.points[k], markupDraw.points[k + 1]);
                    PointF ps2 = new PointF(markupDraw.points[k + 2], markupDraw.points[k + 3]);
                    if (Intersection.FindSegmentsIntersection(p1, p2, ps1, ps2))
                        return markupDraw;
                }
            }
        }
        return null;
    }

    /**
     * Tests a cross around a tap: a horizontal segment reaching 20 pixels on each side, then, if
     * that misses, a vertical one. A tap at (300, 400) tests (280, 400)-(320, 400) and then (300,
     * 380)-(300, 420).
     */
    private MarkupDrawData hitTestMarkupDraw(int page, int x1, int y1) {
        int ray = 20;
        MarkupDrawData xMarkupDraw = hitTestMarkupDraw(page, x1 - ray, y1, x1 + ray, y1);//X
        if (xMarkupDraw == null) xMarkupDraw = hitTestMarkupDraw(page, x1, y1 - ray, x1, y1 + ray);//Y
        return xMarkupDraw;
    }

    /**
     * Uses only the areas already cached by drawing, with truncated pixel bounds; the first area
     * in list order that contains the point is returned.
     */
    private ResourceMarkup hitTestResourceMarkup(int page, int x1, int y1) {
        List<ResourceMarkup> markups = resourceMarkups.get(page);
        if (markups == null) return null;
        for (ResourceMarkup markupL : markups) {
            int px = (int) pageRect.get(page).left + (int) (markupL.x * pageRect.get(page).width());
            int py = (int) pageRect.get(page).top + (int) (markupL.y * pageRect.get(page).height());
            Rect itemRect = new Rect(px, py, px +
                    (int) (markupL.w * pageRect.get(page).width()),
                    py + (int) (markupL.h * pageRect.get(page).height())
            );
            if(itemRect.contains(x1,y1)) return markupL;
        }
        return null;
    }

    /**
     * Returns the first dated note, in map order, whose icon box at its page position contains the
     * point; the box has the note icon's intrinsic size, the same box refreshMarkups draws.
     */
    private MarkupData hitTestMarkup(int page, int x, int y) {
        if (PUBLICATION_DATA == null) return null;
        MarkupData ret = null;
        Markup markups = PUBLICATION_DATA.markups.get(page);
        if (markups == null) return null;
        MarkupType markupsNote = markups.markupType.get(Markup.NOTE);
        if (markupsNote == null) return ret;
        if (!markupsNote.markupData.isEmpty()) {
            theme = getContext().getTheme();
            theme.resolveAttribute(R.attr.note_mark, this.typedValue, true);
            BitmapDrawable img = (BitmapDrawable) getResources().getDrawable(this.typedValue.resourceId);
            for (MarkupData data : markupsNote.markupData.values()) {
                if (data.date != null && data.rect != null && pageRect.get(page) != null) {
                    int px = (int) pageRect.get(page).left + (int) (data.rect.left * pageRect.get(page).width());
                    int py = (int) pageRect.get(page).top + (int) (data.rect.top * pageRect.get(page).height());
                    Rect itemRect = new Rect(px, py, px + img.getIntrinsicWidth(),
                            py + img.getIntrinsicHeight()
                    );
                    if (itemRect.contains(x, y)) {
                        return data;
                    }
                }
            }
        }
        return ret;
    }

    /**
     * Looks only at the first key of the page's bookmark map. The page counts as bookmarked when
     * that entry has a date, so an entry cleared by putPageBookMark(page, false) reads as not
     * bookmarked.
     */
    public boolean isPageBookMark(int page) {
        if (PUBLICATION_DATA == null) return false;

        Markup markups = PUBLICATION_DATA.markups.get(page);
        if (markups == null) return false;

        MarkupType markupsTypeBook = markups.markupType.get(Markup.BOOK_MARK);
        if (markupsTypeBook == null) return false;

        if (markupsTypeBook.markupData.isEmpty()) return false;
        String key = markupsTypeBook.markupData.keySet().toArray()[0].toString();

        return markupsTypeBook.markupData.get(key).date != null;

    }

    /**
     * Stores a dated bookmark, or a blank entry without a date to clear one, then saves and logs.
     * A page keeps a single bookmark key: an existing key is reused, and a new key is the time in
     * milliseconds, an underscore and a random whole number printed as a double, such as
     * 5000_42.0.
     */
    public void putPageBookMark(int page, Boolean bookMark) {
        Date date = new Date();
        Markup markupGroup = PUBLICATION_DATA.markups.get(page);
        MarkupData markupData = new MarkupData();
        if (bookMark) {
            markupData.date = date.getTime();
            markupData.page = page;
            markupData.type = 'B';
        }
        String dateStr = date.getTime() + "_" + Math.floor(Math.random() * 9999);
        if (markupGroup == null) {
            markupGroup = new Markup();
            MarkupType markupsTypeBook = new MarkupType();
            markupsTypeBook.markupData.put(dateStr, markupData);
            markupGroup.markupType.put(Markup.BOOK_MARK, markupsTypeBook);
        } else {
            MarkupType markupsTypeBook = markupGroup.markupType.get(Markup.BOOK_MARK);
            if (markupsTypeBook == null)
                markupsTypeBook = new MarkupType();
            else if (!markupsTypeBook.markupData.isEmpty()) {
                dateStr = markupsTypeBook.markupData.keySet().toArray()[0].toString();
            }
            markupsTypeBook.markupData.put(dateStr, markupData);
            markupGroup.markupType.put(Markup.BOOK_MARK, markupsTypeBook);
        }
        PUBLICATION_DATA.markups.put(page, markupGroup);
        saveMarkups();
        Analytics.sendEvent(getContext(),"Libro/"+BOOK_INFO.title, Analytics.DIMENSION_EXTRAS,null,"Libros","Marcador",null,false);
    }

    /**
     * Reads the page's areas from the entry named after the page number plus .json, such as
     * 3.json, in the book's expansion file, and caches them by page. When the entry stream is null
     * or reading fails, an empty list is returned and nothing is cached, so the file is tried
     * again on the next draw.
     */
    public List<ResourceMarkup> getPageResourceMarkups(int page) {
        List<ResourceMarkup> ret = resourceMarkups.get(page);
        if (ret == null) {
            ret = new ArrayList<ResourceMarkup>();
            String bookFile = ZipResourceFile.getResourceFileNameById(getContext(), BOOK_INFO.id);
            try {
                ZipResourceFile expansionFile = ZipResourceFile.getInstance(bookFile);
                InputStream is = expansionFile.getInputStream(page + ".json");
                if (is != null) {
                    ret = ResourceMarkup.readJsonStream(is);
                    resourceMarkups.put(page, ret);
                }
            } catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return ret;
    }

    /**
     * Returns the live values view of the page's note map, deleted notes included, or null when
     * the page has no notes.
     */
    public Collection<MarkupData> getPageNoteMark(int page) {
        Markup markups = null;
        if (PUBLICATION_DATA != null && PUBLICATION_DATA.markups != null)
            markups = PUBLICATION_DATA.markups.get(page);
        if (markups == null) return null;
        MarkupType markupsNote = markups.markupType.get(Markup.NOTE);
        if (markupsNote == null) return null;
        return markupsNote.markupData.values();
    }

    /**
     * Looks up a note by its map key, the generated time-and-random string.
     */
    public MarkupData getPageNoteMarkByUuid(int page, String uuid) {
        if (PUBLICATION_DATA == null) return null;
        Markup markups = PUBLICATION_DATA.markups.get(page);
        if (markups == null) return null;
        MarkupType markupsNote = markups.markupType.get(Markup.NOTE);
        if (markupsNote == null) return null;
        MarkupData note = markupsNote.markupData.get(uuid);
        return note;
    }

    /**
     * Stores a page's drawing list in the publication data. A new drawing is appended, and the
     * list is created when missing. With isNew false, the list the caller already changed is
     * stored again as it is, which may be null for a page without drawings. Drawings without a
     * page are ignored, and each call logs the shape.
     */
    public void putPageDrawMark(MarkupDrawData markupDraw,boolean isNew) {
        if (markupDraw == null) return;
        if (markupDraw.page == null) return;
        Integer page = markupDraw.page;
        Collection<MarkupDrawData> markupGroup = PUBLICATION_DATA.markupsDraw.get(page);
        if (isNew) {
            if (markupGroup == null) markupGroup = new ArrayList<MarkupDrawData>();
            markupGroup.add(markupDraw);
        }
        PUBLICATION_DATA.putDrawPage(page, markupGroup);
        Analytics.sendEvent(getContext(),"Libro/"+BOOK_INFO.title, Analytics.DIMENSION_EXTRAS,null,"Libros","Pincel",markupDraw.shape,false);
    }

    /**
     * Applies the dialog's result to a note. Delete clears the date and text and keeps the entry.
     * Edit refreshes the date and text in place and returns, since the object is already in the
     * map. Only a new note is inserted under a fresh key, and a note without a page, placed before
     * its page was drawn, is ignored.
     */
    public void putPageNoteMark(MarkupData markupData, String text, boolean isNew,boolean isDelete) {
        if (markupData == null) return;
        if (markupData.page == null) return;
        if (isDelete) {
            markupData.date = null;
            markupData.text = null;
            return;
        }
        Date date = new Date();
        markupData.date = date.getTime();
        markupData.text = text;
        markupData.type = 'N';
        if (!isNew) return;
        String dateStr = date.getTime() + "_" + Math.floor(Math.random() * 9999);
        Integer page = markupData.page;
        Markup markupGroup = PUBLICATION_DATA.markups.get(page);
        if (markupGroup == null) {
            markupGroup = new Markup();
            MarkupType markupsTypeNote = new MarkupType();
            markupsTypeNote.markupData.put(dateStr, markupData);
            markupGroup.markupType.put(Markup.NOTE, markupsTypeNote);
        } else {
            MarkupType markupsTypeNote = markupGroup.markupType.get(Markup.NOTE);
            if (markupsTypeNote == null) markupsTypeNote = new MarkupType();
            markupsTypeNote.markupData.put(dateStr, markupData);
            markupGroup.markupType.put(Markup.NOTE, markupsTypeNote);
        }
        PUBLICATION_DATA.markups.put(page, markupGroup);
    }
    
    /**
     * Keyed variant: with date null a new key is generated, otherwise the entry under that key is
     * replaced. With note false, a blank entry without a date is stored, which hides it like a
     * deleted note.
     */
    public void putPageNoteMark(int page, String date, String text, Boolean note) {
        //date is null if new note and need to be add, if date not null then edit note
        Date dateObj = new Date();
        Markup markupGroup = PUBLICATION_DATA.markups.get(page);
        MarkupData markupData = new MarkupData();
        if (note) {
            markupData.date = dateObj.getTime();
            markupData.text = text;
            markupData.page = page;
            markupData.type = 'N';
        }
        String dateStr = date == null ? dateObj.getTime() + "_" + Math.floor(Math.random() * 9999) : date;
        if (markupGroup == null) {
            markupGroup = new Markup();
            MarkupType markupsTypeNote = new MarkupType();
            markupsTypeNote.markupData.put(dateStr, markupData);
            markupGroup.markupType.put(Markup.NOTE, markupsTypeNote);
        } else {
            MarkupType markupsTypeNote = markupGroup.markupType.get(Markup.NOTE);
            if (markupsTypeNote == null)
                markupsTypeNote = new MarkupType();
            markupsTypeNote.markupData.put(dateStr, markupData);
            markupGroup.markupType.put(Markup.NOTE, markupsTypeNote);
        }
        PUBLICATION_DATA.markups.put(page, markupGroup);
    }

    /**
     * Collects every dated bookmark and note of all pages into one array ordered by
     * MarkupDataPageComparator, leaving out cleared entries; PUBLICATION_DATA must be set.
     */
    public static MarkupData[] getArrayMarkups() {
        List<MarkupData> markupDataList = new ArrayList<MarkupData>();
        if (PUBLICATION_DATA.markups.size() > 0) {
            Collection<Markup> markupCollection = PUBLICATION_DATA.markups.values();
            for (Markup group : markupCollection) {
                MarkupType[] theMarkupType = group.markupType.values().toArray(new MarkupType[0]);
                for (MarkupType type : theMarkupType) {
                    MarkupData[] theMarkups = type.markupData.values().toArray(new MarkupData[0]);
                    for (MarkupData data : theMarkups) {
                        if (data.date != null) {
                            markupDataList.add(data);
                        }
                    }
                }
            }
            if (markupDataList.size() > 0) {
                Collections.sort(markupDataList, new MarkupDataPageComparator());
            }
        }
        return markupDataList.toArray(new MarkupData[markupDataList.size()]);
    }

    /**
     * Before the viewer has a window size, the page is only remembered in m_goto_pageno instead of
     * being passed to the viewer.
     */
    public void PDFGotoPage(int page) {
        if (this.m_viewer.vGetWinH() > 0 && this.m_viewer.vGetWinW() > 0) {
            this.m_viewer.vGotoPage(page);
        } else {
            this.m_goto_pageno = page;
        }
    }

    /**
     * Starts a save without setting currentAction; when nothing else is pending, its completion
     * only hides the loading view and keeps PUBLICATION_DATA.
     */
    public void saveMarkups() {
        new ServiceCatalogTask().execute(SAVE_DATA);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
    }
    /***********************************************     ASYNC TASK   *******************************************/
    private class ServiceCatalogTask extends AsyncTask<Integer, Void, Integer> {

        /**
         * Runs off the UI thread: loads or saves the publication data for the action code, and
         * turns any exception into STATUS_FAIL after logging its message under the action's name.
         */
        protected Integer doInBackground(Integer... params) {
            int action = params[0];
            int result = SyncronizeCalatog.STATUS_OK;

            try {
                if (action == LOAD_DATA) {
                    PUBLICATION_DATA.load(BOOK_INFO.id);
                } else if (action == SAVE_DATA) {
                    PUBLICATION_DATA.save();
                }
            } catch (Exception e) {
                result = SyncronizeCalatog.STATUS_FAIL;
                String msg = e.getMessage();
                Log.e((action == LOAD_DATA ? "LOAD_DATA" : "SAVE_DATA"), msg != null ? msg : "");
            }
            return result;
        }

        /**
         * Runs on the UI thread after the background work, so serviceResult may touch views.
         */
        protected void onPostExecute(Integer result) {
            serviceResult(result);
        }
    }

    /**
     * Finishes whichever action currentAction names; a completion with currentAction null only
     * hides the loading view.
     */
    private void serviceResult(int result) {
        showLoading(false);
        if (currentAction == null) return;
            // After the load, the viewer is built in vertical or two-page mode from the saved
            // setting, dark mode is applied, and the document is opened with the larger of 4 and
            // the shadow's top padding as the second vOpen argument. The outline is then flattened
            // into INDEX, or, without an outline, INDEX gets one entry with the document title at
            // page 0, and the reader jumps to the start page.
            if (currentAction == LOAD_DATA) {
                currentAction = null;
                theme = getContext().getTheme();
                theme.resolveAttribute(R.attr.page_shadow, typedValue, true);
                final NinePatchDrawable npd = (NinePatchDrawable) getResources().getDrawable(this.typedValue.resourceId);
                Rect padding = new Rect();
                npd.getPadding(padding);
                Global.dark_mode = _isNocturneMode;
                set_viewer(_isVerticalMode ? 0 : 6);
                if (this.m_viewer != null) this.m_viewer.vOpen(this.m_doc, Math.max(4, padding.top), 0, this);
                m_viewer.vResize(this.getWidth(), this.getHeight());
                List<Index> lstOutlines = new ArrayList<Index>();
                final Document.Outline outline = this.m_doc.GetOutlines();
                if (outline != null) {
                    this.setIndexOutlines(this.m_doc, outline, lstOutlines, 0);
                    INDEX = lstOutlines.toArray(new Index[lstOutlines.size()]);
                } else {
                    INDEX = new Index[1];
                    INDEX[0] = new Index();
                    INDEX[0].label = this.m_doc.GetMeta("Title");
                    INDEX[0].page = 0;
                }
                onClickPage(m_init_page);
            } else if (currentAction == SAVE_DATA) {
                // close() is the only code that sets SAVE_DATA as the current action, so the store
                // is dropped once that save has run.
                currentAction = null;
                PUBLICATION_DATA = null;
            }
    }

    /**
     * Asks for confirmation, then erases all drawings on the current page. In the two-page viewer,
     * pages after the first also clear their partner: an even page clears the page before it and
     * an odd page the page after, so page 4 also clears 3 and page 5 also clears 6.
     */
    private void clearAll() {
        AlertDialog.Builder alert = new AlertDialog.Builder(getContext());
        alert.setTitle(Language.getString(getContext(), R.string.alert_erase_title));
        alert.setMessage(Language.getString(getContext(), R.string.draw_erase_all));
        alert.setIcon(android.R.drawable.ic_dialog_alert);
        alert.setPositiveButton(Language.getString(getContext(), R.string.AGREE), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                int currentPage=m_cur_page;
                PDFReader.this.removeAllDrawFromPage(currentPage);
                if (PDFReader._instance.m_viewer instanceof  PDFViewDual&&currentPage>0){//SEGUNDA PAGINA DUAL
                    if  (currentPage%2==0)currentPage--;
                    else currentPage++;
                    PDFReader.this.removeAllDrawFromPage(currentPage); 
                }
            }

        });
        alert.setNegativeButton(Language.getString(getContext(), R.string.CANCEL), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        alert.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface arg0) {
            }
        });

        alert.show();
    }

    /**
     * With a scroll view set, OnPDFPageChanged shows it and keeps it in step with the viewer in
     * vertical mode.
     */
    public void setScrollView(LockableScrollView scroll) {
        m_scroll = scroll;
    }
}
