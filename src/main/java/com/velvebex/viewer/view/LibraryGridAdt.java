/*
 * Adapts a list of BookInfo records to cover cells in a library grid. set_books filters the list
 * and turns each kept book into a SnatchItem holding its display state, cover type, sizes and a
 * cloned BookInfo, then refreshes the grid. getView binds each item to a LibraryGridItem cell and
 * skips the bind when a recycled cell already shows that same item. The cell inflater is static,
 * so every adapter instance uses the inflater of the most recently constructed one.
 */
package com.velvebex.viewer.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.syrilin.qbooks.R;
import com.velvebex.viewer.model.BookInfo;
import com.velvebex.viewer.util.PublicationStorage;

import java.io.File;
import java.util.List;
import java.util.Vector;

/**
 * Class that manages a view to adapt covers with data
 */
public class LibraryGridAdt extends BaseAdapter {
    protected static int clr_back = 0xFFCCCCCC;
    protected static int clr_text = 0xFF000044;
    private Context m_context;
    private Vector<SnatchItem> m_items = new Vector<SnatchItem>();
    private static LayoutInflater inflater = null;

    public LibraryGridAdt(Context context) {
        // Overwrites the static inflater that getView uses for all instances.
        inflater = LayoutInflater.from(context);
        m_context = context;
    }

    @Override
    public long getItemId(int arg0) {
        // Every position reports id 0.
        return 0;
    }

    @Override
    public Object getItem(int position) {
        return m_items.get(position);
    }

    /**
     * One grid entry, built only by set_books; as an inner class it holds a reference to its
     * adapter.
     */
    public class SnatchItem
    {
        public String m_id;
        public String m_idHeader;
        public String m_name;
        public BookInfo m_book;
        public CoverView.CoverType m_type;
        public CoverView.PublicationState m_state;
        public long m_size;
        public long m_idxsize;
        public long m_ressize;
    }

    private void insert_item(SnatchItem si)
    {
        m_items.add(si);
    }

    public void destroy()
    {
        m_items.clear();
    }

    public void refreshCovers(){

    }

    /**
     * A null books list gives an empty grid, a non-null restrictId keeps only the book with that
     * id, and justInstalled keeps only books whose id names an existing entry in publication
     * storage.
     */
    public void set_books(List<BookInfo> books, String restrictId, boolean justInstalled) {

        m_items.clear();
        if (books != null)
        {
            for(int i = 0;  i < books.size(); i++)
            {
                BookInfo sb = books.get(i);

                if (restrictId != null && !restrictId.equals(sb.id)) continue;

                if (justInstalled && !new File(PublicationStorage.getPublicationStorage(m_context), sb.id).exists())
                    continue;
                
                SnatchItem si = new SnatchItem();
                si.m_name = sb.title;
                si.m_id = sb.id;
                si.m_idHeader = sb.id;
                si.m_size = sb.size;
                si.m_idxsize = sb.idxsize;
                si.m_ressize = sb.ressize;

                // free publications
                if (sb.free)
                    si.m_state = CoverView.PublicationState.FREE;
                else
                    si.m_state = CoverView.PublicationState.NONE;

                // State 2 to 5 overrides the free flag set above, e.g. a free book with state 3
                // ends up SAMPLE; any other state keeps FREE or NONE.
                if (sb.state == 2)
                    si.m_state = CoverView.PublicationState.RENTING;
                else if (sb.state == 3)
                    si.m_state = CoverView.PublicationState.SAMPLE;
                else if (sb.state == 4)
                    si.m_state = CoverView.PublicationState.NEWS;
                else if (sb.state == 5)
                    si.m_state = CoverView.PublicationState.SOON;

                // Only type 2 gives a magazine cover; 1 and any unknown type fall back to a book
                // cover.
                if (sb.type == 1)
                    si.m_type = CoverView.CoverType.COVER_TYPE_BOOK;
                else if (sb.type == 2)
                    si.m_type =  CoverView.CoverType.COVER_TYPE_MAGAZINE;
                else si.m_type = CoverView.CoverType.COVER_TYPE_BOOK;
                
                // Each reload gives every item a new BookInfo object, and getView compares cells
                // to items by this identity to decide whether to bind again.
                si.m_book = sb.clone(); 

                insert_item(si);
            }
        }
        // Called even when no book passed the filters, so the grid also clears in that case.
        notifyDataSetChanged();
    }
 
    @Override
    public int getCount() {
        return m_items.size();
    }
 
    public View getView(int position, View convertView, ViewGroup parent) {
        // The cast needs the root of cover_lib_cell to be a LibraryGridItem.
        LibraryGridItem cell = (LibraryGridItem) convertView;
        if (convertView == null)
            cell = (LibraryGridItem) inflater.inflate(R.layout.cover_lib_cell, null);
        SnatchItem si = m_items.get(position);
        
        // A recycled cell that already shows this item is returned without set_book; a reload by
        // set_books gives new items, which are bound again. m_id must not be null.
        if (si.m_id.equals(cell.getBookId()) && si.m_book == cell.m_bookInfo)
    		return cell;
        
        // Binds every field of the item, replacing whatever the recycled cell showed before.
        cell.set_book(si.m_book, si.m_id, si.m_idHeader, si.m_name, si.m_type, si.m_state, si.m_size, si.m_idxsize, si.m_ressize);
 
        return cell;
    }
}
