/*
 * Feeds the thumbnail strip with one 60 by 80 ImageView per position, using the position itself as
 * item and id. Bitmaps come from ImageResource's cache, so each thumbnail is decoded once unless
 * its page failed to load.
 */
package com.cyrinix.magazine.view;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

/**
 * The thumbnail strip's adapter: one thumbnail a page.
 */
public class ThumbnailAdapter extends BaseAdapter {
	private int		__count;

	public ThumbnailAdapter(int count) {
		__count = count;
	}

	public int getCount() {
		return __count;
	}

	public Object getItem(int position) {
		return position;
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ImageView view = new ImageView(parent.getContext());
		view.setImageBitmap(ImageResource.Instance().getThumbnail(position));
		// The size matches the 60 by 80 thumbnails ImageResource scales to.
		view.setLayoutParams(new Gallery.LayoutParams(60, 80));
		return view;
	}
}
