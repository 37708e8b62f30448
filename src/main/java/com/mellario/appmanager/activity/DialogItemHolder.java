/*
 * Inflates one dialog menu row from manager_dialog_item and keeps its centered text and its
 * divider. MainActivity builds one holder per action, then calls hideDivider on the last row.
 */
package com.mellario.appmanager.activity;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.mellario.appmanager.R;

final class DialogItemHolder {

	View view;
	TextView text;
	ImageView divider;
	
	public DialogItemHolder(Context context) {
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
