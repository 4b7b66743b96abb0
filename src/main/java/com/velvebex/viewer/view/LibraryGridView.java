/*
 * Grid that owns its adapter and hands book lists to it, remembering the last path given so
 * getPath can return it.
 */
package com.velvebex.viewer.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

import com.velvebex.viewer.model.BookInfo;

import java.util.List;

public class LibraryGridView extends GridView {
	private LibraryGridAdt m_adt;
	private String m_cur;
	
	public LibraryGridView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		setAdapter( m_adt = new LibraryGridAdt(context) );
	}
	
	public void setBooks(List<BookInfo> books, String path, boolean saveCurrentPath)
	{
		m_cur = path;
		m_adt.set_books(books, path, saveCurrentPath);
	}
	
	public void setBooks(List<BookInfo> books, String path)
	{
		m_cur = path;
		// Same as the three-argument form with saveCurrentPath false.
		m_adt.set_books(books, path, false);
	}
	
	public void refreshCovers(){
		m_adt.refreshCovers();
	}
	
	public void close(){
		// Calls the adapter's destroy but keeps it attached and referenced, unlike destroy, which
		// detaches and drops it.
		m_adt.destroy();
	}
	
	public void destroy()
	{
		setAdapter(null);
		m_adt.destroy();
		m_adt = null;
	}
	
	public String getPath(){
		return m_cur;
	}
}
