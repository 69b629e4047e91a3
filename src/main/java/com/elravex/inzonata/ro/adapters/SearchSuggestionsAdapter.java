/*
 * Keeps the strings a user searched for in a local SQLite table and offers them back as
 * suggestions while the user types. addSuggestion lowercases each string and upserts it with the
 * current Unix time, then trims the table to the newest rows. getFilter returns one
 * SearchSuggestionsFilter. Its performFiltering runs a substring query off the UI thread, and its
 * publishResults replaces the adapter's list and notifies observers. The database is opened by
 * whichever of getFilter or addSuggestion runs first and is then shared through mDatabase.
 */
package com.elravex.inzonata.ro.adapters;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.elravex.android.adapters.BaseListAdapter;
import com.elravex.inzonata.ro.R;

import java.util.ArrayList;
import java.util.List;

public final class SearchSuggestionsAdapter extends BaseListAdapter<String> implements Filterable {

	private final class SearchSuggestionsSQLiteOpenHelper extends SQLiteOpenHelper {

		private static final int DATABASE_VERSION = 1;

		private static final String DATABASE_NAME = "SEARCH_SUGGESTIONS";
		private static final String TABLE_NAME_SUGGESTIONS = "SEARCH_SUGGESTIONS_TABLE";

		private static final String COLUMN_NAME_SUGGESTION_HASH = "SUGGESTION_HASH";
		private static final String COLUMN_NAME_SUGGESTION = "SUGGESTION";
		private static final String COLUMN_NAME_TIMESTAMP = "TIMESTAMP";

		/**
		 * The most rows kept; the delete in addSuggestion removes everything older than the newest
		 * 25 after every insert.
		 */
		private static final int TABLE_SUGGESTIONS_LIMIT = 25;

		public SearchSuggestionsSQLiteOpenHelper(final Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		/*
		 * (non-Javadoc)
		 * @see android.database.sqlite.SQLiteOpenHelper#onCreate(android.database.sqlite.SQLiteDatabase)
		 */
		@Override
		public void onCreate(final SQLiteDatabase db) {
			// The hash column is the primary key, so an INSERT OR REPLACE with the same lowercase
			// text replaces the existing row and refreshes its timestamp instead of adding a
			// duplicate.
			db.execSQL(String.format(
				"CREATE TABLE IF NOT EXISTS %1$s (%2$s INTEGER PRIMARY KEY NOT NULL, %3$s TEXT, %4$s INTEGER);",
				TABLE_NAME_SUGGESTIONS, COLUMN_NAME_SUGGESTION_HASH, COLUMN_NAME_SUGGESTION, COLUMN_NAME_TIMESTAMP
			));
		}

		/*
		 * (non-Javadoc)
		 * @see android.database.sqlite.SQLiteOpenHelper#onUpgrade(android.database.sqlite.SQLiteDatabase, int, int)
		 */
		@Override
		public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
		}

	}

	private final class SearchSuggestionsFilter extends Filter {

		private final SQLiteDatabase mDatabase;

		SearchSuggestionsFilter(final SQLiteDatabase database) {
			mDatabase = database;
		}

		/*
		 * (non-Javadoc)
		 * @see android.widget.Filter#performFiltering(java.lang.CharSequence)
		 */
		@Override
		protected FilterResults performFiltering(final CharSequence constraint) {

			final FilterResults filterResults = new FilterResults();

			// For a null or empty constraint the results keep count 0 and null values, so
			// publishResults just empties the list.
			if (constraint != null && constraint.length() > 0) {

				// The lowercased constraint is wrapped in % and bound as an argument, so it
				// matches anywhere in the stored lowercase text. For example, "Pi" becomes "%pi%"
				// and matches both "pizza" and "happier". Matches are sorted alphabetically, not
				// by recency.
				final Cursor cursor = mDatabase.rawQuery(String.format(
					"SELECT %1$s from %2$s WHERE %1$s LIKE ? ORDER BY %1$s",
					SearchSuggestionsSQLiteOpenHelper.COLUMN_NAME_SUGGESTION,
					SearchSuggestionsSQLiteOpenHelper.TABLE_NAME_SUGGESTIONS
				), new String[] { "%" + constraint.toString().toLowerCase() + "%" });

				final int suggestionsCount = cursor.getCount();

				// The list stays null when no rows match; count is then 0, so publishResults never
				// casts or reads the null values.
				List<String> suggestions = null;
				if (suggestionsCount > 0) {
					suggestions = new ArrayList<String>(suggestionsCount);
				}
				if (suggestionsCount > 0) {
					for (
						int suggestionsColumnIndex = cursor.getColumnIndex(SearchSuggestionsSQLiteOpenHelper.COLUMN_NAME_SUGGESTION); cursor
							.moveToNext();
					) {
						suggestions.add(cursor.getString(suggestionsColumnIndex));
					}
				}
				// The cursor is closed once its rows are copied out, and before the results are
				// handed back.
				cursor.close();
				filterResults.count = suggestionsCount;
				filterResults.values = suggestions;

			}

			return filterResults;
		}

		/*
		 * (non-Javadoc)
		 * @see android.widget.Filter#publishResults(java.lang.CharSequence,
		 * android.widget.Filter.FilterResults)
		 */
		@SuppressWarnings("unchecked")
		@Override
		protected void publishResults(final CharSequence constraint, final FilterResults results) {

			// Clearing before the count check means an empty or null result leaves the list empty
			// rather than showing stale suggestions.
			mData.clear();

			final int suggestionsCount = results != null ? results.count : 0;
			if (suggestionsCount > 0) {
				final List<String> suggestions = (List<String>) results.values;
				mData.addAll(suggestions);
			}

			notifyDataSetChanged();
		}

	}

	private LayoutInflater mLayoutInflater;

	private final List<String> mData;

	private SQLiteDatabase mDatabase;
	private Filter mFilter;

	public SearchSuggestionsAdapter(final Context context) {
		super(context, new ArrayList<String>());

		// mData is whatever getData returns; the filter edits it in place and then notifies, so
		// getView reads the same list.
		mData = getData();

		mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		mDatabase = null;
		mFilter = null;
	}

	/*
	 * (non-Javadoc)
	 * @see android.widget.ArrayAdapter#getView(int, android.view.View, android.view.ViewGroup)
	 */
	@Override
	public View getView(final int position, final View convertView, final ViewGroup parent) {
		View view = convertView;
		// A recycled view is reused only if its root id marks it as a suggestion row; otherwise a
		// fresh one is inflated.
		if (view == null || view.getId() != R.id.list_item_search_suggestion) {
			view = mLayoutInflater.inflate(R.layout.list_item_search_suggestion, null);
		}

		final TextView textTitle = (TextView) view.findViewById(R.id.text_suggestion);
		textTitle.setText(mData.get(position));

		return view;
	}

	@Override
	public Filter getFilter() {
		// The filter and the database are created on first use and then reused for every later
		// call.
		if (mFilter == null) {
			if (mDatabase == null) {
				mDatabase = new SearchSuggestionsSQLiteOpenHelper(getContext()).getWritableDatabase();
			}
			mFilter = new SearchSuggestionsFilter(mDatabase);
		}
		return mFilter;
	}

	public final void addSuggestion(final String suggestion) {

		// Null or empty strings are ignored without opening the database.
		if (suggestion != null && suggestion.length() > 0) {

			if (mDatabase == null) {
				mDatabase = new SearchSuggestionsSQLiteOpenHelper(getContext()).getWritableDatabase();
			}

			// In String.format, %% becomes a literal %, so SQLite receives strftime('%s','now')
			// and stores the current Unix time in seconds. The key is the Java hashCode of the
			// lowercased text.
			mDatabase.execSQL(String.format(
				"INSERT OR REPLACE INTO %1$s ( %2$s, %3$s, %4$s ) VALUES ( ?, ?, strftime( '%%s', 'now' ) )",
				SearchSuggestionsSQLiteOpenHelper.TABLE_NAME_SUGGESTIONS,
				SearchSuggestionsSQLiteOpenHelper.COLUMN_NAME_SUGGESTION_HASH,
				SearchSuggestionsSQLiteOpenHelper.COLUMN_NAME_SUGGESTION,
				SearchSuggestionsSQLiteOpenHelper.COLUMN_NAME_TIMESTAMP
			), new String[] { String.valueOf(suggestion.toLowerCase().hashCode()), suggestion.toLowerCase() });

			// Keeps only the 25 rows with the latest timestamps. For example, after a 26th
			// distinct suggestion is added, the oldest row is deleted.
			mDatabase.execSQL(String.format(
				"DELETE FROM %1$s WHERE %2$s NOT IN ( SELECT %2$s FROM %1$s ORDER BY %3$s DESC LIMIT %4$d )",
				SearchSuggestionsSQLiteOpenHelper.TABLE_NAME_SUGGESTIONS,
				SearchSuggestionsSQLiteOpenHelper.COLUMN_NAME_SUGGESTION_HASH,
				SearchSuggestionsSQLiteOpenHelper.COLUMN_NAME_TIMESTAMP,
				SearchSuggestionsSQLiteOpenHelper.TABLE_SUGGESTIONS_LIMIT
			));

		}

	}

}
