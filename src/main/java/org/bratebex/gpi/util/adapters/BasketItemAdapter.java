/*
 * Backs the basket list, where each row shows an ordered image with a checkbox. Every row starts
 * checked because the constructor seeds checkedIds with each image's digital file id. Ticking or
 * unticking a checkbox adds or removes that id, and getCheckedIds hands the live set back to the
 * caller.
 */
package org.bratebex.gpi.util.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.bratebex.gpi.R;
import org.bratebex.gpi.model.ImageInfo;

public class BasketItemAdapter extends BaseAdapter {

	private final Context mContext;
	private final List<ImageInfo> images;
	/**
	 * Keyed by digital file id, so two images with the same id share one checked state.
	 */
	private final Set<String> checkedIds;

    public BasketItemAdapter(Context c, List<ImageInfo> images) {
        mContext = c;
        this.images = images;
        checkedIds = new HashSet<String>();
        for (ImageInfo image: images) {
        	checkedIds.add(image.getDigitalFileId());
        }
    }

	@Override
	public int getCount() {
		return images.size();
	}

	@Override
	public Object getItem(int index) {
		return images.get(index);
	}

	@Override
	public long getItemId(int index) {
		// Every item reports id 0.
		return 0;
	}

	/**
	 * Create or reuse a row view for each item referenced by the Adapter
	 */
	public View getView(int index, View convertView, ViewGroup parent) {
		ImageInfo info = images.get(index);
		View view = convertView;
		ResultItem item;
		// A row is inflated only when there is no recycled view to reuse; the cast needs the
		// context to be an Activity.
		if (view == null) {
			view = ((Activity)mContext).getLayoutInflater().inflate(R.layout.basket_list_row, parent, false);
			item = new ResultItem();
			item.glacierCheckbox = (CheckBox)view.findViewById(R.id.basket_checkbox);
			item.glacierImage = (ImageView)view.findViewById(R.id.basket_image);
			item.glacierName = (TextView)view.findViewById(R.id.basket_glacier_name);
			item.glacierId = (TextView)view.findViewById(R.id.basket_glacier_id);
			item.photoDate = (TextView)view.findViewById(R.id.basket_photo_date);
			item.photographer = (TextView)view.findViewById(R.id.basket_photographer);
			
			view.setTag(item);
			
			// The listener is attached once per inflated row and serves every item that row later
			// shows.
			item.glacierCheckbox.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					CheckBox cb = (CheckBox) view;
					String digitalFileId = (String)cb.getTag();
					if (cb.isChecked()) {
						checkedIds.add(digitalFileId);
					} else {
						checkedIds.remove(digitalFileId);
					}
				}
			});
		} else {
			item = (ResultItem)view.getTag();
		}
		// The click listener reads the id from this tag at click time rather than capturing
		// info, so a reused row's checkbox acts for the image it now shows.
		item.glacierCheckbox.setTag(info.getDigitalFileId());
		// Restored from the set on every bind, since a recycled checkbox may still show the state
		// of the item it held before.
		item.glacierCheckbox.setChecked(checkedIds.contains(info.getDigitalFileId()));
		item.glacierImage.setImageDrawable(info.getImage());
		item.glacierName.setText(info.getGlacierName());
		item.glacierId.setText(info.getDigitalFileId());
		// The date and photographer views are looked up but may be absent from the row layout, so
		// each is set only when found.
		if (item.photoDate != null) {
			item.photoDate.setText(info.getDate());
		}
		if (item.photographer != null) {
			item.photographer.setText(info.getPhotographer());
		}
		
		return view;
	}

	/**
	 * Returns the adapter's own set, so later clicks show up in it and changes made through it
	 * change which rows appear checked.
	 */
	public Set<String> getCheckedIds() {
		return checkedIds;
	}
	
	private static class ResultItem {
		CheckBox glacierCheckbox;
		ImageView glacierImage;
		TextView glacierName;
		TextView glacierId;
		TextView photoDate;
		TextView photographer;
	}

}
