/*
 * Inflates one dialog menu row from manager_dialog_item and keeps its centered text and its
 * divider. DownloadActivity builds one row per menu item, then calls hideDivider on the last row.
 */
package com.mellario.appmanager.activity;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.mellario.appmanager.R;

final class DialogItemView {

	View view;
	TextView text;
	ImageView divider;
	
	public DialogItemView(Context context) {
		view = LayoutInflater.from(context.getApplicationContext()).
	    		inflate(R.layout.manager_dialog_item, null);
		text = (TextView) view.findViewById(R.id.dialog_item_text);
		text.setGravity(Gravity.CENTER);
		divider = (ImageView) view.findViewById(R.id.dialog_item_divider);
	}
	
	public final void hideDivider() {
    	divider.setVisibility(View.GONE);
    }
}
