/*
 * Hosts the library screen's book grid above a rotating strip of up to ten spotlight banner pages,
 * with matching indicator toggles and prev/next buttons. init must run after inflation: it wires
 * the listeners, fetches spotlights on a worker thread, applies them on the UI thread through
 * refreshSpotLight, and starts the auto-rotation timer. Rotation and manual navigation share
 * PageListener's currentPosition and isTimer. Timer ticks mark their own page change so rotation
 * continues. Any other page change stops the timer and schedules a pause timer that restarts
 * rotation 10 seconds later. Grid taps open a book, and long presses may delete a downloaded one.
 */
package com.velvebex.viewer.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.database.DataSetObserver;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ToggleButton;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.syrilin.qbooks.R;
import com.velvebex.viewer.model.BookInfo;
import com.velvebex.viewer.model.SpotLight;
import com.velvebex.viewer.util.Language;
import com.velvebex.viewer.util.PublicationStorage;
import com.velvebex.viewer.util.SyncronizeCalatog;
import com.evvoza.qbooks.reader.LibraryAct;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class LibraryPager extends LinearLayout implements AdapterView.OnItemClickListener, View.OnClickListener,
		AdapterView.OnItemLongClickListener {

	private ImageButton btnPrev;
	private ImageButton btnNext;
	private Fragment fragment = null;
	private LibraryGridView m_vFiles = null;

	private BannerViewPager m_libBannerPager;
	private BannerPagerAdapter m_libBannerPagerAdapter;
	/**
	 * One indicator per banner page; the fixed size of 10 matches the 10 spotlights requested in
	 * init and the ten bannertoggle ids handled in onClick.
	 */
	private ToggleButton[] bannerCircle = new ToggleButton[10];

	/**
	 * Stays -1 until init runs. Any non-negative type enables banners and rotation, and
	 * TYPE_CATALOG also selects the grid mode in setBooks.
	 */
	private int _type = -1;
	private List<SpotLight> m_spotlight = new ArrayList<SpotLight>();

	public static int TYPE_CATALOG = 0;
	public static int TYPE_MY_PUBLICATIONS = 1;

	/**
	 * Created on the thread that constructs the view, so timer tasks post their work through it to
	 * that thread's Looper instead of running on the Timer thread.
	 */
	private Handler handler = new Handler();

	/**
	 * Drives auto-rotation and is null whenever rotation is stopped, which is how startTimer
	 * avoids scheduling twice.
	 */
	private Timer timer;
	/**
	 * Single-shot timer that restarts rotation after a manual page change.
	 */
	private Timer timerPause;
	private TimerTask timerTask;
	private TimerTask timerPauseTask;
	private final PageListener mPageListener = new PageListener();

	public LibraryPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public LibraryPager(Context context) {
		super(context);
	}

	/**
	 * Requires the inflated layout's children and a LibraryAct context. A non-negative type
	 * fetches spotlights off the UI thread and starts rotation; a negative type keeps the banners
	 * static and hides the prev/next buttons.
	 */
	public void init(final Fragment fragment, final int type) {
		this.fragment = fragment;
		m_vFiles = (LibraryGridView) findViewById(R.id.gridViewlibrary);

		m_libBannerPager = (BannerViewPager) findViewById(R.id.banner_pager);
		m_libBannerPager.setOnPageChangeListener(mPageListener);
		btnPrev = (ImageButton) findViewById(R.id.btn_prev);
		btnNext = (ImageButton) findViewById(R.id.btn_next);
		btnPrev.setOnClickListener(this);
		btnNext.setOnClickListener(this);
		if (type >= 0) {
			new Thread(new Runnable() {

				@Override
				public void run() {
					// Runs on the worker thread; refreshSpotLight later passes the fetched list to
					// the adapter with setData on the UI thread.
					m_spotlight = SyncronizeCalatog.getSpotLight(
							SpotLight.SECTION_CATALOG, 10);
					((LibraryAct) getContext()).runOnUiThread(new Runnable() {

						@Override
						public void run() {
							refreshSpotLight();

						}
					});

				}
			}).start();

			m_libBannerPagerAdapter = new BannerPagerAdapter(
					fragment.getChildFragmentManager(), getContext(), false,
					type, m_spotlight);
			bannerCircle[0] = (ToggleButton) findViewById(R.id.bannertoggle0);
			bannerCircle[1] = (ToggleButton) findViewById(R.id.bannertoggle1);
			bannerCircle[2] = (ToggleButton) findViewById(R.id.bannertoggle2);
			bannerCircle[3] = (ToggleButton) findViewById(R.id.bannertoggle3);
			bannerCircle[4] = (ToggleButton) findViewById(R.id.bannertoggle4);
			bannerCircle[5] = (ToggleButton) findViewById(R.id.bannertoggle5);
			bannerCircle[6] = (ToggleButton) findViewById(R.id.bannertoggle6);
			bannerCircle[7] = (ToggleButton) findViewById(R.id.bannertoggle7);
			bannerCircle[8] = (ToggleButton) findViewById(R.id.bannertoggle8);
			bannerCircle[9] = (ToggleButton) findViewById(R.id.bannertoggle9);
			// Sizes the indicators to whatever list m_spotlight refers to at this moment;
			// refreshSpotLight repeats this once the fetch completes.
			for (int i = 0; i < m_spotlight.size(); i++) {
				bannerCircle[i].setVisibility(View.VISIBLE);
				bannerCircle[i].setOnClickListener(this);
			}
			for (int i = m_spotlight.size(); i < 10; i++) {
				bannerCircle[i].setVisibility(View.GONE);
			}
			bannerCircle[0].setChecked(true);
		} else {
			m_libBannerPagerAdapter = new BannerPagerAdapter(
					fragment.getChildFragmentManager(), getContext(), false,
					type, m_spotlight);
			btnNext.setVisibility(View.GONE);
			btnPrev.setVisibility(View.GONE);
		}
		m_libBannerPager.setAdapter(m_libBannerPagerAdapter);
		m_vFiles.setOnItemClickListener(this);
		m_vFiles.setOnItemLongClickListener(this);
		_type = type;

		if (type >= 0)
			startTimer();

		// At startup, landscape only hides the container and leaves the adapter attached, unlike
		// onConfigurationChanged.
		int o = getResources().getConfiguration().orientation;

		// hide banners in landscape
		if (o == Configuration.ORIENTATION_LANDSCAPE) {
			
			((ViewGroup) findViewById(R.id.banner_container))
					.setVisibility(View.GONE);
			
			
		}
	}

	/**
	 * A non-null search replaces the banner pages with one header entry whose bannerId holds the
	 * search text. The grid gets false as its last argument for a search or the catalog type, and
	 * true otherwise.
	 */
	public void setBooks(String search) {

		if (search != null) {

			List<SpotLight> mSearch = new ArrayList<SpotLight>();
			SpotLight tmp = new SpotLight();
			tmp.bannerId = search;
			tmp.type = SpotLight.TYPE_HEADER;
			mSearch.add(tmp);

			// In landscape the banners are hidden and have no adapter.
			if (m_libBannerPagerAdapter != null)
				m_libBannerPagerAdapter.setData(mSearch);

		}
		if (_type == TYPE_CATALOG || search != null)
			m_vFiles.setBooks(SyncronizeCalatog.USER_CATALOG, search, false);
		else
			m_vFiles
					.setBooks(SyncronizeCalatog.USER_CATALOG, search, true);
	}

	public void refreshCovers() {
		m_vFiles.refreshCovers();
	}

	/**
	 * Cancels both timers so no task posts to the handler after teardown, then releases the grid
	 * and detaches all children.
	 */
	public void destroy() {
		if (timer != null)
			timer.cancel();
		if (timerPause != null)
			timerPause.cancel();
		m_vFiles.destroy();
		this.removeAllViews();
	}

	/**
	 * Runs on the UI thread after the fetch in init. Shows one indicator per spotlight (3
	 * spotlights show toggles 0 to 2 and hide 3 to 9), checks the first, and hands the list to the
	 * adapter unless landscape has removed it.
	 */
	private void refreshSpotLight() {
		for (int i = 0; i < m_spotlight.size(); i++) {
			bannerCircle[i].setVisibility(View.VISIBLE);
			bannerCircle[i].setOnClickListener(this);
		}
		for (int i = m_spotlight.size(); i < 10; i++) {
			bannerCircle[i].setVisibility(View.GONE);
		}
		bannerCircle[0].setChecked(true);
		if (m_libBannerPagerAdapter != null)
			m_libBannerPagerAdapter.setData(m_spotlight);
	}

	/**
	 * Left empty, so children are resolved in init instead of at inflation.
	 */
	@Override
	protected void onFinishInflate() {

	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Only grid taps open a publication; the cast assumes every grid cell is a
		// LibraryGridItem.
		if (parent == m_vFiles) {
			LibraryGridItem item = (LibraryGridItem) view;
			((LibraryAct) getContext()).openPublication(item);
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Deletion is allowed unless the config stores false for the can-delete key.
		boolean canDelete = true;
		if (LibraryAct.CONFIG.contains(SyncronizeCalatog.USER_CATALOG_CAN_DELETE)) {
			canDelete = LibraryAct.CONFIG
					.getBoolean(SyncronizeCalatog.USER_CATALOG_CAN_DELETE);
		}
		// Returning false leaves the long press unconsumed.
		if (!canDelete)
			return false;
		final LibraryGridItem item = (LibraryGridItem) view;
		// Only downloaded books offer deletion; once the dialog is shown, returning true marks the
		// press as handled.
		if (item.isBookDownload()) {
			AlertDialog.Builder alert;
			final BookInfo bookInfo = item.getBookInfo();
			alert = new AlertDialog.Builder(getContext());
			alert.setTitle(Language.getString(getContext(),
					R.string.alert_login_title));
			alert.setMessage(Language.getString(getContext(),
					R.string.delete_publication, bookInfo.title));
			alert.setIcon(android.R.drawable.ic_dialog_alert);
			alert.setPositiveButton(Language.getString(getContext(),
					R.string.AGREE), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					// The book is stored under its id in publication storage, with an index file
					// named by the id plus .idx; each is deleted only if present.
					File f = new File(PublicationStorage
							.getPublicationStorage(getContext()), bookInfo.id);
					if (f.exists()) {
						f.delete();
					}

					File fIdx = new File(PublicationStorage
							.getPublicationStorage(getContext()), bookInfo.id
							+ ".idx");
					if (fIdx.exists()) {
						fIdx.delete();
					}

					// the resources file is kept

					if (bookInfo.requireUpdate)
						SyncronizeCalatog.setUpdatePublication(bookInfo);

					// Hands the cell a clone of the book info after its files are removed.
					item.updateBook(bookInfo.clone());
				}
			});
			alert.setNegativeButton(Language.getString(getContext(),
					R.string.CANCEL), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {

				}
			});
			alert.show();
			return true;
		}
		return false;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Manual navigation clears isTimer, so onPageSelected stops rotation and starts the
		// 10-second pause.
		case R.id.btn_prev:
			mPageListener.isTimer = false;

			// Clamped at page 0, so Prev on the first page stays there.
			m_libBannerPager.setCurrentItem(Math.max(0,
					this.mPageListener.currentPosition - 1));
			break;
		case R.id.btn_next:
			mPageListener.isTimer = false;

			m_libBannerPager.setCurrentItem(Math.min(m_libBannerPagerAdapter
					.getCount(), this.mPageListener.currentPosition + 1));
			break;
		// Each indicator toggle jumps straight to its own page index.
		case R.id.bannertoggle0:
			mPageListener.isTimer = false;

			m_libBannerPager.setCurrentItem(0);
			break;
		case R.id.bannertoggle1:
			mPageListener.isTimer = false;

			m_libBannerPager.setCurrentItem(1);
			break;
		case R.id.bannertoggle2:
			mPageListener.isTimer = false;

			m_libBannerPager.setCurrentItem(2);
			break;
		case R.id.bannertoggle3:
			mPageListener.isTimer = false;

			m_libBannerPager.setCurrentItem(3);
			break;
		case R.id.bannertoggle4:
			mPageListener.isTimer = false;

			m_libBannerPager.setCurrentItem(4);
			break;
		case R.id.bannertoggle5:
			mPageListener.isTimer = false;

			m_libBannerPager.setCurrentItem(5);
			break;
		case R.id.bannertoggle6:
			mPageListener.isTimer = false;

			m_libBannerPager.setCurrentItem(6);
			break;
		case R.id.bannertoggle7:
			mPageListener.isTimer = false;

			m_libBannerPager.setCurrentItem(7);
			break;
		case R.id.bannertoggle8:
			mPageListener.isTimer = false;

			m_libBannerPager.setCurrentItem(8);
			break;
		case R.id.bannertoggle9:
			mPageListener.isTimer = false;

			m_libBannerPager.setCurrentItem(9);
			break;
		default:
			break;
		}
	}

	// advances the banner pager, wrapping to the first page
	public class BannerTimerTask extends TimerTask {

		/**
		 * Sets isTimer before changing the page, so the resulting onPageSelected keeps rotation
		 * running. With 4 pages and currentPosition 3, 3 + 1 is not below 4, so the pager wraps to
		 * page 0.
		 */
		private Runnable runnable = new Runnable() {

			@Override
			public void run() {
				try {

					// The adapter is null after a switch to landscape, and ticks then do nothing.
					if (m_libBannerPagerAdapter == null)
						return;

					mPageListener.isTimer = true;

					if ((mPageListener.currentPosition + 1) < m_libBannerPagerAdapter
							.getCount())
						m_libBannerPager
								.setCurrentItem(mPageListener.currentPosition + 1);
					else
						m_libBannerPager.setCurrentItem(0);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};

		@Override
		public void run() {
			// Timer tasks run on the Timer's background thread, so the page change is posted to
			// the handler.
			handler.post(runnable);
		}
	}

	// restarts the automatic banner rotation after a manual change
	public class BannerPauseTimerTask extends TimerTask {

		private Runnable runnable = new Runnable() {

			@Override
			public void run() {
				try {
					// startTimer does nothing if rotation is already scheduled.
					startTimer();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};

		@Override
		public void run() {
			handler.post(runnable);
		}
	}

	/**
	 * Tracks the selected page and whether the latest change came from the rotation timer; onClick
	 * and the timer runnable both read and set it.
	 */
	private class PageListener extends DataSetObserver implements
			ViewPager.OnPageChangeListener {
		private int mScrollState;
		public int currentPosition = 0;
		/**
		 * Set just before a timer-driven page change and cleared after every selection, so it
		 * describes only the pending change.
		 */
		public boolean isTimer = false;

		public void onPageScrollStateChanged(int state) {
			mScrollState = state;
		}

		public void onPageScrolled(int position, float positionOffset,
				int positionOffsetPixels) {

		}

		public void onPageSelected(int position) {

			currentPosition = position;
			// With a single spotlight, the indicators and the timer are left untouched.
			if (m_spotlight.size() == 1)
				return;
			for (int i = 0; i < m_spotlight.size(); i++) {
				bannerCircle[i].setChecked(i == position);
			}
			// A change not made by the timer stops rotation, which also schedules its restart 10
			// seconds later.
			if (!isTimer)
				stopTimer();
			isTimer = false;
		}

		@Override
		public void onChanged() {

		}
	}

	/**
	 * First tick after 5 seconds, then every 5 seconds; a non-null timer means rotation is already
	 * scheduled, so repeated calls are ignored.
	 */
	private void startTimer() {
		if (timer == null) {
			timer = new Timer();
			timerTask = new BannerTimerTask();
			timer.schedule(timerTask, 5000, 5000);
		}
	}

	private void stopTimer() {
		if (timer != null) {
			timer.cancel();
			// Setting timer to null lets the next startTimer create a fresh Timer, because a
			// cancelled Timer cannot schedule again.
			timer = null;
		}
		startPauseTimer();
	}

	/**
	 * Cancels any pending restart and schedules a new one 10 seconds out, so repeated manual
	 * changes keep pushing the restart back.
	 */
	private void startPauseTimer() {
		if (timerPause == null) {
			timerPause = new Timer();
		}
		timerPause.cancel();
		timerPauseTask = new BannerPauseTimerTask();

		// A new Timer is required because the previous one was just cancelled.
		timerPause = new Timer();
		timerPause.schedule(timerPauseTask, 10000);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		int o = newConfig.orientation;

		// hide banners in landscape
		if (o == Configuration.ORIENTATION_LANDSCAPE) {
			((ViewGroup) findViewById(R.id.banner_container))
					.setVisibility(View.GONE);
			// Leaves the adapter null, which the timer runnable, refreshSpotLight and setBooks
			// check before use.
			m_libBannerPagerAdapter = null;
			m_libBannerPager.setAdapter(m_libBannerPagerAdapter);

		} else if (o == Configuration.ORIENTATION_PORTRAIT) {
			((ViewGroup) findViewById(R.id.banner_container))
					.setVisibility(View.VISIBLE);
			((ImageView) findViewById(R.id.banner_stub))
					.setImageResource(R.drawable.banner_stub_tablet);
			// Banners are rebuilt only for the types that had them in init, using the current
			// spotlight list.
			if (_type >= 0) {
				m_libBannerPagerAdapter = new BannerPagerAdapter(
						fragment.getChildFragmentManager(), getContext(),
						false, _type, m_spotlight);
				m_libBannerPager.setAdapter(m_libBannerPagerAdapter);
			}
		}
	}
}
