/*
 * Turns a list of items into list rows grouped under single-letter headers, with section indexing
 * for fast scrolling and text filtering. initSections flattens the items into one rows list that
 * mixes header strings and items, and records each header's row in sectionIdx. getView, isEnabled
 * and the section lookups all read those two structures. The filter picks a subset of items and
 * passes it back through initSections, so the rows change while items keeps the full list that
 * later filters search.
 */
package com.bellazo.android.commons.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.SectionIndexer;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * This class provides simple section indexing.  It operates in much the same
 * way as the android.widget.ArrayAdapter class.
 *
 * @param <T>
 */
class SectionedListViewAdapter<T> extends BaseAdapter implements SectionIndexer,
		Filterable {

	/**
	 * Supplies an item's display text, which also decides its section letter and is what the
	 * filter matches.
	 */
	public interface RowValueExractor<T> {
		String getRowValue(T obj);
	}

	/**
	 * Layouts for header and item rows; a non-zero textViewResourceId names the TextView inside an
	 * item row, otherwise the whole row view must be a TextView.
	 */
	private int sectionResourceId;
	private int rowResourceId;
	private int textViewResourceId = 0;
	private LayoutInflater inflater;
	/**
	 * Header strings, each followed by its items, in the order the items were given.
	 */
	private ArrayList<Object> rows = new ArrayList<Object>();
	/**
	 * Header letter mapped to its row index in rows.
	 */
	private HashMap<String, Integer> sectionIdx = new HashMap<String, Integer>();
	private RowValueExractor<T> valueExtractor;
	private String[] sections;
	private List<T> items;
	private Filter filter;

	public SectionedListViewAdapter(Context context, int sectionResourceId, int rowResourceId,
			int textViewResourceId, List<T> items, RowValueExractor<T> valueExtractor) {
		this.sectionResourceId = sectionResourceId;
		this.rowResourceId = rowResourceId;
		this.textViewResourceId = textViewResourceId;
		this.items = items;
		
		// Without an extractor, each item's toString() supplies its text.
		if (valueExtractor != null) {
			this.valueExtractor = valueExtractor;
		} else {
			this.valueExtractor = new RowValueExractor<T>() {
				public String getRowValue(T obj) {
					return obj.toString();
				}
			};
		}

		this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		initSections(items);
	}

	public SectionedListViewAdapter(Context context, int sectionResourceId, int rowResourceId,
			List<T> items) {
		this(context, sectionResourceId, rowResourceId, 0, items, null);
	}

	public SectionedListViewAdapter(Context context, int sectionResourceId, int rowResourceId,
			List<T> items, RowValueExractor<T> valueExtractor) {
		this(context, sectionResourceId, rowResourceId, 0, items,
				valueExtractor);
	}
	
	/**
	 * Each item's key is the upper-cased first character of its text, and a header is inserted
	 * before the first item with a new key. For apple, avocado, banana the rows become A, apple,
	 * avocado, B, banana, and sectionIdx maps A to 0 and B to 3. Items with empty text are left
	 * out. Rows keep the input order, so items must already be ordered by text to keep each letter
	 * together.
	 */
	private void initSections(List<T> items) {
		rows.clear();
		sectionIdx.clear();

		for (T item : items) {
			String itemValue = valueExtractor.getRowValue(item);

			if (itemValue.length() > 0) {
				String key = itemValue.substring(0, 1).toUpperCase();
	
				if (!sectionIdx.containsKey(key)) {
					// getCount() is rows.size() here, the index the header is about to take.
					sectionIdx.put(key, this.getCount());
					rows.add(key);
				}
	
				rows.add(item);
			}
		}

		// Letters are sorted, so section index i means the i-th letter alphabetically.
		List<String> sectionKeys = new ArrayList<String>(sectionIdx.keySet());

		Collections.sort(sectionKeys);
		sections = new String[sectionKeys.size()];
		sectionKeys.toArray(sections);
		
		notifyDataSetChanged();
	}

	public void setItems(List<T> items) {
		this.items = items;
		initSections(items);
	}
	
	/**
	 * With sections A and B at rows 0 and 3, index 1 gives 3.
	 */
	public int getPositionForSection(int sectionIdx) {
		return this.sectionIdx.get(sections[sectionIdx]);
	}

	public int getSectionForPosition(int position) {
		return 0;
	}

	public Object[] getSections() {
		return sections;
	}

	public Object getItem(int position) {
		return rows.get(position);
	}

	/**
	 * The row position doubles as the id, so ids change whenever rows are rebuilt.
	 */
	public long getItemId(int position) {
		return position;
	}
	
	/**
	 * Uses equals(), returning the first matching row or -1.
	 */
	public int getPositionForItem(T item) {
		return rows.indexOf(item);
	}

	public int getCount() {
		return rows.size();
	}

	/**
	 * Header rows are disabled, so not all rows are enabled.
	 */
	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	/**
	 * @see android.widget.ListAdapter#isEnabled(int)
	 */
	@Override
	public boolean isEnabled(int position) {
		// A position is a header exactly when it is one of the recorded header rows.
		return !sectionIdx.containsValue(position);
	}

	/**
	 * Header rows use the header layout and show their letter; other rows use the item layout and
	 * show the extractor's text.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		Object rowValue = rows.get(position);
		int resourceId = rowResourceId;
		
		if (sectionIdx.containsValue(position)) {
			resourceId = sectionResourceId;
		}

		View view;
		
		if (convertView != null && convertView.getId() == resourceId) {
			view = convertView;
		} else {
			view = inflater.inflate(resourceId, parent, false);
		}

		TextView text;

		try {
			// Header rows are always used as a bare TextView; item rows look up the inner TextView
			// only when an id was given.
			if (textViewResourceId != 0 && resourceId != sectionResourceId) {
				text = (TextView) view.findViewById(textViewResourceId);
			} else {
				text = (TextView) view;
			}
		} catch (ClassCastException e) {
			throw new IllegalStateException("SectionedListAdapter requires the resource " +
					"ID to be a TextView", e);
		}

		if (rowValue instanceof String) {
			text.setText((String) rowValue);
		} else {
			text.setText(valueExtractor.getRowValue((T) rowValue));
		}

		return view;
	}
	
	/**
	 * @see android.widget.Filterable#getFilter()
	 */
	public Filter getFilter() {
		// Created on first request and reused afterwards.
		if (filter == null) {
			filter = new SectionedFilter();
		}
		
		return filter;
	}
	
	private class SectionedFilter extends Filter {
		/**
		 * @see android.widget.Filter#performFiltering(java.lang.CharSequence)
		 */
		@Override
		protected Filter.FilterResults performFiltering(CharSequence constraint) {
			// A null or empty constraint returns all items. Otherwise matching ignores case: an
			// item matches when its whole text, or any space-separated word, starts with the
			// constraint, so for "new york" both "ne" and "yo" match but "ork" does not.
			FilterResults results = new FilterResults();
			List<T> itemList = items;
			
			if (constraint != null && constraint.length() > 0) {
				String searchValue = constraint.toString().toLowerCase();
				itemList = new ArrayList<T>();
				
				for (T item : items) {
					String itemValue = valueExtractor.getRowValue(item).toLowerCase();
					
					if (itemValue.startsWith(searchValue)) {
						itemList.add(item);
					} else {
						String []values = itemValue.split(" ");
						
						for (String value : values) {
							if (value.startsWith(searchValue)) {
								itemList.add(item);
								break;
							}
						}
					}
				}
			}
			
			results.values = itemList;
			results.count = itemList.size();
			return results;
		}

		/**
		 * @see android.widget.Filter#publishResults(java.lang.CharSequence, android.widget.Filter.FilterResults)
		 */
		@SuppressWarnings("unchecked")
		@Override
		protected void publishResults(CharSequence constraint,
				FilterResults results) {
			// Rebuilds rows and headers from the matched items and notifies the list; items itself
			// is left unchanged.
			List<T> itemList = (List<T>) results.values;
			
			initSections(itemList);
		}
	}
}
