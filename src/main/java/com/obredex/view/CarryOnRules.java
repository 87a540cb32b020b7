/*
 * Builds a fixed view by inflating the carry-on rules layout into itself, then styling the title
 * in bold and three rule texts with a shared typewriter typeface. All work happens in the
 * constructor, and nothing is updated afterward.
 */
package com.obredex.view;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.androidquery.AQuery;
import com.obredex.wtfweather.FontManager;
import com.obredex.wtfweather.R;

public class CarryOnRules extends LinearLayout {
	
	private static final String TAG = CarryOnRules.class.getSimpleName();
	
	private FontManager fm;
	private AQuery aq;

	public CarryOnRules(Context context) {
		super(context);
		aq = new AQuery(this);
		fm = FontManager.single();
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflating with this view as root attaches the layout's children here, so the aq lookups
		// below find them.
		inflater.inflate(R.layout.v_carry_on_rules, this);
		aq.id(R.id.txt_page_title).getTextView().setTypeface(fm.AMERICAN_TYPEWRITER, Typeface.BOLD);
		aq.id(R.id.txt_rule1).typeface(fm.AMERICAN_TYPEWRITER);
		aq.id(R.id.txt_rule2).typeface(fm.AMERICAN_TYPEWRITER);
		aq.id(R.id.txt_rule3).typeface(fm.AMERICAN_TYPEWRITER);
	}

}
