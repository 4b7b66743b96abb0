/*
 * A dialog that shows one book's cover, its title, and labelled lines for publisher, language,
 * ISBN, date, phase and course. The constructor builds everything at once: it inflates the layout,
 * asks PublicationStorageLoader for the cover with this dialog as the listener, and fills in the
 * text. The cover bitmap reaches OnLoad(String, Bitmap), which draws it in the CoverView with a
 * frame chosen from the book's type. Each labelled line is the label, a space and the value, with
 * a bold span over the value only when it is not empty. The close button, a touch outside or the
 * back key dismisses the dialog.
 */
package com.velvebex.viewer.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syrilin.qbooks.R;
import com.velvebex.viewer.model.BookInfo;
import com.velvebex.viewer.model.UrlType;
import com.velvebex.viewer.util.Language;
import com.velvebex.viewer.util.OnLoadListener;
import com.velvebex.viewer.util.PublicationStorage;
import com.velvebex.viewer.util.PublicationStorageLoader;
import com.velvebex.viewer.util.TypefaceResourceSpan;

public class BookInfoDialog extends Dialog implements OnLoadListener, View.OnClickListener {

	private final BookInfo bookInfo;

	// GUI
	private CoverView cover;
	private ImageButton btn_close;

	/** Open a BookInfo dialog window */
	public BookInfoDialog(Context ctx, int theme, BookInfo bookInfo) {
		super(ctx, theme);
		this.bookInfo = bookInfo;
		this.init();
	}

	private void init() {
		this.setCancelable(true);
		this.setCanceledOnTouchOutside(true);

		this.setContentView(R.layout.dlg_bookinfo);
		RelativeLayout rl = (RelativeLayout) this.findViewById(R.id.dlg_bookinfo);
		int width = ViewGroup.LayoutParams.MATCH_PARENT;
		int height = ViewGroup.LayoutParams.MATCH_PARENT;
		ViewGroup.LayoutParams layoutParams = rl.getLayoutParams();
		// The window is stretched to full size only when the root layout asks for MATCH_PARENT
		// in both directions. Otherwise it keeps the theme's size.
		if (layoutParams.width == ViewGroup.LayoutParams.MATCH_PARENT && layoutParams.height == ViewGroup.LayoutParams.MATCH_PARENT) {
			this.getWindow().setLayout(width, height);
		}

		// Components
		this.cover = (CoverView) this.findViewById(R.id.cover_image);

		PublicationStorageLoader psl = PublicationStorageLoader.getInstance(this.getContext());
		UrlType urlType = new UrlType();
		urlType.url = this.bookInfo.id;
		urlType.type = PublicationStorage.PUBLICATION_COVER_FILE_TYPE;
		// Requests the cover file for this book id; the image arrives in OnLoad(String, Bitmap).
		psl.LoadUrl(urlType, this);

		TextView title = (TextView) this.findViewById(R.id.dlg_bookinfo_title);
		title.setText(this.bookInfo.title);

		FontTextView publisher = (FontTextView) this.findViewById(R.id.dlg_bookinfo_publisher);
		String publisherField = Language.getString(this.getContext(), R.string.info_publisher) + ": ";
		// A null value becomes "", and then no span is added, so the line shows only the label.
		String publisherValue = this.bookInfo.publisher != null ? this.bookInfo.publisher : "";
		String pubString = publisherField + " " + publisherValue;
		Spannable wordtoSpan = new SpannableString(pubString);
		if (publisherValue.length() > 0) {
			// The span runs from the end of the label to the end of the string, so it covers the
			// extra space and the value: for an 11-character label and a 5-character value the
			// string has 17 characters and the span is 11..17.
			wordtoSpan.setSpan(new TypefaceResourceSpan(publisher.getFontNameBold()), publisherField.length(),
					publisherField.length() + publisherValue.length() + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		publisher.setText(wordtoSpan);

		FontTextView language = (FontTextView) this.findViewById(R.id.dlg_bookinfo_lang);
		String languageField = Language.getString(this.getContext(), R.string.info_language) + ": ";
		String languageValue = "";
		if (this.bookInfo.language != null) {
			// "es-es" is shown as "Castellano"; any other code is shown as it is.
			languageValue = this.bookInfo.language.equals("es-es") ? "Castellano" : this.bookInfo.language;
		}
		String langString = languageField + " " + languageValue;
		Spannable langSpan = new SpannableString(langString);
		if (languageValue.length() > 0) {
			langSpan.setSpan(new TypefaceResourceSpan(language.getFontNameBold()), languageField.length(),
					languageField.length() + languageValue.length() + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		language.setText(langSpan);

		FontTextView isbn = (FontTextView) this.findViewById(R.id.dlg_bookinfo_isbn);
		String isbnField = Language.getString(this.getContext(), R.string.info_isbn) + ": ";
		// The ISBN line shows the book id.
		String isbnValue = this.bookInfo.id != null ? this.bookInfo.id : "";
		String isbnString = isbnField + " " + isbnValue;
		Spannable isbnSpan = new SpannableString(isbnString);
		if (isbnValue.length() > 0) {
			isbnSpan.setSpan(new TypefaceResourceSpan(isbn.getFontNameBold()), isbnField.length(), isbnField.length() + isbnValue.length() + 1,
					Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		isbn.setText(isbnSpan);

		FontTextView releaseDate = (FontTextView) this.findViewById(R.id.dlg_bookinfo_date);
		String dateField = Language.getString(this.getContext(), R.string.info_date) + ": ";
		String dateValue = this.bookInfo.date != null ? this.bookInfo.date : "";
		String dateString = dateField + " " + dateValue;
		Spannable dateSpan = new SpannableString(dateString);
		if (dateValue.length() > 0) {
			dateSpan.setSpan(new TypefaceResourceSpan(releaseDate.getFontNameBold()), dateField.length(), dateField.length() + dateValue.length() + 1,
					Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		releaseDate.setText(dateSpan);

		FontTextView phase = (FontTextView) this.findViewById(R.id.dlg_bookinfo_phase);
		String phaseField = Language.getString(this.getContext(), R.string.info_phase) + ": ";
		String phaseValue = this.bookInfo.phase != null ? this.bookInfo.phase : "";
		String phaseString = phaseField + " " + phaseValue;
		Spannable phaseSpan = new SpannableString(phaseString);
		if (phaseValue.length() > 0) {
			phaseSpan.setSpan(new TypefaceResourceSpan(phase.getFontNameBold()), phaseField.length(), phaseField.length() + phaseValue.length() + 1,
					Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		phase.setText(phaseSpan);

		FontTextView course = (FontTextView) this.findViewById(R.id.dlg_bookinfo_course);
		String courseField = Language.getString(this.getContext(), R.string.info_course) + ": ";
		String courseValue = this.bookInfo.course != null ? this.bookInfo.course : "";
		String courseString = courseField + " " + courseValue;
		Spannable courseSpan = new SpannableString(courseString);
		if (courseValue.length() > 0) {
			courseSpan.setSpan(new TypefaceResourceSpan(course.getFontNameBold()), courseField.length(), courseField.length() + courseValue.length() + 1,
					Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		course.setText(courseSpan);

		// Buttons
		this.btn_close = (ImageButton) this.findViewById(R.id.btn_close);
		this.btn_close.setOnClickListener(this);
	}

	@Override
	public void OnLoad(String url, Bitmap bitmap) {
		CoverView.CoverType type = CoverView.CoverType.COVER_TYPE_BOOK;
		// Type 1 selects the magazine frame, type 2 the grouped-magazine frame, and any other
		// value the book frame.
		if (this.bookInfo.type == 1) {
			type = CoverView.CoverType.COVER_TYPE_MAGAZINE;
		} else if (this.bookInfo.type == 2) {
			type = CoverView.CoverType.COVER_TYPE_GROUP_MAGAZINE;
		}
		this.cover.setCover(type, bitmap, null);
	}

	@Override
	public void OnLoad() {
		// nothing to do

	}

	@Override
	public void onClick(View v) {
		// Only btn_close is handled; it dismisses the dialog.
		switch (v.getId()) {
		case R.id.btn_close:
			this.dismiss();
			break;

		default:
			break;
		}
	}
}
