/*
 * Per-page tag for DetailPicAdapter linking a page's position and task to its image view.
 */
package com.mellario.appmanager.adapter;

import android.widget.ImageView;

import com.mellario.task.BaseTask;

final class PicViewTag {
    final DetailPicAdapter owner;
    BaseTask item;
    int position;
    ImageView imageView;
    
    PicViewTag(DetailPicAdapter owner) {
    	this.owner=owner;
	}
}
