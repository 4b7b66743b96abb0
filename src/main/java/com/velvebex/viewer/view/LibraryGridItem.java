/*
 * Shows one library entry in a grid: a cover, a title and a download badge whose text gives either
 * the total size in megabytes or a download percentage. set_book binds the entry and checks local
 * storage. A book counts as present only when the main file has the expected byte length, and so
 * does each .idx or .res companion file whose expected size is nonzero. The cover arrives
 * asynchronously through PublicationStorageLoader calling back OnLoad. Download progress arrives
 * through a local "loadBook" broadcast, registered in the constructor and unregistered in
 * page_destroy. The badge views are found only in set_book, so it must run before updateBook.
 */
package com.velvebex.viewer.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.text.Html;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.syrilin.qbooks.R;
import com.velvebex.viewer.model.BookInfo;
import com.velvebex.viewer.model.UrlType;
import com.velvebex.viewer.util.DownloadPublicationManager;
import com.velvebex.viewer.util.Language;
import com.velvebex.viewer.util.OnLoadListener;
import com.velvebex.viewer.util.PublicationStorage;
import com.velvebex.viewer.util.PublicationStorageLoader;
import com.velvebex.viewer.view.CoverView.CoverType;
import com.velvebex.viewer.view.CoverView.PublicationState;
import com.radaee.pdf.Page;

import java.io.File;

public class LibraryGridItem extends RelativeLayout implements OnLoadListener {
	static int TEXT_COLOR = 0xFFCCCCCC;
	private CoverView m_image;
	private RelativeLayout m_downloadState;
	private TextView m_downloadText;
	private Page m_page;
	private Bitmap m_bmp;
	private TextView m_name;
	private String m_id;
	private String m_path;
	private long m_size;
	/**
	 * Expected byte lengths of the .idx and .res companion files; zero means the book has no such
	 * file, and the storage checks then skip it.
	 */
	private long m_idxsize;
	private long m_ressize;	
	/**
	 * Bytes received so far for the main, .idx and .res files, kept apart because each broadcast
	 * reports one file's count; their sum drives the percentage.
	 */
	private long m_progress;
	private long m_progressIdx;
	private long m_progressRes;	
	private String m_idHeader;
	BookInfo m_bookInfo;
	private PublicationState m_state;
	private CoverType m_type;
	private boolean m_file_exist = false;
	private boolean m_cancel = false;
	private boolean m_downloadActive = false;
	/**
	 * True only when the book is fully stored and its BookInfo has requireUpdate set; updateBook
	 * clears it.
	 */
	private boolean m_update = false;
	
	public LibraryGridItem(Context context, AttributeSet attr)
	{
		super(context, attr);
		// Progress broadcasts are received from construction on, and page_destroy is the only
		// place that unregisters, so each item has to be destroyed to stop receiving.
		LocalBroadcastManager.getInstance(getContext()).registerReceiver(mMessageReceiver,
		      new IntentFilter("loadBook"));
	}
	
	public void bookDownload(){
		if (!m_file_exist){
			// Passes the three expected sizes taken from the last set_book or updateBook call.
			DownloadPublicationManager.startDownload(getContext(),m_id,m_size,m_idxsize,m_ressize);
		}
	}
	
	public BookInfo getBookInfo(){
		// A clone is returned so callers cannot change this item's BookInfo; page_destroy nulls
		// the info, so this must not be called after it.
		return m_bookInfo.clone();
	}	
	
	public boolean isBookDownload(){
		return (m_file_exist);
	}
	
	public boolean isDownloadActive(){
		return (m_downloadActive);
	}	
	
	public CoverType getType(){
		return m_type;
	}
	
	public String getBookId(){
		return (m_id);
	}
	
	public String getHeaderId(){
		return (m_idHeader);
	}
	
	public String get_name()
	{
		// The text was rendered from HTML by set_book, so the returned name carries no markup.
		return m_name.getText().toString();
	}
	
	public String getPath(){
		return (m_path);
	}
	
	public PublicationState getState(){
		return (m_state);
	}
	
	public boolean isUpdate(){
		return m_update;
	}
	
	protected synchronized void page_set() //for initializing only, not for reuse
	{
		// Only the cover and title views are looked up here; the badge views are found by
		// set_book.
		if( m_image == null )
		{
			m_image = (CoverView)findViewById(R.id.cover_image);
			m_name = (TextView)findViewById(R.id.cover_text);
		}
	}
	protected synchronized void page_destroy() 
	{
		// Ends the item's life: stops broadcasts, cancels any render on the page, releases the
		// cover view and bitmap, clears the book data and removes all child views.
		LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mMessageReceiver);
		m_cancel = true;
		if( m_page != null )
			m_page.RenderCancel();
		if( m_image != null ){
			m_image.destroy();
			m_image = null;
		}	
		if( m_bmp != null )
		{
			m_bmp.recycle();
			m_bmp = null;
		}	
		m_bookInfo = null;
		m_type = null;
		m_state = null;	
		removeAllViews();
	}
	protected void refreshCover(){
		// Sends the same cover request that set_book sends; the bitmap comes back through
		// OnLoad(String, Bitmap).
		PublicationStorageLoader ldr = PublicationStorageLoader.getInstance(this.getContext());
		UrlType tp = new UrlType();
		tp.id = m_id;
		tp.url = m_id;
		tp.type = PublicationStorage.PUBLICATION_COVER_FILE_TYPE;
		ldr.LoadUrl(tp, this);
	}
	
	/**
	 * Rebinds new info for the same id and puts the item in the not-downloaded state without
	 * checking storage: the badge shows again and the read and update marks clear. m_id, m_type
	 * and m_state are kept.
	 */
	public void updateBook(BookInfo info){
		m_downloadActive = false;
		m_file_exist = false;
		m_bookInfo = info;
		m_update = false;
		m_size = info.size;
		m_idxsize = info.idxsize;
		m_ressize = info.ressize;
		m_progress = 0;
		m_progressIdx = 0;
		m_progressRes = 0;		
		m_path = null;
		
		m_downloadState.setVisibility(View.VISIBLE);
		m_image.setIsRead(false);
		m_image.setIsUpdate(false);
		
		// The total rounds to whole megabytes, e.g. 50,000,000 + 1,000,000 + 2,000,000 bytes is
		// 53,000,000 / 1,048,576 ≈ 50.5, shown as 51 followed by " MB".
		String text = String.format(Language.getString(getContext(), R.string.DOWNLOAD_PENDING_PROGRESS),Math.round((m_size+m_idxsize+m_ressize) / 1024f/ 1024f));
		m_downloadText.setText(text + " MB");
		
		m_image.invalidate();	
	}
	
	/**
	 * Picks one of three layouts: group magazines hide the badge without checking storage, books
	 * in the SOON state hide it and count as absent, and all others are checked on disk.
	 */
	protected void set_book(BookInfo info, String id, String idh, String name, CoverType type, PublicationState state, long size, long sidx, long sres)
	{
		m_downloadActive = false;
		m_file_exist = false;
		m_bookInfo = info;
		m_type = type;
		m_id = id;
		m_idHeader = idh;
		m_size = size;
		m_idxsize = sidx;
		m_ressize = sres;	
		m_state = state; 
		m_progress = 0;
		m_progressIdx = 0;
		m_progressRes = 0;
		m_update = false;
		
		if( m_image == null ) 
		{
			m_image = (CoverView)findViewById(R.id.cover_image);
			m_image.destroy();
			m_image.invalidate();
		}
		else
			m_image.destroy();
		if( m_name == null )
			m_name = (TextView)findViewById(R.id.cover_text);
		// Titles may hold HTML markup, so they are rendered before display.
		m_name.setText(Html.fromHtml(info.title));
		
		if( m_downloadState == null )
			m_downloadState = (RelativeLayout)findViewById(R.id.download_state); 
		if( m_downloadText == null )
			m_downloadText = (TextView)findViewById(R.id.download_text); 
		if( m_type != CoverType.COVER_TYPE_GROUP_MAGAZINE ){
			if( m_state != PublicationState.SOON ){
				File file_book = new File(PublicationStorage.getPublicationStorage(getContext()),m_id);
				File file_idx = new File(PublicationStorage.getPublicationStorage(getContext()),m_id+".idx");
				File file_res = new File(PublicationStorage.getPublicationStorage(getContext()),m_id+".res");
				
				// E.g. with sizes 1000, 0 and 300, the book counts as present when the main file
				// is exactly 1000 bytes and the .res file exactly 300, whatever the .idx file
				// holds; a partial or longer file fails the check.
				if(file_book.exists() && m_size == file_book.length()
					&& (m_idxsize == 0 || (file_idx.exists() && m_idxsize == file_idx.length()))
					&& (m_ressize == 0 || (file_res.exists() && m_ressize == file_res.length())))
				{
					m_file_exist = true;
					m_path = file_book.getAbsolutePath();		
					m_downloadState.setVisibility(View.GONE);
					m_image.setIsRead(true);
				
					// The update mark is set only for a book that is already fully stored.
					if(m_bookInfo.requireUpdate){
						m_update = true;
						m_image.setIsUpdate(true);
					}
					else{
						m_update = false;
						m_image.setIsUpdate(false);
					}					
				}
				else{
					m_file_exist = false;
					m_path = null;		
					m_downloadState.setVisibility(View.VISIBLE);
					m_image.setIsRead(false);
					m_image.setIsUpdate(false);
				}
			}
			else{
				m_file_exist = false;
				m_path = null;
				m_downloadState.setVisibility(View.GONE);
				m_image.setIsRead(false);
				m_image.setIsUpdate(false);
			}
		}
		else{
			m_downloadState.setVisibility(View.GONE);
		}
		
		// The size text is set in every branch, so it is ready whenever the badge is shown.
		String text = String.format(Language.getString(getContext(), R.string.DOWNLOAD_PENDING_PROGRESS),Math.round((m_size+m_idxsize+m_ressize) / 1024f/ 1024f));
		m_downloadText.setText(text + " MB");
	
		PublicationStorageLoader ldr = PublicationStorageLoader.getInstance(this.getContext());
		UrlType tp = new UrlType();
		tp.id = m_id;
		tp.url = m_id;
		tp.type = PublicationStorage.PUBLICATION_COVER_FILE_TYPE;
		// Starts the asynchronous cover load keyed by the book id.
		ldr.LoadUrl(tp, this);
	}

	private synchronized void set_page(Page p, Bitmap b)
	{
		m_page = p;
		// A null bitmap leaves the current cover in place; a kept bitmap is recycled by
		// page_destroy.
		if( b != null)
		{
			m_bmp = b;
			m_image.setCover(m_type, b,m_state);
		}
	}
	@Override
	public void OnLoad()
	{
	}
	@Override
	public void OnLoad(String name, Bitmap bmp) 
	{
		// Only a cover whose name matches this item's current id is applied, so a late result from
		// another book's load is ignored.
		if( name.equals(this.m_id) )
		{
			set_page(null, bmp);
		}
	}
	
	/**
	 * Handles "loadBook" broadcasts, each carrying the url, id, status and byte count for one
	 * file's download; broadcasts for other ids return at once.
	 */
	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
    @Override
		public void onReceive(Context context, Intent intent) {
			String url = intent.getStringExtra("url");
			String loadId = intent.getStringExtra("id");
			String status = intent.getStringExtra("status");
			long progress = intent.getLongExtra("progress", 0);	
			
			if(!loadId.equals(m_id))
				return;

			File file_book = new File(PublicationStorage.getPublicationStorage(getContext()),m_id);
			File file_idx = new File(PublicationStorage.getPublicationStorage(getContext()),m_id+".idx");
			File file_res = new File(PublicationStorage.getPublicationStorage(getContext()),m_id+".res");
	
			// Storage is checked first on every broadcast, so once all files have their expected
			// sizes the item becomes downloaded whatever the status says.
			if(file_book.exists() && m_size == file_book.length()
						&& (m_idxsize == 0 || (file_idx.exists() && m_idxsize == file_idx.length()))
						&& (m_ressize == 0 || (file_res.exists() && m_ressize == file_res.length())))
			{
				m_downloadActive = false;
				m_file_exist = true;
				m_path = file_book.getAbsolutePath();		
				m_downloadState.setVisibility(View.GONE);
				m_image.setIsRead(true);
				m_image.invalidate();
				return;
			}
						
			// Group magazines show no badge, so their progress and results are not tracked.
			if(m_type == CoverType.COVER_TYPE_GROUP_MAGAZINE)
				return;
			
		  	if(status.equals(PublicationStorageLoader.DOWNLOAD_STATUS_START)){
		  		
				// The url suffix tells which file the count belongs to; a url ending in neither
				// .idx nor .res counts as the main file.
				if(url.endsWith(".idx"))
					m_progressIdx = progress;
				else if(url.endsWith(".res"))
					m_progressRes = progress;
				else 
					m_progress = progress;
				
				long progr = m_progressIdx + m_progressRes + m_progress;
				 			
				m_downloadActive = true;
		  		// Percentage over all three files together, e.g. 600 received of 1000 + 0 + 500
		  		// bytes gives 40; the float cast keeps the division from truncating to zero before
		  		// the multiply.
		  		String text = String.format(Language.getString(getContext(), R.string.DOWNLOAD_PROGRESS),(int)(((float)progr)/(m_size+m_idxsize+m_ressize)*100));
		  		m_downloadText.setText(text + "%");
		  		
		  	}
		  	else if(status.equals(PublicationStorageLoader.DOWNLOAD_STATUS_SUCCESSFUL)){
		  		// On success the data sits in temp files named with DOWNLOAD_TEMP_EXT; the item is
		  		// marked downloaded first, then the files are moved into place.
		  		File tmp_file_book = new File(PublicationStorage.getPublicationStorage(getContext()),m_id+PublicationStorageLoader.DOWNLOAD_TEMP_EXT);
				File tmp_file_idx = new File(PublicationStorage.getPublicationStorage(getContext()),m_id+".idx"+PublicationStorageLoader.DOWNLOAD_TEMP_EXT);
				File tmp_file_res = new File(PublicationStorage.getPublicationStorage(getContext()),m_id+".res"+PublicationStorageLoader.DOWNLOAD_TEMP_EXT);
				file_book = new File(PublicationStorage.getPublicationStorage(getContext()),m_id);
				
				m_downloadActive = false;
				m_file_exist = true;
				m_path = file_book.getAbsolutePath();		
				m_downloadState.setVisibility(View.GONE);
				m_image.setIsRead(true);
				m_image.invalidate();
				
				// Replace the final files with the downloaded temporary ones
				if(tmp_file_book.length() > 0){
					// A temp file of length zero, which includes one that does not exist, leaves
					// the final file untouched.
					file_book = new File(PublicationStorage.getPublicationStorage(getContext()),m_id);
					file_book.delete();
					tmp_file_book.renameTo(file_book.getAbsoluteFile());
				}
				if(tmp_file_idx.length() > 0){
					file_idx = new File(PublicationStorage.getPublicationStorage(getContext()),m_id+".idx");
					file_idx.delete();
					tmp_file_idx.renameTo(file_idx.getAbsoluteFile());
				}
				if(tmp_file_res.length() > 0){
					file_res = new File(PublicationStorage.getPublicationStorage(getContext()),m_id+".res");
					file_res.delete();
					tmp_file_res.renameTo(file_res.getAbsoluteFile());
				}			
		  	}
		  	else if(status.equals(PublicationStorageLoader.DOWNLOAD_STATUS_ERROR)){
		  		// On error the badge goes back to the size text while the per-file progress
		  		// counters keep their values, and a short toast reports the failure.
		  		m_downloadActive = false;
		  		
		  		String text = String.format(Language.getString(getContext(), R.string.DOWNLOAD_PENDING_PROGRESS),Math.round((m_size+m_idxsize+m_ressize) / 1024f/ 1024f));
				m_downloadText.setText(text + " MB");	
				m_image.invalidate();
			
		  		String text_error = Language.getString(getContext(), R.string.DOWNLOAD_ERROR);
		  		Toast.makeText(getContext(), text_error, Toast.LENGTH_SHORT).show();
		  	}
		}
  };
}
