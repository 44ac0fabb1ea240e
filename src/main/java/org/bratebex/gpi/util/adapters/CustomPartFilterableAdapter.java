/*
 * Dropdown adapter whose rows are single-line strings from filteredData. Its Filter keeps entries
 * from originalData whose whole text, or any piece of it after splitting on the splitter regex,
 * starts with the typed text, ignoring case. Filtering runs on a worker thread and publishResults
 * swaps in the new list on the UI thread. For example, with splitter " " and entry "Glacier Bay",
 * typing "gla" matches the whole text and "bay" matches the second piece.
 */
package org.bratebex.gpi.util.adapters;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class CustomPartFilterableAdapter extends BaseAdapter implements Filterable {
	private LayoutInflater mInflater;
	/**
	 * Starts as the very list passed in and is replaced by a fresh list after each filter pass.
	 */
	private List<String> filteredData;
	private List<String> originalData;
	/**
	 * Used as a regular expression by String.split, so characters such as "." or "|" need
	 * escaping.
	 */
	private String splitter;
	private CustomPartFilter mFilter;

	public CustomPartFilterableAdapter(Context context, List<String> data, String stringSplitter) {
		this.originalData = data;
		this.filteredData = data;
		mInflater = LayoutInflater.from(context);
		this.splitter = stringSplitter;
	}

	public int getCount() {
		return filteredData.size();
	}

	public String getItem(int position) {
		return filteredData.get(position);
	}

	public long getItemId(int position) {
		// The id is the position, so the same string gets a different id once the filter changes
		// the list.
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;

		if (convertView == null) {
			convertView = mInflater.inflate(android.R.layout.simple_dropdown_item_1line, parent, false);
			holder = new ViewHolder();
			holder.text = (TextView) convertView.findViewById(android.R.id.text1);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		holder.text.setText(filteredData.get(position));

		return convertView;
	}

	@NonNull
	public Filter getFilter() {
		// Created on first request and reused.
		if (mFilter == null) {
			mFilter = new CustomPartFilter(this.splitter);
		}
		return mFilter;
	}

	static class ViewHolder {
		TextView text;
	}

	private class CustomPartFilter extends Filter {
		private String stringSplitter;

		CustomPartFilter(String splitter) {
			this.stringSplitter = splitter;
		}

		// Invoked in a worker thread to filter the data according to the constraint.
		@Override
		protected FilterResults performFiltering(CharSequence constraint) {
			FilterResults filterResults = new FilterResults();
			if (constraint != null && constraint.length() != 0) {
				// Both the constraint and each entry are lower-cased, so "BAY" and "bay" match the
				// same entries.
				String lcString = constraint.toString().toLowerCase();
		        // The loop walks a copy, so it does not iterate originalData itself while
		        // filtering.
		        List<String> originalArrayListCopy = new ArrayList<>(originalData);
		        ArrayList<String> filteredList = new ArrayList<>(originalArrayListCopy.size());
				for (String originalItem: originalArrayListCopy) {
					String lowerCase = originalItem.toLowerCase();
					if (lowerCase.startsWith(lcString)) {
						filteredList.add(originalItem);
					} else {
						// no match starting the string. Try to match if a split of the same type is before the search string
						String[] split = lowerCase.split(stringSplitter);
						for (String s: split) { // try to match to any part
							if (s.startsWith(lcString)) {
								filteredList.add(originalItem);
								break; // exit part loop
							}
						}
					}
		        }
				filterResults.values = filteredList;
				filterResults.count = filteredList.size();
			} else {
				// An empty or null constraint yields a copy of every entry.
				ArrayList<String> filteredList = new ArrayList<>(originalData); // no filter text so just return all of the list
				filterResults.values = filteredList;
				filterResults.count = filteredList.size();
			}
			return filterResults;
		}

		// Invoked in the UI thread to publish the filtering results in the user interface.
		@Override
		protected void publishResults(CharSequence constraint, FilterResults results) {
			filteredData = (ArrayList<String>)results.values;
			// A non-empty result refreshes the rows; an empty one marks the data invalid.
			if (results.count > 0) {
				notifyDataSetChanged();
			} else {
				notifyDataSetInvalidated();
			}
		}

	}
}
