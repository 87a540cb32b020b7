package com.obredex.control.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.androidquery.AQuery;
import com.obredex.objects.Retail;
import com.obredex.wtfweather.FontManager;
import com.obredex.wtfweather.R;

import java.util.List;

/**
 * {@link BaseAdapter} listing the retail offers of one clothing item: shop, product and its image.
 */
public class ProductAdapter extends BaseAdapter {

	private List<Retail> retails;
	private AQuery aq;

	/**
	 * @param index
	 *            tag slot of the clothing item the offers belong to
	 */
	public ProductAdapter(Context context, List<Retail> retails, int index) {
		this.retails = retails;
		this.aq = new AQuery(context);
	}

	@Override
	public int getCount() {
		return retails.size();
	}

	@Override
	public Object getItem(int position) {
		return retails.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// Rows are inflated only when the list has none to recycle.
			convertView = aq.inflate(convertView, R.layout.v_product_row, parent);
		}
		// Points aq at this row, so the id() lookups below reach this row's views and not a
		// previously bound one.
		aq.recycle(convertView);
		Retail retail = retails.get(position);
		// The typeface is set on every bind, because a recycled row keeps whatever the last bind
		// left on it.
		aq.id(R.id.txt_title).typeface(FontManager.single().AMERICAN_TYPEWRITER).text(retail.name);
		aq.id(R.id.txt_col_descr).text(retail.product);
		aq.id(R.id.img_preview).image(retail.product_image);
		return convertView;
	}
}
