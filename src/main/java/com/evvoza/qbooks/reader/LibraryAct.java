/*
 * Boots the reader app and then hosts its library screen. On first creation it applies the stored
 * colour theme and shows a welcome layout. A background thread then checks for a newer app
 * version, reconciles the stored catalog with the updated catalog held by SyncronizeCalatog
 * (deleting local files that no longer fit), and ends in the update dialog, the library view or
 * the login dialog. Taps on publications pass through viewer-version, download, free-space,
 * network, expiry and sync checks before reaching a download dialog, BookAct or WebViewActivity.
 * Static fields share config and catalog look with other classes, and static helpers route
 * in-publication links to other activities.
 */
package com.evvoza.qbooks.reader;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.webkit.URLUtil;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.syrilin.qbooks.R;
import com.google.analytics.tracking.android.EasyTracker;
import com.velvebex.viewer.FontManager;
import com.velvebex.viewer.model.BookInfo;
import com.velvebex.viewer.util.Analytics;
import com.velvebex.viewer.util.ConfigurationManager;
import com.velvebex.viewer.util.FileCache;
import com.velvebex.viewer.util.Language;
import com.velvebex.viewer.util.Notification;
import com.velvebex.viewer.util.PublicationStorage;
import com.velvebex.viewer.util.PublicationStorageLoader;
import com.velvebex.viewer.util.SupportUtils;
import com.velvebex.viewer.util.SyncronizeCalatog;
import com.velvebex.viewer.view.Alert3GDialogFragment;
import com.velvebex.viewer.view.BookInfoDialog;
import com.velvebex.viewer.view.CoverView;
import com.velvebex.viewer.view.DownloadDialogFragment;
import com.velvebex.viewer.view.LibraryGridItem;
import com.velvebex.viewer.view.LibraryView;
import com.velvebex.viewer.view.LibraryViewFragment;
import com.velvebex.viewer.view.LoginDialogFragment;
import com.velvebex.viewer.view.SingleDownloadDialogFragment;
import com.velvebex.viewer.view.UpdateDialogFragment;
import com.velvebex.viewer.view.UpdatePubDialogFragment;
import com.radaee.pdf.Global;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity stays the launcher target: closeUserSession relaunches it to rerun the whole
 * startup. onClick is empty, so the View.OnClickListener role does nothing here.
 */
public class LibraryAct extends FragmentActivity implements View.OnClickListener {
	
	/**
	 * Set only when back is pressed on the main fragment; onDestroy then ends the whole process
	 * with System.exit(0).
	 */
	private boolean _exit = false;
	/**
	 * Points at the newest instance; onDestroy clears it only if it still refers to the instance
	 * being destroyed, so an older instance never wipes a newer one.
	 */
	public static Context CONTEXT = null;
	/**
	 * Recreated on every onCreate and used from the startup thread as well as the UI thread.
	 */
	public static ConfigurationManager CONFIG = null;
	private LibraryView m_libPager;
	private LibraryViewFragment m_libChildFragment;
	/**
	 * Written in onCreate and again in checkUpdates; the startup thread compares it with the theme
	 * applied at creation to decide whether the activity must restart.
	 */
	public static int theme;
	public static String color;
	public static String language;
	public static String logourl;
	public static File logofile;
	/**
	 * Rebuilt by each checkUpdates from the JSON interface text stored in config; it is left empty
	 * if that JSON cannot be parsed.
	 */
	public static Map<String, String> interfaceText;
	 
	 /**
	  * onBackPressed reads this to choose between leaving the app and going back to the main
	  * fragment.
	  */
	 public int mCurrentType = 1;  
	 public static final int FRAGMENT_SEARCH = 2;  
	 public static final int FRAGMENT_MAIN = 1;
	 
	 
	 
	 /**
	  * When true, the free-space check before a single download is skipped.
	  */
	 private boolean isChromeOS=false;
    
    /**
     * Set by openDialogPubUpdate and openPublication; startDownloadPublication,
     * openNoUpdatePublication and cancelDownloadPublication all reset it to null after use.
     */
    private LibraryGridItem m_selectedGridItem = null; //Este se utiliza cuando hay una petición de grid, pero necesito mostrar dialogos de error previamente

	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        isChromeOS = SupportUtils.isChromeOS(this);
        CONTEXT = this;
        
        // Fonts are registered with the asset manager up front so views created later can look
        // them up by face.
        FontManager fontManager = FontManager.getInstance(getApplicationContext().getAssets());
        
        fontManager.addFontStyle(FontManager.FONT_FACE.TitilliumText25L003,"fonts/TitilliumText25L003.otf");
        fontManager.addFontStyle(FontManager.FONT_FACE.TitilliumText25L,    "fonts/TitilliumText25L.otf");

        
        // Must exist before the theme is read below and before the startup thread starts.
        CONFIG = new ConfigurationManager(this);
        
        // Initialises the com.radaee.pdf library with this activity before any publication can be
        // rendered.
        Global.Init(this);
    	SyncronizeCalatog.setInstance(this);
    	
    	LayoutInflater inflater = LayoutInflater.from(this);
    	RelativeLayout welcome = (RelativeLayout) inflater.inflate(R.layout.welcome, null);
    	
    	// Maps stored theme 1 to blue, 2 to green and 3 to yellow; any other value gets the base
    	// theme. setTheme has to run before setContentView for the styles to apply.
    	final int oldTheme = CONFIG.getInt(SyncronizeCalatog.USER_CATALOG_THEME);
    	theme = oldTheme;
    	
    	switch (oldTheme) {
        case 1:
        	setTheme(R.style.BaseThemeBlue);
        	break;
        case 2:
        	setTheme(R.style.BaseThemeGreen);
        	break;
        case 3:
        	setTheme(R.style.BaseThemeYellow);
        	break;
        default:
        	setTheme(R.style.BaseTheme);
            break;
        }
    	
    	setContentView(welcome);
    	
		// Listens for local "loadBook" broadcasts; the matching unregister is in onDestroy.
		LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
			      new IntentFilter("loadBook"));
    	 
    	final EasyTracker easyTracker = EasyTracker.getInstance(this);
    	
    	// The whole startup runs off the UI thread because it makes network calls (version check,
    	// catalog sync, logo download). Every dialog it opens is therefore posted back with
    	// runOnUiThread. The 500 ms sleep first lets the welcome screen appear.
    	Thread startLibrary = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					// no need to log
				}
				
				// Copies the tracker's client id parameter into Analytics for later events.
				Analytics.CLIENT_ID = easyTracker.get("&cid");
				
				// The counter stays 0 until a newer version is found; then it is stored as 1 and
				// grows by one each launch. Trace: launches store 2, 3, 4, 5, and the launch after
				// 5 resets it to 0. The version check therefore skips the four launches after a
				// notification and runs again on the fifth.
				int updateVersionDialog = 0;
				if (CONFIG.contains(SyncronizeCalatog.UPDATE_NOTIFICATION_KEY)) {
					updateVersionDialog = CONFIG.getInt(SyncronizeCalatog.UPDATE_NOTIFICATION_KEY);
				
					if (updateVersionDialog > 0) {
						if (updateVersionDialog < 5) {
							updateVersionDialog++;
							CONFIG.putInt(SyncronizeCalatog.UPDATE_NOTIFICATION_KEY, updateVersionDialog);
						} else {
							CONFIG.putInt(SyncronizeCalatog.UPDATE_NOTIFICATION_KEY, 0);
							updateVersionDialog = 0;
						}
					}
				}

				// The app version is only checked when no update notification is pending
				if (updateVersionDialog <= 0) {
					// If the package lookup fails, currentAPPVersion stays 0, so any positive
					// remote version raises the notification.
					int newAPPVersion = SyncronizeCalatog.appVersion();
					int currentAPPVersion = 0;

					try {
						currentAPPVersion = LibraryAct.this.getPackageManager().getPackageInfo(LibraryAct.this.getPackageName(), 0).versionCode;
					} catch (Exception e) {}

					if (newAPPVersion > currentAPPVersion) {
						CONFIG.putInt(SyncronizeCalatog.UPDATE_NOTIFICATION_KEY, 1);

						Notification.show(getApplicationContext());
					}
				}

				
				// A stored email marks a logged-in user; without one, only the login dialog is
				// shown.
				if(CONFIG.contains(SyncronizeCalatog.EMAIL_KEY)) {
					SyncronizeCalatog.getStoredCatalog();
					
					// checkUpdates reloads theme from config. If the synced catalog changed it,
					// the session is restarted so onCreate applies the new style.
					final List<BookInfo> bookInfos = checkUpdates();
					
					if(oldTheme == theme){
						
						// logofile is set to the cache path even when offline, so a previously
						// downloaded logo can still be shown. IO errors are ignored and leave that
						// path in place.
						if(logourl!=null && !logourl.equals("")){
							try {
								FileCache fcache = new FileCache(getApplicationContext());
								logofile = fcache.getFile(logourl);
								
						        if(SyncronizeCalatog.isNetworkAvailable()){
							        URL url = new URL(logourl);
							
							        HttpURLConnection connection = (HttpURLConnection)url.openConnection();
							        // 30-second connect and read limits keep a stalled logo server
							        // from blocking startup indefinitely.
							        connection.setConnectTimeout(30000);
							        connection.setReadTimeout(30000);
							        connection.setInstanceFollowRedirects(true);
							
							        InputStream is = connection.getInputStream();
							        OutputStream os = new FileOutputStream(logofile);
							        SupportUtils.CopyStream(is, os);
							        os.close();
							        is.close();
							        connection.disconnect();
								}
								
							} catch (IOException e) {
							}
						
						}
						else
						{
							logofile = null;
						}
						
						// Pending publication updates are offered to the user on the UI thread;
						// with none, the library view is built straight away.
						if(bookInfos.size() > 0){
							runOnUiThread(new Runnable() {
								
								@Override
								public void run() {
									openDialogUpdate(bookInfos);
								}
							});
						}
						else
						{
							startLibrary();
						}
			
					}
					else
					{
						closeUserSession();
					}
				}
				else
				{
					runOnUiThread(new Runnable() {
					
						@Override
						public void run() {
							openDialogLogin(false);
						}
					});
				} 
			}	
        });
    	
    	// Only a fresh start runs the startup thread. A recreated activity (saved state present)
    	// restarts the session instead, so the whole sequence runs again from a clean task.
    	if(savedInstanceState == null) {
    		startLibrary.start();
    	}
    	else
    	{
    		closeUserSession();
    	}
    }

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
	}

	@Override
    public void onRestoreInstanceState(Bundle savedInstanceState)
    {
		super.onRestoreInstanceState(savedInstanceState);
    }	

    /**
     * keepOpen decides what Exit and cancel do: with true the dialog just closes and the activity
     * stays; with false both finish the activity. Retry always restarts the session to force a new
     * sync.
     */
    public void requireSynchronization(boolean keepOpen) {
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);  
    	builder.setTitle(Language.getString(getApplicationContext(),R.string.alert_login_title));  
    	builder.setMessage(Language.getString(getApplicationContext(),R.string.requires_synchronization));  
    	builder.setIcon(android.R.drawable.ic_dialog_alert);
    	 
    	builder.setPositiveButton(Language.getString(getApplicationContext(),R.string.RETRY),
    	new DialogInterface.OnClickListener() {     
    		public void onClick(DialogInterface dialog, int which) {
    			closeUserSession();
			} 
    	});

    	if (keepOpen) {
            builder.setNegativeButton(Language.getString(getApplicationContext(),R.string.EXIT),
        	    	new DialogInterface.OnClickListener() {     
        	    		public void onClick(DialogInterface dialog, int which) { 
        	    		} 
        	    	});
    	    
         builder.setOnCancelListener(new DialogInterface.OnCancelListener() { 

    		public void onCancel(DialogInterface dialog) {

    		}
    	});
    	
        } else {
            builder.setNegativeButton(Language.getString(getApplicationContext(),R.string.EXIT),
        	    	new DialogInterface.OnClickListener() {     
        	    		public void onClick(DialogInterface dialog, int which) { 
        	    			finish();
        	    		} 
        	    	});
    	    
         builder.setOnCancelListener(new DialogInterface.OnCancelListener() { 

    		public void onCancel(DialogInterface dialog) {
    
    			finish();
    		}
        });
        
        }
    	builder.show();
    }

	/**
	 * Called on the startup thread. It loads catalog settings into the static fields and toasts
	 * the two sync error statuses. It then reconciles the updated catalog with files on disk and
	 * returns the current-catalog entries whose local files need an update.
	 */
	public List<BookInfo> checkUpdates() {
		
		final List<BookInfo> downloadBooks = new ArrayList<BookInfo>();
		final List<BookInfo> updateBooks = new ArrayList<BookInfo>();
		final List<BookInfo> updatedCatalog = new ArrayList<BookInfo>();
		
		// Only the two error statuses below produce a toast; any other status continues silently
		// to the reconciliation.
		final int updateCatalog = SyncronizeCalatog.getUpdateCatalog();
    	
    	language = CONFIG.getString(SyncronizeCalatog.USER_CATALOG_LANGUAGE);
    	logourl = CONFIG.getString(SyncronizeCalatog.USER_CATALOG_LOGOURL);
    	theme = CONFIG.getInt(SyncronizeCalatog.USER_CATALOG_THEME);
    	color = CONFIG.getString(SyncronizeCalatog.USER_CATALOG_COLOR);
    	
    	interfaceText = new HashMap<String, String>();
    	
    	try
    	{
    		// A malformed whole object leaves interfaceText empty, while a key whose value cannot
    		// be read as a string is skipped alone.
    		JSONObject jsonObj = new JSONObject(CONFIG.getString(SyncronizeCalatog.USER_CATALOG_INTERFACE));
    		
    		for(Iterator<String> i = jsonObj.keys(); i.hasNext(); ) {
    	          String key = i.next();
    	          try{
    	        	  String name = jsonObj.getString(key);
    	        	  interfaceText.put(key,name);
    	          }
    	          catch(JSONException e){
    	          }
    		}
    	}
    	catch(Exception e){
    	}
    	
    	if(updateCatalog == SyncronizeCalatog.STATUS_EPE_ERROR) {
    		runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					Toast.makeText(LibraryAct.this, SyncronizeCalatog.getEpeMessage(LibraryAct.this), Toast.LENGTH_LONG).show();
				}
			});
    	}
    	else if(updateCatalog == SyncronizeCalatog.STATUS_MAX_DEVICES_EXCEEDED) {
    		runOnUiThread(new Runnable() {
			
				@Override
				public void run() {
					Toast.makeText(LibraryAct.this, Language.getString(LibraryAct.this,R.string.alert_login_max_devices_exceeded_message), Toast.LENGTH_LONG).show();
				}
			 });
		}
    	
    	// Reconciliation happens only when the sync produced an updated catalog with a book list;
    	// otherwise the returned list is empty.
    	if(SyncronizeCalatog.UPDATE_USER_CATALOG != null && SyncronizeCalatog.UPDATE_USER_CATALOG.books != null) {
			List<String> unusedPubs = SyncronizeCalatog.getUpdateUnusedPublications();
			
			for(int i = 0; i < unusedPubs.size(); i++) {
				String id = unusedPubs.get(i);
				
				// Each publication is stored as three files named id, id.idx and id.res, and all
				// three are removed for every unused id.
				File file = new File(PublicationStorage.getPublicationStorage(this), id);
        		if(file.exists()){
        			file.delete();
        		}
        		
        		file = new File(PublicationStorage.getPublicationStorage(this), id+".idx");
        		if(file.exists()){
        			file.delete();
        		}
        		
        		file = new File(PublicationStorage.getPublicationStorage(this), id+".res");
        		if(file.exists()){
        			file.delete();
        		}
			}
		    	    
			for(int i = 0; i < SyncronizeCalatog.UPDATE_USER_CATALOG.books.size(); i++) {
				BookInfo book = SyncronizeCalatog.UPDATE_USER_CATALOG.books.get(i);
				
				// A non-null book2 means the updated catalog has a newer entry for this id.
				BookInfo book2 = SyncronizeCalatog.updatedPublication(book.id);
				if(book2 != null) {
				    File f1 = new File(PublicationStorage.getPublicationStorage(this),book.id);
				    File f2 = new File(PublicationStorage.getPublicationStorage(this),book.id+".idx");
				    File f3 = new File(PublicationStorage.getPublicationStorage(this),book.id+".res");
					    
				    // Local bytes on disk are compared with the sizes in the current entry
				    // (totalC) and the updated entry (totalL). Trace with the updated entry at
				    // 120: files summing to 115 do not match 120, so they are deleted. After that,
				    // f1.length() is 0, so the current entry is kept. Files already summing to 120
				    // while the current entry says 115 are kept; the book goes into the update
				    // list and book2 is flagged requireUpdate.
				    long totalFS = f1.length()+f2.length()+f3.length();
				    long totalC = book.size+book.idxsize+book.ressize;
				    long totalL = book2.size+book2.idxsize+book2.ressize;
					    
				    // Files that exist but whose sizes don't match the updated entry are removed
				    // so the new version downloads whole.
				    if(f1.length() > 0 && totalFS != totalL) {
				        if(f1.exists()){
				            f1.delete();
                        }
				        if(f2.exists()){
				            f2.delete();
				        }
				        if(f3.exists()){
				            f3.delete();
                        }
                    }
					    
				    // Reached with a non-zero f1 only if the deletion above did not happen,
				    // because a deleted file reports length 0.
				    if(f1.length() > 0 && totalFS != totalC) {
				        updateBooks.add(book);
	
				        book2.requireUpdate = true;
				        updatedCatalog.add(book2);
				    }
				    else {
				        updatedCatalog.add(book);
				    }
				}
				else{
				    updatedCatalog.add(book);
				}
			}
					
			// The catalog shown to the user becomes this reconciled list, mixing current entries
			// and flagged updated ones.
			SyncronizeCalatog.addNewPublications(updatedCatalog);
		}
    	
    	return updateBooks;		
	}

	/**
	 * Safe to call from any thread. It waits 500 ms on a new thread, then runs init on the UI
	 * thread.
	 */
	public void startLibrary() {
		Thread startLibrary = new Thread(new Runnable() {
			
			@Override
			public void run() {
				
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					// no need to log
				}
				
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						init();
					}
				});
			}	
        });
		
		startLibrary.start();
	}

	/**
	 * Finishes this instance and tears down sync state, then relaunches the app's launch activity.
	 * NEW_TASK is needed because the intent goes through the application context; CLEAR_TOP drops
	 * any stacked activities.
	 */
	public void closeUserSession() {
		finish();		
		SyncronizeCalatog.destroy();
        Intent intent = getApplicationContext().getPackageManager().getLaunchIntentForPackage(getApplicationContext().getPackageName());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
	}

	/**
	 * isLibrary is passed to the login dialog as an argument, so it knows whether it was opened
	 * from the library.
	 */
	public void openDialogLogin(boolean isLibrary) {
		LoginDialogFragment dialog = new LoginDialogFragment();
		
		Bundle b = new Bundle();
		b.putBoolean(LoginDialogFragment.IS_LIBRARY,isLibrary);
		dialog.setArguments(b);
		
		dialog.show(getSupportFragmentManager(), "dialogLogin");
	}

	/**
	 * Must run on the UI thread. It swaps the welcome layout for the library layout using the logo
	 * and colour loaded during startup, then shows the main fragment.
	 */
	private void init() {	
		LayoutInflater inflater = LayoutInflater.from(this);
    	m_libPager = (LibraryView) inflater.inflate(R.layout.library, null);
        m_libPager.setLogo(logofile);
        m_libPager.setColor(color);
        setContentView(m_libPager);
	        
        openChildFragment(FRAGMENT_MAIN);
	    
	    Analytics.sendAppView(this,"Librer\u00eda");
	}
	
	@Override  
	public boolean onOptionsItemSelected(MenuItem item) {  
	    return super.onOptionsItemSelected(item);  
	}
	
	/**
	 * On the main fragment, back leaves the app and marks the process for exit in onDestroy; from
	 * any other fragment it returns to the main one.
	 */
	@Override  
	public void onBackPressed() {  
	
	    if (mCurrentType == FRAGMENT_MAIN)  
	    {  
	        super.onBackPressed();
	        
	        _exit = true;
	        LibraryAct.this.finish();
	    }  
	    else 
	    {  
	        openChildFragment(FRAGMENT_MAIN);  
	    }  
	    
	    
	}  
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// Stops the publication loader and the broadcast receiver before the optional process exit
		// below.
		PublicationStorageLoader.destroy();
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
		if (CONTEXT == this)
			CONTEXT = null;
		
		if (_exit)
			System.exit(0);
		
	}

    /**
     * The hardware menu key opens the library menu and is always consumed, even before init has
     * built the view.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if ( keyCode == KeyEvent.KEYCODE_MENU ){
        	// The library view only exists once init() has run
        	if(m_libPager != null) { 
        		m_libPager.openMenu();
        	}

        	return true;
        }
        
        return super.onKeyUp(keyCode, event);
    }

    /**
     * Only FRAGMENT_MAIN creates a new fragment, resets the library view to its home state and
     * pops the whole back stack. Any other value re-shows the existing m_libChildFragment. The
     * transaction is not added to the back stack.
     */
    public void openChildFragment(int fragment) {
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		
		if(fragment == FRAGMENT_MAIN) {
			if(m_libPager != null) {
				m_libPager.home();
			}
			mCurrentType = FRAGMENT_MAIN;
			m_libChildFragment = new LibraryViewFragment();
		    getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);

		}
		
        ft.setCustomAnimations(android.R.anim.slide_in_left, android.R.anim.slide_out_right, 
        		android.R.anim.slide_in_left, android.R.anim.slide_out_right);
        ft.replace(R.id.fragment_container, m_libChildFragment);
        ft.commit();        
	}
    
	/**
	 * On a 3G connection the user is warned first; otherwise the download dialog opens directly.
	 */
	public void startUpdate(boolean isLibrary, boolean keepPublicationMarkups) {
	    if(SyncronizeCalatog.isNetwork3G())
	    {
	    	openDialog3G(isLibrary, keepPublicationMarkups);
	    }
	    else
	    {
	        startDownload(isLibrary, keepPublicationMarkups);
	    }
    }

	public void startDownload(boolean isLibrary, boolean keepPublicationMarkups) {
	    openDialogDownload(isLibrary, keepPublicationMarkups);
    }

	/**
	 * Passes each update's state and title, plus the combined size in megabytes, to the update
	 * dialog. The category and number arrays are sent with their default values.
	 */
	public void openDialogUpdate(List<BookInfo> updates) {
	    UpdateDialogFragment dialog = new UpdateDialogFragment();
		
	    int[] states = new int[updates.size()];
	    int[] categories = new int[updates.size()];
	    String[] numbers = new String[updates.size()];
	    String[] title = new String[updates.size()];
	    long total = 0;
	    
	    for(int i = 0; i < updates.size(); i++) {
	    	BookInfo b = updates.get(i);
	    	
	    	states[i] = b.state;
	    	title[i] = b.title;
	    	total+=b.size+b.idxsize+b.ressize;
        }
	    
		Bundle b = new Bundle();
		b.putIntArray(UpdateDialogFragment.ARGS_STATE,states);
		b.putIntArray(UpdateDialogFragment.ARGS_CATEGORY,categories);
		b.putStringArray(UpdateDialogFragment.ARGS_NUMBER,numbers);
		b.putStringArray(UpdateDialogFragment.ARGS_TITLE,title);
		// Bytes are converted to whole megabytes with rounding: 1,572,864 bytes gives 1.5, which
		// rounds to 2.
		b.putLong(UpdateDialogFragment.ARGS_SIZE,Math.round(total/1024F/1024F));

		dialog.setArguments(b);
		
		dialog.show(getSupportFragmentManager(), "dialogUpdate");
    }
	
	public void openDialogSingleDownload(String pubId) {
	    SingleDownloadDialogFragment dialog = new SingleDownloadDialogFragment();

		Bundle b = new Bundle();
		b.putString(SingleDownloadDialogFragment.ARGS_PUB_ID, pubId);
		dialog.setArguments(b);
		
		dialog.show(getSupportFragmentManager(), "dialogSingleDownload");
	}
	
	public void openDialogDownload(boolean isLibrary, boolean keepPublicationMarkups) {
		
		DownloadDialogFragment dialog = new DownloadDialogFragment();
		
		Bundle b = new Bundle();
		b.putBoolean(DownloadDialogFragment.ARGS_IS_LIB, isLibrary);
		b.putBoolean(DownloadDialogFragment.ARGS_KEEP_MARKUPS,keepPublicationMarkups);
		dialog.setArguments(b);
			
		dialog.show(getSupportFragmentManager(), "dialogDownload");
	}
	
	/**
	 * The short form sets both updateCurrent and singleDownload to false.
	 */
	public void openDialog3G(boolean isLibrary, boolean keepPublicationMarkups) {
		
		openDialog3G(isLibrary, false, false, keepPublicationMarkups);
	}
	
	public void openDialog3G(boolean isLibrary, boolean updateCurrent, boolean singleDownload, boolean keepPublicationMarkups) {
		Alert3GDialogFragment dialog = new Alert3GDialogFragment();
		
		Bundle b = new Bundle();
		b.putBoolean(Alert3GDialogFragment.ARGS_IS_LIB,isLibrary);
		b.putBoolean(Alert3GDialogFragment.ARGS_UPDATE_CURRENT,updateCurrent);
		b.putBoolean(Alert3GDialogFragment.ARGS_SINGLE_DOWNLOAD,singleDownload);
		b.putBoolean(Alert3GDialogFragment.ARGS_KEEP_MARKUPS,keepPublicationMarkups);
		dialog.setArguments(b);
		
		dialog.show(getSupportFragmentManager(), "dialogAlert3G");
	}
	
	@Override
	public void onClick(View view) {
		
	}

	/**
	 * The size shown comes from the updated-catalog entry with the same id when one exists;
	 * otherwise the grid item's own book is used. The item is remembered for the follow-up call
	 * the dialog triggers.
	 */
	private void openDialogPubUpdate(LibraryGridItem publication) {
		
		m_selectedGridItem = publication;

		BookInfo book = m_selectedGridItem.getBookInfo();
		
		if(SyncronizeCalatog.UPDATE_USER_CATALOG != null) {
			for(int i = 0; i < SyncronizeCalatog.UPDATE_USER_CATALOG.books.size(); i++){
				BookInfo b = SyncronizeCalatog.UPDATE_USER_CATALOG.books.get(i);
					
				if(b.id.equals(publication.getBookInfo().id)) {
					book = b;
					break;
				}
			}
		}

		long total = book.size+book.idxsize+book.ressize;
		
	    UpdatePubDialogFragment dialog = new UpdatePubDialogFragment();
		Bundle b = new Bundle();
		b.putLong(UpdatePubDialogFragment.ARGS_SIZE,Math.round(total/1024F/1024F));
		dialog.setArguments(b);

		dialog.show(getSupportFragmentManager(), "dialogUpdatePub");		
	}
	
	/**
	 * Ignores taps while a download runs and shows an info dialog for SOON items. A publication
	 * whose viewer name or version differs from this app's resources leads to a store-update
	 * prompt. Downloaded items open, or first ask about a pending update; missing ones go through
	 * the network and space checks before downloading.
	 */
	public void openPublication(LibraryGridItem gi) {
		
	    if(gi.isDownloadActive())
	    {
	    	return;
	    }
	    
	    if(gi.getState() == CoverView.PublicationState.SOON)
	    {
	    	BookInfoDialog readerDialog = new BookInfoDialog(this, R.style.dialog_bookinfo_theme, gi.getBookInfo());
	        readerDialog.show();
	    	
	    	return;
	    }
	    
	    final BookInfo book = gi.getBookInfo();
	    
	    
		if(book.viewer.equals(Language.getString(getApplicationContext(),R.string.viewer)) && book.viewerversion == getResources().getInteger(R.integer.viewerversion)) {	
		    
		    if(gi.getState() == CoverView.PublicationState.SOON)
		    {
		    	BookInfoDialog readerDialog = new BookInfoDialog(this, R.style.dialog_bookinfo_theme, gi.getBookInfo());
		        readerDialog.show();
		    }
		    else
		    {
		        if(gi.isBookDownload()) {
		        	
		        	if(gi.isUpdate()) {
		        		openDialogPubUpdate(gi);
		        	}
		        	else {	
		                _openPublication(gi);
		        	}
		        }
		        else {
		            if(SyncronizeCalatog.isNetworkAvailable()) {
		            	final long freeSpace = PublicationStorage.getAvailableMemorySize(this);
		    	        final long totalSpace = gi.getBookInfo().size+gi.getBookInfo().idxsize+gi.getBookInfo().ressize;
		    	        
		    	        if(!isChromeOS) {
			    	        // Requires free space of at least twice the publication's bytes: a 300
			    	        // MB book with 500 MB free needs 600 MB, so the alert is shown and
			    	        // nothing downloads.
			    	        if(totalSpace*2 > freeSpace) {
			        			AlertDialog.Builder builder = new AlertDialog.Builder(this);  
			        			builder.setTitle(Language.getString(getApplicationContext(),R.string.alert_login_title));  
			        			builder.setMessage(Language.getString(getApplicationContext(),R.string.alert_update_disk_space));  
			        			builder.setIcon(android.R.drawable.ic_dialog_alert);
			        			 
			        			builder.setPositiveButton(Language.getString(getApplicationContext(),R.string.AGREE),
			        		    	new DialogInterface.OnClickListener() {     
			        		    		public void onClick(DialogInterface dialog, int which) { 
			        		    			}	
			        		    		});
			        	        
			        	        builder.show();
			        	        
			        	        return;
			    	        }
		    	        }
		                
		                m_selectedGridItem = gi;
		                
		                if(SyncronizeCalatog.isNetwork3G()) {
	                    	// On 3G, the alert dialog gets updateCurrent=true and
	                    	// keepMarkups=true; otherwise the download starts at once as a
	                    	// non-library download that keeps markups.
	                    	openDialog3G(true, true, false, true);
	                    }else {
	                    	startDownloadPublication(false, true);
	                    }
		            }
		            else {
	        			AlertDialog.Builder builder = new AlertDialog.Builder(this);  
	        			builder.setTitle(Language.getString(getApplicationContext(),R.string.alert_login_title));  
	        			builder.setMessage(Language.getString(getApplicationContext(),R.string.alert_connection_message));  
	        			builder.setIcon(android.R.drawable.ic_dialog_alert);
	        			 
	        			builder.setPositiveButton(Language.getString(getApplicationContext(),R.string.AGREE),
	        		    	new DialogInterface.OnClickListener() {     
	        		    		public void onClick(DialogInterface dialog, int which) { 
	        		    			}
	        		    		});
	        	        
	        	        builder.show();
	        	        
	        	        return;
		            }
		        }
		    }	
		    
		}
		else {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);  
			builder.setTitle(Language.getString(getApplicationContext(),R.string.UPDATES));  
			builder.setMessage(Language.getString(getApplicationContext(),R.string.requires_app_update));  
			builder.setIcon(android.R.drawable.ic_dialog_alert);
			 
			builder.setPositiveButton(Language.getString(getApplicationContext(),R.string.UPDATE),
	    		new DialogInterface.OnClickListener() {
	    			@Override
	    			public void onClick(DialogInterface dialog, int which) {
	    				// The market: scheme opens the store listing for this package.
	    				Intent goToMarket = new Intent(Intent.ACTION_VIEW).setData(Uri.parse("market://details?id="+getPackageName()));
	    				startActivity(goToMarket);
	    			}
	    	});
			
			builder.setNegativeButton(Language.getString(getApplicationContext(),R.string.CANCEL),
		    	new DialogInterface.OnClickListener() {     
		    		public void onClick(DialogInterface dialog, int which) { 
		    			}	
		    		});
			
	        builder.show();
		}
	}

	public void cancelDownloadPublication() {
		m_selectedGridItem = null;
	}
	
	/**
	 * Precondition: m_selectedGridItem must be set. A clone is handed to setUpdatePublication
	 * rather than the grid item's own BookInfo. A null result skips everything but clearing the
	 * selection.
	 */
	public void startDownloadPublication(boolean isLibrary, boolean keepPublicationMarkups) {
		BookInfo book = m_selectedGridItem.getBookInfo().clone();
		
		BookInfo book2 = SyncronizeCalatog.setUpdatePublication(book);
		if(book2 != null) {
		    m_selectedGridItem.updateBook(book2.clone());
		    openDialogSingleDownload(m_selectedGridItem.getBookId());
		    
		    // Without keeping markups, the publication's stored data is cleared on a separate
		    // thread so the UI thread is not blocked.
		    if(!keepPublicationMarkups) {
		    	final String publicationId = book2.id;
		    	
		    	Thread t = (new Thread(new Runnable() {
					
					@Override
					public void run() {
						SyncronizeCalatog.clearPublicationData(publicationId);
					}
				}));
		    	
		    	t.start();
		    }
		    
		    // The analytics ids come from splitting the publication id on "-": "abc-2" gives isbn
		    // "abc" and edition "2", while "abc" leaves the edition null.
		    if(!isLibrary) {
		    	String[] parts = book2.id.split("-");
		    	String isbn  = parts[0];
		    	String ediNum  = null;
		    	if(parts.length > 1)
		    		ediNum  = parts[1];
			    Analytics.putDimensionExtras(isbn,book2.authors != null ? book2.authors[0].name : null,book2.date, book2.course, book2.language, null, book2.phase, book2.quarter, book2.title, ediNum);
				Analytics.sendEvent(this,"Librer\u00eda",Analytics.DIMENSION_EXTRAS,null,"Libros", "Descarga",book2.title,false);
		    }
		}	
	    
		m_selectedGridItem = null;
	}
	
	/**
	 * Opens the remembered item without applying its update, then clears the selection.
	 */
	public void openNoUpdatePublication() {
		_openPublication(m_selectedGridItem);
		m_selectedGridItem = null;
	}
	
	/**
	 * Non-free books get their expiry refreshed before the check. An expired book offers a resync,
	 * and an unsynchronised catalog asks for sync while keeping the activity open. Channel "2"
	 * opens the bundled html.zip in WebViewActivity; any other channel opens BookAct with the id
	 * and file path.
	 */
	private void _openPublication(LibraryGridItem gi) {
		final BookInfo book = gi.getBookInfo();
		
        if(!book.free) {
        	book.expire = SyncronizeCalatog.getUserPublicationExpire(book.id);
            if(SyncronizeCalatog.isExpired(book.expire))
            {
            	AlertDialog.Builder builder = new AlertDialog.Builder(this);  
            	builder.setTitle(Language.getString(getApplicationContext(),R.string.alert_login_title));  
            	builder.setMessage(Language.getString(getApplicationContext(),R.string.publication_expire));  
            	builder.setIcon(android.R.drawable.ic_dialog_alert);
            	 
            	builder.setPositiveButton(Language.getString(getApplicationContext(),R.string.SYNCHRONIZE),
            	new DialogInterface.OnClickListener() {
            		@Override
            		public void onClick(DialogInterface dialog, int which) {
            			closeUserSession();
            		}
            	});
            	
                builder.setNegativeButton(Language.getString(getApplicationContext(),R.string.EXIT),
                	    	new DialogInterface.OnClickListener() {     
                	    		public void onClick(DialogInterface d, int which) { 
                	    			
                	    		} 
                	    	});
            	    
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() { 

                	public void onCancel(DialogInterface which) {
                	}
                });
				builder.show();
            		
				return;
            }
        }

	    if(SyncronizeCalatog.isSynchronized() == false) {
	        requireSynchronization(true);
	        return;
	    }
	    
	    if(gi.getBookInfo().channel.equals("2")){

	   		Bundle b = new Bundle();
	   		b.putString(WebViewActivity.WEB_URL, "html.zip");
	   		b.putString(WebViewActivity.PUBLICATION_ID, gi.getBookId());
	   		
	   	   	Intent intent = new Intent(this, WebViewActivity.class);
			intent.putExtras(b);
			startActivity(intent);          
			
			return;
	    	
	    }
	    
		Bundle b = new Bundle();
		b.putString(BookAct.ID, gi.getBookId());
		b.putString(BookAct.PATH, gi.getPath());

		Intent intent = new Intent(this, BookAct.class);
		intent.putExtras(b);
		startActivity(intent);          
	}
	
	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
		  @Override
		  public void onReceive(Context context, Intent intent) {
		    	// Reads the status extra of each "loadBook" broadcast.
		    	String status = intent.getStringExtra("status");
		    	
		    	status.equals(PublicationStorageLoader.DOWNLOAD_STATUS_SUCCESSFUL);
		  }
	};

    /**
     * Null URLs are ignored; tel: goes to the dialer, mailto: to email, and gallery links open
     * their images. A gallery link with no image parameter does nothing.
     */
    public static void openResource(Context context, String url, String publicationId, int pageNumber, boolean pageOnly, String JSONImages) {
    	if(url == null){
    		return;
    	}
        if (url.startsWith("tel:")) {
            callPhone(context, url);
        } else if (url.startsWith("mailto:")) {
            openEmailClient(context, url);
        } else if (url.startsWith("qbooks://gallery?")) {
            Uri uri = Uri.parse(url);
            List<String> imgs = uri.getQueryParameters("image");
            if (imgs.size() > 0) {
            	openGallery(context, imgs.toArray(new String[imgs.size()]), 0, publicationId, JSONImages);
            }
        }
        else
        {
            // Comprueba si https:// o http:// no están al comienzo de la URL
            if (!url.startsWith("http")) {
                url = "http://" + url;
            }
            // YouTube embed links open the video player, and any other web link opens the in-app
            // web view with the external flag set.
            if (url.startsWith("http://www.youtube.com/embed/") || url.startsWith("https://www.youtube.com/embed/") ){
                openVideo(context, url);
            } else {
            	openInternalWebNavigator(context, url, true);
            }
        }
    }
    
    public static void openResource(Context context, String url, String JSONImages) {
    	openResource(context, url, null, 0, false, JSONImages);
    }

    /**
     * The video id is the file name guessed from the URL with its extension removed.
     */
    public static void openVideo(Context context, String url) {
        String downloadFileName = URLUtil.guessFileName(url, null, "application/octet-stream");
        String id = downloadFileName.substring(0, downloadFileName.lastIndexOf('.'));
        Bundle b = new Bundle();
        b.putString(YoutubePlayerActivity.VIDEO_ID, id);
        Intent intent = new Intent(context, YoutubePlayerActivity.class);
		intent.putExtras(b);
		context.startActivity(intent);
    }
    /**
     * The gallery starts at the given page with the JSON image data and the publication id passed
     * along.
     */
    public static void openGallery(Context context, String[] imgs, int currentPage, String publicationId, String JSONImages) {
        Intent imagesIntent = new Intent(context, PDFScreenSlidePagerActivity.class);
		imagesIntent.putExtra(PDFScreenSlidePagerActivity.ARG_IMAGES_RES, imgs);
		imagesIntent.putExtra(PDFScreenSlidePagerActivity.ARG_CURRENT_PAGE, currentPage);
		imagesIntent.putExtra(PDFScreenSlidePagerActivity.ARG_IMAGES_DATA,JSONImages);
		imagesIntent.putExtra(PDFScreenSlidePagerActivity.ARG_PUBLICATION_ID, publicationId);
		context.startActivity(imagesIntent);
    }
    /**
     * ACTION_DIAL only opens the dialer with the number filled in; no call is placed.
     */
    public static void callPhone(Context context, String url) {
        Uri call = Uri.parse(url);
        Intent surf = new Intent(Intent.ACTION_DIAL, call);
        context.startActivity(surf);
    }
	/**
	 * isPhone is passed to WebViewActivity as its WEB_EXTERNAL flag.
	 */
	public static void openInternalWebNavigator(Context context, String url, boolean isPhone) {
		Bundle b = new Bundle();
		b.putString(WebViewActivity.WEB_URL, url);
		b.putBoolean(WebViewActivity.WEB_EXTERNAL, isPhone);
		Intent intent = new Intent(context, WebViewActivity.class);
		intent.putExtras(b);
		context.startActivity(intent); 
	}
    /**
     * Lets the system pick a handler for the URL instead of the in-app web view.
     */
    public static void openInternetNavigator(Context context, String url) {
    	Intent intent = new Intent (Intent.ACTION_VIEW);
		intent.setData(Uri.parse(url));
		context.startActivity(intent); 
	}
    /**
     * ACTION_SENDTO with the mailto: URI restricts the chooser to email apps.
     */
    public static void openEmailClient(Context context, String url) {
        Intent intentEmail = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
        context.startActivity(intentEmail);
    }

}
