/*
 * Builds a sleep explanation panel. setReason rebuilds the children from resources that SleepUtil
 * chooses for the given reason: an HTML summary, a grey bullet title, and a numbered list of
 * bullets whose numbers use the reason's color.
 */
package com.torbetec.android.basis.peak.view;

import android.content.Context;
import android.text.Html;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.torbetec.android.basis.peak.R;
import com.torbetec.android.basis.peak.util.SleepUtil;

public class SleepModalLayout extends LinearLayout {

	private BasisCondensedTextView htmlTextView;
	private BasisCondensedTextView summaryTextView;

	public SleepModalLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Both text views share this one LayoutParams, and the 14 margins are raw pixels, not dp.
		LayoutParams layoutParams = new LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		layoutParams.setMargins(0, 14, 0, 14);

		htmlTextView = new BasisCondensedTextView(context, attrs);
		htmlTextView.setLayoutParams(layoutParams);
		htmlTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.sleep_view_small_textsize));
		htmlTextView.setTextColor(getResources().getColor(R.color.brown_text));

		summaryTextView = new BasisCondensedTextView(context, attrs);
		summaryTextView.setLayoutParams(layoutParams);
		summaryTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.sleep_view_small_textsize));
		summaryTextView.setTextColor(getResources().getColor(R.color.grey_text));

	}

	public final void setReason(String reason) {
		// Clears old children first, so the two reused text views have no parent when they are
		// added again and bullets from a previous reason do not pile up. reason must be non-null,
		// since equals is called on it.
		removeAllViews();
		if (!reason.equals("interruption")) {
			String htmlString = getResources().getString(SleepUtil.getSleepSummary(reason));
			htmlTextView.setText(Html.fromHtml(htmlString));
			addView(htmlTextView);
		}

		summaryTextView.setText(getResources().getString(SleepUtil.getSleepBulletTitle(reason)));
		addView(summaryTextView);
		
		int circleColor = SleepUtil.getSleepColor(reason);
		String[] sleepBullets = getResources().getStringArray(SleepUtil.getSleepBulletsArray(reason));
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		for(int b = 0; b < sleepBullets.length; b++){	
			// Inflated with attachToRoot false, so this layout's LayoutParams apply while addView
			// below controls when the bullet is attached. Numbers start at 1, so the third bullet
			// shows "3".
			View bullet = inflater.inflate(R.layout.sleep_modal_bullet, this, false);
			BasisCondensedTextView number = ((BasisCondensedTextView) bullet.findViewById(R.id.circle_number));
			number.setTextColor(getResources().getColor(circleColor));
			number.setText(String.valueOf(b + 1));
			((BasisCondensedTextView) bullet.findViewById(R.id.bullet_text)).setText(sleepBullets[b]);
			addView(bullet);
		}
		
		
	}

}
