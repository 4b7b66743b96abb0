/*
 * Shows a cancelable, untitled about dialog whose HTML text has each link swapped for a span that
 * logs an analytics event and then opens the link through an ACTION_VIEW intent. onCreate sets the
 * style and logs the screen view. onCreateView builds the linked text and wires the close button,
 * which onClick handles by dismissing.
 */
package com.velvebex.viewer.view;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import androidx.fragment.app.DialogFragment;

import com.syrilin.qbooks.R;
import com.velvebex.viewer.util.Analytics;
import com.velvebex.viewer.util.Language;

public class AboutDialogFragment extends DialogFragment implements DialogInterface.OnCancelListener, View.OnClickListener {

	private ImageButton btn_close;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// setStyle only takes effect when it is called before the dialog is created, which is why
		// it runs in onCreate.
		int style = DialogFragment.STYLE_NO_TITLE;
		int theme = R.style.dialog_bookinfo_theme; // The library theme
		setStyle(style, theme);

		Analytics.sendAppView(getActivity(), "Acerca de");
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.dlg_library_about, container, false);
		setCancelable(true);
		// The back key still cancels the dialog because it is cancelable, but a touch outside the
		// window does not.
		getDialog().setCanceledOnTouchOutside(false);

		FontTextView aboutText = (FontTextView) view.findViewById(R.id.about_text);
		// Html.fromHtml turns the anchor tags of the localized text into URLSpans, and the
		// SpannableString copy lets those spans be replaced.
		SpannableString texto = new SpannableString(Html.fromHtml(Language.getString(getContext(), R.string.ABOUT_TEXT)));
		URLSpan[] spans = texto.getSpans(0, texto.length(), URLSpan.class);
		for (URLSpan span : spans) {
			// replace the original url span with a clickable one, otherwise it is also used
			int start = texto.getSpanStart(span);
			int end = texto.getSpanEnd(span);
			int flags = texto.getSpanFlags(span);
			// Each ClickableSpan captures its own loop span, so it keeps that link's URL. A URL
			// starting with mailto: is logged as an email click and any other URL as a web click;
			// both then go to whatever activity handles ACTION_VIEW for that URI.
			ClickableSpan clickable = new ClickableSpan() {
				public void onClick(View view) {
					if (span == null || span.getURL() == null)
						return;
					if (span.getURL().startsWith("mailto:")) {
						Analytics.sendEvent(getActivity(), "Acerca de", null, null, "Acerca de", "Click email", null, false);
					} else {
						Analytics.sendEvent(getActivity(), "Acerca de", null, null, "Acerca de", "Click web", null, false);
					}
					Intent runBrowser = new Intent(Intent.ACTION_VIEW, Uri.parse(span.getURL()));
					startActivity(runBrowser);
				}
			};
			// Reusing the old start, end and flags keeps the link on the same text; for example, a
			// link over characters 10 to 20 becomes a ClickableSpan over 10 to 20.
			texto.setSpan(clickable, start, end, flags);
			texto.removeSpan(span);
		}
		// LinkMovementMethod is what delivers taps to ClickableSpan.onClick; without it the links
		// are drawn but do nothing.
		aboutText.setMovementMethod(LinkMovementMethod.getInstance()); // make links clickable
		aboutText.setText(texto);

		btn_close = (ImageButton) view.findViewById(R.id.btn_close);
		btn_close.setOnClickListener(this);

		return view;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
	}

	@Override
	public void onCancel(DialogInterface dialog) {
	}
	
	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btn_close) {
			this.dismiss();
		}
	}
}
