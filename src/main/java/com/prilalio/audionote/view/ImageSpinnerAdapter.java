/*
 * Pairs each entry with an icon from a parallel array of drawable ids, indexed by position. The
 * closed spinner shows only the icon, taken from the item layout's image view, while the drop-down
 * shows the entry text with its icon on the left.
 */
package com.prilalio.audionote.view;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.ImageView;

import com.prilalio.audionote.lite.R;

public class ImageSpinnerAdapter extends ArrayAdapter {
	int[] iconResIds;
	int itemLayout;

	@SuppressWarnings("unused")
	private ImageSpinnerAdapter() {
		super(null, 0);
	}

	public ImageSpinnerAdapter(Context context, int itemLayoutResId, Object[] entries, int[] iconResIds) {
		super(context, itemLayoutResId, R.id.spinner_text, entries);

		this.iconResIds = iconResIds;
		this.itemLayout = itemLayoutResId;
		super.setDropDownViewResource(R.layout.spinner_image_dropdown);
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		CheckedTextView ctv = (CheckedTextView) super.getDropDownView(position, convertView, parent);
		// iconResIds must be at least as long as the entries, or this throws.
		ctv.setCompoundDrawablesWithIntrinsicBounds(iconResIds[position], 0, 0, 0);
		return ctv;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = ((Activity) getContext()).getLayoutInflater();
		// Inflates a fresh view on every call, ignoring any recycled one.
		convertView = inflater.inflate(itemLayout, null);

		View view;
		try {
			view = super.getView(position, convertView, parent);
		}catch (Exception be) {
			return null;
		}
		ImageView iv = (ImageView) view.findViewById(R.id.spinner_image);
		iv.setImageResource(iconResIds[position]);
		// Returns the ImageView itself, not the inflated row.
		return iv;
	}
}
