/*
 * Dialog that searches the current publication's text and lists matching snippets, jumping the
 * reader to a page when one is tapped. The send button and the keyboard's search action both call
 * startSearch. It needs three non-blank characters, shows an empty adapter with the SEARCH_FOR
 * text, clears old results and runs a SearchTask. The task's background step calls search. search
 * reads the publication's ".idx" zip, decrypts each entry (its name is the page number), matches
 * an accent-tolerant pattern and adds snippets through found. onPostExecute then puts the filled
 * adapter back on the list.
 */
package com.velvebex.viewer.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.text.Html;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.syrilin.qbooks.R;
import com.velvebex.viewer.FontManager;
import com.velvebex.viewer.model.BookInfo;
import com.velvebex.viewer.model.EntrySearch;
import com.velvebex.viewer.util.Analytics;
import com.velvebex.viewer.util.DESCipher;
import com.velvebex.viewer.util.Language;
import com.velvebex.viewer.util.PublicationStorage;
import com.velvebex.viewer.util.TypefaceResourceSpan;
import com.evvoza.qbooks.reader.PDFReader;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class SearchDialog extends Dialog implements android.widget.AdapterView.OnItemClickListener, View.OnClickListener, TextView.OnEditorActionListener
{

	/**
	 * Backing list of mListPublicationAdapter; both are cleared before each search.
	 */
	List<EntrySearch> list = new ArrayList<EntrySearch>();
	Map<String, BookInfo> catalog = new HashMap<String, BookInfo>();
	private ListPublicationAdapter	mListPublicationAdapter;
	/**
	 * Always-empty adapter shown while a search fills the real one, so the list displays the empty
	 * view and its message.
	 */
	private ListPublicationAdapter	mEmptyListPublicationAdapter;
	/**
	 * Names the ".idx" file and is also the key handed to DESCipher.decrypt.
	 */
	private String publicationId;
	/**
	 * Latest task, kept only so a new search can cancel it.
	 */
	private SearchTask searchTask;
    private ListView				mListView;
    private TextView				mEmptyView;

	public SearchDialog( Context context, int theme, String pPublicationId)
	{
		super( context, theme);
		publicationId = pPublicationId;
		this.setCancelable( true);
		this.setCanceledOnTouchOutside( true);
		this.setContentView( R.layout.dlg_search);
		ImageButton btnClose = (ImageButton)findViewById( R.id.btn_close_search);
		btnClose.setOnClickListener( new View.OnClickListener() {
			public void onClick( View v) {
				dismiss();
			}
		});
		EditText searchInput = (EditText)findViewById( R.id.searchInput);
		searchInput.setOnEditorActionListener( this);
		Button btnSend = (Button)findViewById( R.id.btn_send);
		btnSend.setOnClickListener( this);

		mListView = (ListView)findViewById( R.id.list);
		mEmptyView = (TextView)findViewById( R.id.empty_list);

		// Resource id 0 is never used to build rows, because getView inflates list_search itself.
		mEmptyListPublicationAdapter	= new ListPublicationAdapter( context, 0, new ArrayList<EntrySearch>());
		mListPublicationAdapter			= new ListPublicationAdapter( context, 0, list);

		mListView.setAdapter( mListPublicationAdapter);
		mListView.setEmptyView( mEmptyView);

		mListView.setOnItemClickListener( this);
	}

	@Override
	public void show()
	{
		Analytics.sendAppView( getContext(), "Búsqueda", Analytics.DIMENSION_EXTRAS);

		super.show();
	}

	@Override
	public void onItemClick( AdapterView<?> parent, View view, int position, long id)
	{
		int pageNumber;
		EntrySearch entry;
		EditText searchInput;
		String	str;

		searchInput = (EditText)findViewById( R.id.searchInput);
		str = searchInput.getText().toString();

		Analytics.sendEvent( getContext(), "Búsqueda/"+str, Analytics.DIMENSION_EXTRAS, null, "Búsqueda", "Click", str, false);

		entry		= mListPublicationAdapter.getItem( position);
		pageNumber	= entry.page;

		// The page shown in the row is passed less one, e.g. a hit on page 12 calls goToPage(11).
		// hide rather than dismiss keeps the dialog and its results for the next show.
		PDFReader.goToPage( pageNumber - 1);
		hide();
	}

	@Override
	public void onClick( View v)
	{
		EditText searchInput;
		InputMethodManager imm;

		searchInput	= (EditText)findViewById( R.id.searchInput);
		imm			= (InputMethodManager)getContext().getSystemService( Context.INPUT_METHOD_SERVICE);

		imm.hideSoftInputFromWindow( searchInput.getWindowToken(), 0);
		searchInput.clearFocus();

		startSearch();
	}

	private void startSearch()
	{
		Toast toast;
		EditText searchInput;

		searchInput = (EditText)findViewById( R.id.searchInput);

		// Trimmed length is checked, e.g. "ab " is rejected with a toast and no search runs.
		if( searchInput.getText().toString().trim().length() < 3)
		{
			toast = Toast.makeText( getContext(), Language.getString( getContext(), R.string.search_alert_text), Toast.LENGTH_LONG);
			toast.show();
			return;
		}

		// The empty adapter is swapped in before the real one is cleared, so the list never shows
		// a half-filled result set.
		mListView.setAdapter( mEmptyListPublicationAdapter);
		mEmptyView.setText( Language.getString( getContext(), R.string.SEARCH_FOR));

		mListPublicationAdapter.clear();
		list.clear();

		// A search still running is stopped; found() drops what its interrupted thread finds.
		if( searchTask != null)
		{
			try
			{
				searchTask.cancel( true);
			}
			catch( Exception e)
			{
			}
		}

		searchTask = new SearchTask();
		searchTask.execute();
	}

	private class SearchTask extends AsyncTask< Void, Void, Void>
	{
		@Override
		protected Void doInBackground( Void... params)
		{
			String[]	publicationsId;
			String		text;
			EditText	searchInput;

			searchInput	= (EditText)findViewById( R.id.searchInput);
			text		= searchInput.getText().toString();
			publicationsId = new String[]{publicationId};

			// 50 is the most characters kept before a match that is far into its sentence; 200 is
			// the snippet length.
			search(PublicationStorage.getPublicationStorage( getContext()), publicationsId, text, 50, 200);

			return null;
		}

		@Override
		protected void onPostExecute( Void result)
		{
			// Runs on the UI thread. AsyncTask skips it for a cancelled task, so only the latest
			// search updates the list.
			searchResult();
		}
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
	{
		InputMethodManager imm;

		if( actionId == EditorInfo.IME_ACTION_SEARCH)
		{
			imm = (InputMethodManager)getContext().getSystemService( Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow( v.getWindowToken(), 0);
			v.clearFocus();

			startSearch();
		}

		// False leaves the editor action unconsumed.
		return false;
	}

	/**
	 * Scans each id's "<id>.idx" zip in bookDir. Any exception, such as a missing file or a
	 * non-numeric entry name, silently ends that file's scan and keeps the results already added.
	 */
	private void search(File bookDir, String[] ids, String searchStr,
			int length, int cutLength)
	{
		Pattern pattern;
		String str;
		
		ByteArrayOutputStream fw;

		// the text is matched literally, except that each vowel also matches its accented forms
		str = Pattern.quote(searchStr.toLowerCase()).replace("a", "\\E[aáàâä]\\Q").replace("e", "\\E[eéèêë]\\Q").replace("i", "\\E[iíìîï]\\Q").replace("o", "\\E[oóòôö]\\Q").replace("u", "\\E[uúùûü]\\Q");

		// Lowercasing before the replacements lets "A" also get its accent class. For example,
		// "papa" compiles to \Qp\E[aáàâä]\Qp\E[aáàâä]\Q\E.
		pattern = Pattern.compile(str, Pattern.CASE_INSENSITIVE);
		
		for (int i = 0; i < ids.length; i++)
		{
			ZipInputStream zip = null;
			fw = null;
			try
			{
				File input = new File(bookDir, ids[i] + ".idx");
				
				FileInputStream fis = new FileInputStream(input);
				zip = new ZipInputStream(fis);
				ZipEntry ze = null;
				while ((ze = zip.getNextEntry()) != null)
				{
					// Each entry is read whole into memory before decryption.
					fw = new ByteArrayOutputStream();
					byte[] buffer = new byte[4096];
					int len = zip.read(buffer);
					while (len > 0)
					{
						fw.write(buffer, 0, len);
						len = zip.read(buffer);
					}
					
					String text;
					boolean append = false;
					int startCut = -1, preCut = 0, postCut = 0, indexPos = 0, startIndex = 0;
					Matcher m;
					
					text = DESCipher.decrypt( ids[i], fw.toByteArray());
					
					// Hyphenated line breaks and plain CRLFs both become spaces, so a match can
					// span lines; "exam-\r\nple" turns into "exam ple".
					text = text.replace("-\r\n", " ");
					text = text.replace("\r\n", " ");
					
					m = pattern.matcher(text);
					
					while (m.find())
					{
						// The snippet normally starts after the last ". " before the match (+2
						// skips it), or at the text start if there is none.
						startCut = text.lastIndexOf(". ", m.start());
						if (startCut == -1)
						{
							startCut = 0;
						}
						else
						{
							startCut += 2;
						}
						
						append = false;
						indexPos = m.start() - startCut;
						
						// Example with length 50: a match at 100 with spaces at 90, 70 and 45
						// steps to 89, then 69, then stops because 100−45 > 50. The snippet starts
						// at 69 with "..." in front.
						if (indexPos > length)
						{
							// step back word by word while staying within length of the match
							preCut = m.start();
							while (true)
							{
								startIndex = text.lastIndexOf(' ', preCut);
								if (startIndex != -1 && m.start() - startIndex <= length)
								{
									preCut = startIndex - 1;
								}
								else
									break;
							}
							
							append = true;
						}
						else
							preCut = startCut;
						
						// The end is capped at the text length, so short texts give shorter
						// snippets.
						postCut = preCut + cutLength;
						if (postCut > text.length())
							postCut = text.length();
	
						String textCut = (append ? "..." : "");
						textCut += text.substring(preCut, postCut);
						// Long snippets are cut to 197 characters plus "...", which makes 200 with
						// the default cutLength.
						if (textCut.length() >= cutLength)
							textCut = textCut.substring(0, 197) + "...";
	
						// The match offsets are made relative to textCut, shifted by 3 when "..."
						// was prefixed. The entry name parsed as an int becomes the page.
						found(ids[i], Integer.valueOf( ze.getName()), searchStr, m.group(), m.start() - preCut + (append ? 3 : 0), m.end() - preCut + (append ? 3 : 0), textCut);
					}
					
					zip.closeEntry();
				}
			}
			catch (Exception e)
			{
				
			}
			finally
			{
				if (zip != null)
				{
					try{ zip.close(); }catch (Exception e2) {}
				}
				if (fw != null)
				{
					try{ fw.close(); } catch (Exception e2) {}
				}
			}
		}
	}

	private void found( String id, int page, String searchStr, String group,
						int startIndexPos, int endIndexPos, String cutText)
	{
		EntrySearch entry;

		// Only the interrupt flag is checked, so a cancelled task keeps scanning but adds nothing
		// more.
		if( Thread.currentThread().isInterrupted())
			return;
		entry = new EntrySearch( id, page, searchStr, group, startIndexPos, endIndexPos, cutText);
		mListPublicationAdapter.add( entry);
	}

	private void searchResult()
	{
		// The message changes to SEARCH_NO_RESULT only now, so the empty view reads "no result"
		// just after a finished search.
		mListPublicationAdapter.notifyDataSetChanged();
		mListView.setAdapter( mListPublicationAdapter);
		mEmptyView.setText( Language.getString( getContext(), R.string.SEARCH_NO_RESULT));

		EditText searchInput;
		String	str;

		searchInput = (EditText)findViewById( R.id.searchInput);
		str = searchInput.getText().toString();

		Analytics.sendAppView( getContext(), "Búsqueda/"+str, Analytics.DIMENSION_EXTRAS);

		// The extra analytics event is sent only when the search found nothing.
		if( mListPublicationAdapter.isEmpty())
		{
			Analytics.sendEvent( getContext(), "Búsqueda/"+str, Analytics.DIMENSION_EXTRAS, null, "Búsqueda", "Sin resultados", str, true);
		}
	}

	private class ListPublicationAdapter extends ArrayAdapter<EntrySearch>
	{
		public ListPublicationAdapter( Context context, int textViewResourceId,  List<EntrySearch> objects)
		{
			super( context, textViewResourceId, objects);
		}

		@Override
		public View getView( int position, View convertView, ViewGroup parent)
		{
			View		v;
			String		html;
			TextView	tv;
			EntrySearch	listPub;
			SpannableString sSpanned;
			
			v = convertView;
			
			// Recycled rows are reused. The background alternates white and grey by position
			// parity.
			if( v == null)
			{
				LayoutInflater vi;
				vi = (LayoutInflater) getContext().getSystemService( Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate( R.layout.list_search, null);
			}
			
			if (position % 2 == 0)
				v.setBackgroundColor( Color.rgb( 255, 255, 255));
			else
				v.setBackgroundColor( Color.parseColor( "#e0e0e0"));
			
			tv = (TextView)v.findViewById( R.id.text);
			
			listPub = mListPublicationAdapter.getItem( position);
			// The snippet is split at the stored offsets, the match is wrapped in <b>, and a bold
			// page label is appended before parsing as HTML.
			html = listPub.cutText.substring( 0, listPub.cutStartPos);
			html += "<b>"+listPub.cutText.substring( listPub.cutStartPos, listPub.cutEndPos)+"</b>";
			html += listPub.cutText.substring( listPub.cutEndPos);
			html += " <b>"+Language.getString( getContext(), R.string.search_page, listPub.page)+"</b>";
			
			sSpanned = new SpannableString( Html.fromHtml( html));
			
			StyleSpan[]	spans;
			int			spanStart;
			int			spanEnd;
			int			spanFlag;
			
			spans = sSpanned.getSpans( 0, sSpanned.length(), StyleSpan.class);
			
			// replace bold style spans with the app's bold typeface
			for( StyleSpan iSpan : spans)
			{
				if( iSpan.getStyle() == Typeface.BOLD)
				{
					spanStart	= sSpanned.getSpanStart( iSpan);
					spanEnd		= sSpanned.getSpanEnd( iSpan);
					spanFlag	= sSpanned.getSpanFlags( iSpan);
					
					sSpanned.removeSpan( iSpan);
					// A NORMAL style span takes the bold span's place, so the heavier look comes
					// from the FontManager.BOLD typeface span.
					sSpanned.setSpan( new StyleSpan( Typeface.NORMAL), spanStart, spanEnd, spanFlag);
					sSpanned.setSpan( new TypefaceResourceSpan( FontManager.BOLD), spanStart, spanEnd, spanFlag);
				}
			}
			
			tv.setText( sSpanned);
			
			return v;
		}
	}
}
