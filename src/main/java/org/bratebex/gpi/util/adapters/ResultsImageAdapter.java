/*
 * Fills result rows from a list of ImageInfo that can grow. Each bind starts a LoadImage task for
 * the picture, fills the text fields, builds a "state, country" location line and shows or hides a
 * check mark depending on whether the image is in the app's order collection. addItems appends to
 * the same list and refreshes the view.
 */
package org.bratebex.gpi.util.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import org.bratebex.gpi.GlacierPhotoApp;
import org.bratebex.gpi.R;
import org.bratebex.gpi.model.ImageInfo;
import org.bratebex.gpi.service.ImageService;
import org.bratebex.gpi.util.LoadImage;

public class ResultsImageAdapter extends BaseAdapter {
	private final Context mContext;
	private final List<ImageInfo> images;
	private final int layoutResource;
	private final ImageService service;

	public ResultsImageAdapter(Context context, ImageService imageService, List<ImageInfo> images, int layoutResource) {
		this.mContext = context;
		this.service = imageService;
		this.images = images;
		this.layoutResource = layoutResource;
	}

	@Override
	public int getCount() {
		return images.size();
	}

	@Override
	public Object getItem(int position) {
		return images.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every item reports id 0.
		return 0;
	}

	/**
	 * Create or reuse a row view for each item referenced by the Adapter
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		ResultItem item;

		if (view == null) {
			// Inflates the layout given to the constructor; the cast needs the context to be an
			// Activity.
			view = ((Activity)mContext).getLayoutInflater().inflate(layoutResource, parent, false);

			item = new ResultItem();
			item.glacierImage = (ImageView)view.findViewById(R.id.result_image);
			item.glacierName = (TextView)view.findViewById(R.id.result_glacier_name);
			item.glacierId = (TextView)view.findViewById(R.id.result_glacier_id);
			item.photoDate = (TextView)view.findViewById(R.id.result_photo_date);
			item.photographer = (TextView)view.findViewById(R.id.result_photographer);
			item.location = (TextView)view.findViewById(R.id.result_location);

			view.setTag(item);
		} else {
			item = (ResultItem)view.getTag();
		}

		ImageInfo info = images.get(position);

		// A new task runs on every bind; LoadImage fetches only when info has no image yet and
		// stores the result in info, so later binds reuse it.
		new LoadImage(service, item.glacierImage).execute(info);
		item.glacierName.setText(info.getGlacierName());
		item.glacierId.setText(info.getDigitalFileId());
		// Unlike photographer and location, the date view is assumed present in the layout.
		item.photoDate.setText(info.getDate());
		if (item.photographer != null) {
			item.photographer.setText(info.getPhotographer());
		}
		if (item.location != null) {
			String stateProv = info.getStateProvince();
			String country = info.getCountry();
			String locationString = stateProv;
			// The comma appears only when both parts are non-empty: "Alaska" and "USA" give
			// "Alaska, USA", "" and "USA" give "USA", and both empty fall back to the
			// unknown_location string.
			if (!stateProv.isEmpty() && !country.isEmpty()) {
				locationString += ", ";
			}
			locationString += country;
			if (locationString.isEmpty()) {
				locationString = mContext.getResources().getString(R.string.unknown_location);
			}
			item.location.setText(locationString);
		}

		// checks if the photo is in the order collection to show a selected state
		if(mContext.getApplicationContext() instanceof GlacierPhotoApp){
			GlacierPhotoApp galleryApp = (GlacierPhotoApp) mContext.getApplicationContext();
			if(galleryApp.getOrderImages().contains(info)){
				view.findViewById(R.id.mini_check).setVisibility(View.VISIBLE);
			}
			else{
				view.findViewById(R.id.mini_check).setVisibility(View.GONE);
			}
		}
		return view;
	}

	public void addItems(List<ImageInfo> imageItems) {
		// Appends to the list passed to the constructor, so anyone holding that list sees the new
		// items.
		images.addAll(imageItems);
		notifyDataSetChanged();
	}

	/**
	 * Returns the adapter's own list rather than a copy.
	 */
	public List<ImageInfo> getAllItems() {
		return images;
	}

	private static class ResultItem {
		ImageView glacierImage;
		TextView glacierName;
		TextView glacierId;
		TextView photoDate;
		TextView photographer;
		TextView location;
	}

}
