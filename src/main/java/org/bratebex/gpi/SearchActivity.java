package org.bratebex.gpi;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.bratebex.gpi.model.CollectionInfo;
import org.bratebex.gpi.model.QueryParam;
import org.bratebex.gpi.util.PhotoOrderHandler;
import org.bratebex.gpi.util.SearchQueryBuilder;
import org.bratebex.gpi.util.TypingField;
import org.bratebex.gpi.util.adapters.CustomPartFilterableAdapter;
import org.bratebex.gpi.util.listeners.AutoCompleteItemClickListener;
import org.bratebex.gpi.util.listeners.AutoCompleteListener;
import org.bratebex.gpi.util.listeners.ListUpdateListener;
import org.bratebex.gpi.util.listeners.ResetButtonTextWatcher;
import org.bratebex.gpi.util.parsers.ListParser;
import org.bratebex.gpi.widgets.ColoredSnackbar;

public class SearchActivity extends AppCompatActivity implements View.OnClickListener,
		AutoCompleteItemClickListener, ListUpdateListener {

	private final Map<Field, String> fieldValues = new HashMap<>();
	private final Map<Field, String> spatialValues = new HashMap<>();
	private CoordinatorLayout coordinatorLayout;

	private View rootLayout;
	private boolean loading = false;
	private boolean error = false;
	private final TypingField typingField = new TypingField();
	private Field changedField = null;

	// sections for success, empty result, and error
	private View errorSection;
	private View emptySection;
	private TextView emptyText;
	private View okSection;
	private final Set<String> emptyErrors = new HashSet<>();

	// variables for managing tap / swipe methods
	private boolean isTap;
	private float mDownX;
	private float mDownY;

	private PhotoOrderHandler orderHandler;

	// Fires the list refresh checks; cancelled when the screen is destroyed.
	private final Timer timer = new Timer();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search);
		coordinatorLayout = (CoordinatorLayout) findViewById(R.id.coordinator_layout);
		rootLayout = findViewById(R.id.root_layout);

		// Add listeners to all the buttons
		Button searchButton = (Button) findViewById(R.id.search);
		searchButton.setOnClickListener(this);

		Button retryButton = (Button) findViewById(R.id.retry);
		retryButton.setOnClickListener(this);

		TextView resetButton = (TextView) findViewById(R.id.reset);
		resetButton.setOnClickListener(this);

		// Set up the data adapter for the collections field
		Spinner collection = (Spinner) findViewById(R.id.collection);
		ArrayAdapter<CollectionInfo> adapter = new ArrayAdapter<>(this,
				android.R.layout.simple_spinner_item, new CollectionInfo[] {
						new CollectionInfo("all",
								"Entire Glacier Photo Collection"),
						new CollectionInfo("dryvalley",
								"Antarctica Dry Valleys Glacier Photographs"),
						new CollectionInfo("dahli",
								"DAHLI IGY Glacier Photographs"),
						new CollectionInfo("astro",
								"NASA Astronaut Glacier Photographs"),
						new CollectionInfo("nps",
								"National Park Service Glacier Photographs"),
						new CollectionInfo("wgms",
								"WGMS Glacier Photographs") });
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		collection.setAdapter(adapter);

		// Set up the text completion listeners for the Glacier Name field
		AutoCompleteTextView glacierName = (AutoCompleteTextView) findViewById(R.id.glacier_name);
		AutoCompleteListener glacierNameListener = new AutoCompleteListener(glacierName,
				typingField, this);
		glacierName.setOnFocusChangeListener(glacierNameListener);
		glacierName.setOnItemClickListener(glacierNameListener);
		ImageView glacierNameReset = (ImageView) findViewById(R.id.glacier_name_reset);
		glacierNameReset.setOnClickListener(glacierNameListener);
		glacierName.addTextChangedListener(new ResetButtonTextWatcher(glacierNameReset));

		// Set up the text completion listeners for the Photographer Name
		// field
		AutoCompleteTextView photographerName = (AutoCompleteTextView) findViewById(R.id.photographer_name);
		AutoCompleteListener photographerNameListener = new AutoCompleteListener(
				photographerName, typingField, this);
		photographerName.setOnFocusChangeListener(photographerNameListener);
		photographerName.setOnItemClickListener(photographerNameListener);
		ImageView photographerNameReset = (ImageView) findViewById(R.id.photographer_name_reset);
		photographerNameReset.setOnClickListener(photographerNameListener);
		photographerName.addTextChangedListener(new ResetButtonTextWatcher(photographerNameReset));

		// Add editor action listener to south field.  When Done action is chosen, take focus off all editText fields and hide keyboard.
		EditText south = (EditText) findViewById(R.id.south);

		south.setOnEditorActionListener(new EditText.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					// Moving focus to the root layout takes it off every text field. Returning
					// false lets the default Done handling still run.
					rootLayout.requestFocus();
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					if (imm != null && v != null) {
						imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
					}
				}
				return false;
			}
		});

		// set up surfaces
		errorSection = findViewById(R.id.list_error_section);
		emptySection = findViewById(R.id.list_no_results_section);
		emptyText = (TextView) findViewById(R.id.no_results_content);
		okSection = findViewById(R.id.list_ok_section);

		orderHandler = new PhotoOrderHandler(this, coordinatorLayout);

		// The first run starts at once and then repeats every 2000 ms.
		timer.schedule(new RefreshTask(), 0, 2000L);
	}

	@Override
	public void onDestroy() {
		timer.cancel();
		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Rebuilds the menu so the cart count reflects orders changed on other screens.
		invalidateOptionsMenu();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.main_menu, menu);
		orderHandler.setMenu(menu);
		GlacierPhotoApp app = (GlacierPhotoApp) getApplication();
		int orderNum = app.getOrderImages().size();
		orderHandler.updateMenuCartIcon(orderNum);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.menu_about: {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.about_title).setView(R.layout.about_dialog);
				AlertDialog dialog = builder.create();
				dialog.show();
				return true;
			}
			case R.id.menu_info: {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.collection_documentation_url)));
				startActivity(intent);
				return true;
			}
			case R.id.menu_myinfo: {
				// Launch the preferences section of the settings, to enter in user info
				Intent intent = new Intent();
				intent.setClass(this, PreferenceActivity.class);
				// "prefId" chooses which preference XML the settings screen loads.
				intent.putExtra("prefId", R.xml.pref_userinfo);
				startActivity(intent);
				return true;
			}
			case R.id.menu_order_photo: {
				GlacierPhotoApp app = (GlacierPhotoApp) getApplication();
				if (app.getOrderImages().size() > 0) {
					Intent intent = new Intent(this, PlaceOrderActivity.class);
					startActivity(intent);
				} else {
					Toast.makeText(this, R.string.msg_no_photos,
							Toast.LENGTH_SHORT).show();
				}

				return true;
			}
			case R.id.menu_settings: {
				// Launch the app preferences section of the settings
				Intent intent = new Intent();
				intent.setClass(this, PreferenceActivity.class);
				intent.putExtra("prefId", R.xml.pref_app);
				startActivity(intent);
				return true;
			}
			default:
				return false;
		}
	}

	/**
	 * Update any spinners or auto fill lists in the UI for the given fields with
	 * the appropriate list of options. Note: This method is where we apply the
	 * filter that prevents updating spinners for fields whose value should be
	 * fixed.
	 * 
	 * @param key - the name of the field to update
	 * @param values - the list of values to update the list with
	 */
	private void updateList(String key, List<String> values) {
		// COLLECTION and the four bounds fields are never refreshed. This keeps the collection
		// spinner on its fixed CollectionInfo adapter.
		if (Field.fieldNeedsUpdate(key)) { // only update those things that
											// need updating

			int id = getResources().getIdentifier(key, "id", getPackageName());
			// getIdentifier returns 0 when no view id has this name.
			if (id > 0) {
				Field field = Field.findFieldByName(key);
				if (field == null) {
					return;
				}

				if (field.getType() == FieldType.SPINNER) {
					ArrayAdapter<String> adapter = new ArrayAdapter<>(this,
							android.R.layout.simple_spinner_item, values);
					adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

					Spinner spinner = (Spinner) findViewById(id);
					spinner.setAdapter(adapter);

					// Restores the value last recorded for this spinner. If none is recorded, or the
					// new list lacks it, the new adapter's first shown item is recorded instead.
					String val = fieldValues.get(field);
					int position = adapter.getPosition(val);
					if (val != null && position >= 0) {
						spinner.setSelection(position);
						adapter.notifyDataSetChanged();
					} else {
						fieldValues.put(field, (String) (spinner.getSelectedItem()));
					}

				} else {
					// TEXT or AUTOCOMPLETE
					if (key.equals("glacier_name")
							|| key.equals("photographer_name")) {
						// Glacier names split on " / " and photographer names on ", " for partial
						// matching.
						String delim = key.equals("glacier_name") ? " / " : ", ";

						CustomPartFilterableAdapter adapter = new CustomPartFilterableAdapter(
								this, values, delim);
						AutoCompleteTextView text = (AutoCompleteTextView) findViewById(id);
						text.setAdapter(adapter);
					} else {
						ArrayAdapter<String> adapter = new ArrayAdapter<>(
								this, android.R.layout.simple_dropdown_item_1line, values);
						AutoCompleteTextView text = (AutoCompleteTextView) findViewById(id);
						text.setAdapter(adapter);
					}
				}

			} else if (key.equals("temporal")) {
				((EditText) findViewById(R.id.min_year)).setHint(values.get(0));
				((EditText) findViewById(R.id.max_year)).setHint(values.get(1));

			} else {
				String message = String.format(getResources().getString(R.string.msg_no_list), key);
				ColoredSnackbar.make(
						coordinatorLayout,
						ContextCompat.getColor(this, R.color.TURNLIGHT_ORANGE),
						message, Snackbar.LENGTH_SHORT).show();
			}
		}
	}

	private void showLoadingDialog() {
		findViewById(R.id.search_progress_bar).setVisibility(View.VISIBLE);
	}

	private void closeLoadingDialog() {
		findViewById(R.id.search_progress_bar).setVisibility(View.GONE);
		ColoredSnackbar.make(
				coordinatorLayout,
				ContextCompat.getColor(this, R.color.GLACIER_BLUE),
				R.string.msg_updating_lists_complete, Snackbar.LENGTH_SHORT)
				.show();
	}

	/*
	 * Method that returns the currently assigned value for the given field.
	 * 
	 * @param field - the field to get value for
	 * 
	 * @return - the current value for the field
	 */
	private String getValueForField(Field field) {
		String val = "";
		int id = getResources().getIdentifier(field.getName(), "id",
				getPackageName());
		switch (field.getType()) {
			case TEXT:
			case AUTOCOMPLETE:
				EditText text = (EditText) findViewById(id);
				val = text.getText().toString().trim();
				break;
			case SPINNER:
				Spinner spinner = (Spinner) findViewById(id);
				// The collection spinner holds CollectionInfo items, so its id is sent rather than
				// its label. The other spinners hold plain strings.
				if (spinner.getSelectedItem() instanceof CollectionInfo) {
					val = ((CollectionInfo) spinner.getSelectedItem()).getId();
				} else {
					val = (String) spinner.getSelectedItem();
				}
				break;
		}
		return val;
	}

	/*
	 * Set on click listener for search button to launch search results
	 * activity with appropriate values or reset the values
	 * (non-Javadoc)
	 * 
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.search) {
			// Build the intent to handle search results, and add search
			// parameters
			Intent intent = new Intent(SearchActivity.this,
					SearchResultsActivity.class);
			// Every field is sent under its own name, as an empty string when blank.
			for (Field field : Field.values()) {
				intent.putExtra(field.getName(), getValueForField(field));
			}

			// Launch the activity to handle search results
			startActivity(intent);
		} else if (v.getId() == R.id.reset) {
			for (Field field : Field.values()) {
				// Reset each field to the default choice
				int id = getResources().getIdentifier(field.getName(), "id", getPackageName());
				switch (field.getType()) {
					case TEXT:
					case AUTOCOMPLETE:
						EditText tv = (EditText) findViewById(id);
						tv.setText("");
						break;
					case SPINNER:
						Spinner sp = (Spinner) findViewById(id);
						// Position 0 is the first entry, which for the collection spinner is
						// "all".
						sp.setSelection(0);
						break;
				}
			}
		} else if (v.getId() == R.id.retry) {
			refreshLists();
		}
	}

	/*
	 * Close the soft keyboard when an item in an auto complete text field is
	 * selected and clear focus from current focused field (non-Javadoc)
	 * 
	 * @see
	 * org.bratebex.gpi.util.listeners.AutoCompleteItemClickListener#onItemClick()
	 */
	@Override
	public void onItemClick() {
		clearFocusAndCloseKeyboard();
	}

	/*
	 * Close the soft keyboard if the user taps on an area outside a text field
	 * when a text field is in focus (non-Javadoc)
	 * 
	 * @see android.app.Activity#dispatchTouchEvent(android.view.MotionEvent)
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		final int action = ev.getAction();
		switch (action & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN: {
				mDownX = ev.getX();
				mDownY = ev.getY();
				isTap = true;
				break;
			}
			case MotionEvent.ACTION_MOVE: {
				// Movement over 10 pixels on either axis turns the gesture into a swipe, which
				// leaves the keyboard open.
				if (isTap && (Math.abs(mDownX - ev.getX()) > 10 ||
						Math.abs(mDownY - ev.getY()) > 10)) {
					isTap = false;
				}
				break;
			}
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL: {
				if (isTap) {
					View v = getCurrentFocus();
					if (v instanceof EditText) {
						Rect outRect = new Rect();
						// Uses screen coordinates on both sides, which is why getRawX and getRawY
						// are compared rather than getX and getY.
						v.getGlobalVisibleRect(outRect);
						if (!outRect.contains((int) ev.getRawX(),
								(int) ev.getRawY())) {
							clearFocusAndCloseKeyboard();
						}
					}
				}
				break;
			}
		}
		// Always passes the event on, so normal touch handling still runs.
		return super.dispatchTouchEvent(ev);
	}

	/**
	 * Implementing the ListUpdateListener interface
	 */

	@Override
	public void setLoadingValue(boolean loading) {
		// While true, the timer makes no new refresh.
		this.loading = loading;
		if (loading) {
			showLoadingDialog();
		} else {
			closeLoadingDialog();
		}
	}

	@Override
	public void updateListValues(Map<String, List<String>> values) {
		// An empty result map is treated as a load failure. It sets error, which pauses the timer
		// until retry.
		if (listsLoadedOk(!values.isEmpty())) {
			// The checks run left to right and stop at the first failure. When min year is after
			// max year, the spatial and empty-list messages keep their earlier state. A glacier
			// list with only one entry counts as no results.
			if ( updateMinMax(values) && updateSpatial() && listsNotEmpty(values.get(Field.GLACIER.getName()) != null &&
					values.get(Field.GLACIER.getName()).size() > 1)) {
				for (String key : values.keySet()) {
					// Skips the list for the field the user last changed, so its adapter and
					// selection stay as they are.
					if (changedField == null || !key.equals(changedField.getName())) {
						updateList(key, values.get(key));
					}
				}
			}
		}
	}


	private void clearFocusAndCloseKeyboard() {
		View v = getCurrentFocus();
		// With nothing focused, the root layout's window token is used to hide the keyboard.
		if (v == null) {
			v = findViewById(R.id.root_layout);
		}
		rootLayout.requestFocus();
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null && v != null) {
			imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
		}
	}

	/**
	 * Fetches the option lists off the UI thread and reports back through the listener.
	 * onPreExecute and onPostExecute run on the UI thread.
	 */
	private static class ListUpdateTask extends AsyncTask<Void, Void, Map<String, List<String>>> {
		ListUpdateListener updateListener;
		Map<Field, String> fieldValues;
		String urlBase;

		ListUpdateTask(ListUpdateListener updateListener, Map<Field, String> fieldValues, String urlBase) {
			this.updateListener = updateListener;
			// Keeps the activity's own map, so doInBackground reads the values as they are when it
			// runs.
			this.fieldValues = fieldValues;
			this.urlBase = urlBase;
		}

		@Override
		protected void onPreExecute() {
			updateListener.setLoadingValue(true);
		}

		@Override
		protected Map<String, List<String>> doInBackground(Void... voids) {
			List<QueryParam> params = new ArrayList<>();
			for (Field field : Field.values()) {
				String value = fieldValues.get(field);
				// Fields with no recorded value are left out of the query.
				if (value != null) {
					params.add(new QueryParam(field.getName(), value));
				}
			}

			String url = SearchQueryBuilder.buildQueryUrl(urlBase, "lists", params.toArray(new QueryParam[]{}));
			ListParser listParser = new ListParser(url);
			return listParser.parse();
		}

		@Override
		protected void onPostExecute(Map<String, List<String>> result) {
			// Lists are updated before the loading flag clears, so the timer cannot start another
			// load in between.
			updateListener.updateListValues(result);
			updateListener.setLoadingValue(false);
		}
	}


	/**
	 * Called on the UI thread, by the timer's checks and the retry button. AsyncTask must be
	 * started on the UI thread.
	 */
	private void refreshLists() {
		new ListUpdateTask(SearchActivity.this, fieldValues, getString(R.string.gpc_url_base)).execute();
	}

	private boolean listsLoadedOk(boolean status) {
		error = !status;
		if (status) {
			errorSection.setVisibility(View.GONE);
			okSection.setVisibility(View.VISIBLE);
		} else {
			errorSection.setVisibility(View.VISIBLE);
			okSection.setVisibility(View.GONE);
			ColoredSnackbar.make(coordinatorLayout, ContextCompat.getColor(this, R.color.TURNLIGHT_ORANGE), R.string.msg_error_loading_lists, Snackbar.LENGTH_SHORT).show();
		}

		return status;
	}

	/**
	 * emptyErrors holds one message per failing check. All of them are shown, one per line. The
	 * results section appears only when none remain.
	 */
	private boolean checkEmptyValid() {
		if (emptyErrors.isEmpty()) {
			emptySection.setVisibility(View.GONE);
			okSection.setVisibility(View.VISIBLE);
			return true;
		} else {
			emptySection.setVisibility(View.VISIBLE);
			okSection.setVisibility(View.GONE);
			emptyText.setText(TextUtils.join("\n", emptyErrors.toArray()));
			return false;
		}
	}

	/**
	 * Each check adds or removes only its own message, so a message stays until its own check
	 * passes, and returns whether that check passed.
	 */
	private boolean listsNotEmpty(boolean status) {
		String noResultsString = getResources().getString(R.string.msg_no_results_default);
		if (status) {
			emptyErrors.remove(noResultsString);
		} else {
			emptyErrors.add(noResultsString);
		}
		checkEmptyValid();
		return status;
	}

	private boolean minMaxValid(boolean status) {
		String noResultsString = getResources().getString(R.string.msg_no_results_minmax);
		if (status) {
			emptyErrors.remove(noResultsString);
		} else {
			emptyErrors.add(noResultsString);
		}
		checkEmptyValid();
		return status;
	}

	private boolean updateMinMax(Map<String, List<String>> results) {
		((TextView) findViewById(R.id.min_year)).setHint(results.get("temporal").get(0));
		((TextView) findViewById(R.id.max_year)).setHint(results.get("temporal").get(1));

		try {
			String minYrString = ((TextView) findViewById(R.id.min_year)).getText().toString();
			String maxYrString = ((TextView) findViewById(R.id.max_year)).getText().toString();

			// For example, min "1990" and max "1950" add the min/max message. If either year is
			// empty, parsing fails and the message is removed.
			return minMaxValid(Integer.parseInt(minYrString) <= Integer.parseInt(maxYrString));
		} catch (Exception e) {
			// treat the range as valid if min or max year is not an integer
			return minMaxValid(true);
		}
	}

	private boolean updateSpatial() {
		String nsNoResultsString = getResources().getString(R.string.msg_no_results_spatial_ns);
		String weNoResultsString = getResources().getString(R.string.msg_no_results_spatial_we);

		try {
			String northString = ((TextView) findViewById(R.id.north)).getText().toString();
			String southString = ((TextView) findViewById(R.id.south)).getText().toString();
			String westString = ((TextView) findViewById(R.id.west)).getText().toString();
			String eastString = ((TextView) findViewById(R.id.east)).getText().toString();

			// An empty bound defaults to the full globe: 90 north, -90 south, -180 west, 180 east.
			float north = northString.isEmpty() ? 90.0f : Float.parseFloat(northString);
			float south = southString.isEmpty() ? -90.0f : Float.parseFloat(southString);
			float west = westString.isEmpty() ? -180.0f : Float.parseFloat(westString);
			float east = eastString.isEmpty() ? 180.0f : Float.parseFloat(eastString);

			// Fails when a latitude is outside -90..90 or south is above north. For example, north
			// 10 with south 20 fails.
			boolean latStatus = !(north > 90.0) && !(north < -90.0) && !(south > 90.0) && !(south < -90.0) && !(south > north);
			if (latStatus) {
				emptyErrors.remove(nsNoResultsString);
			} else {
				emptyErrors.add(nsNoResultsString);
			}

			// Fails when a longitude is outside -180..180 or east is less than west. A box such as
			// west 170 with east -170 is reported as having no results.
			boolean lonStatus = !(west > 180.0) && !(west < -180.0) && !(east > 180.0) && !(east < -180.0) && !(east < west);
			if (lonStatus) {
				emptyErrors.remove(weNoResultsString);
			} else {
				emptyErrors.add(weNoResultsString);
			}

			checkEmptyValid();
			return latStatus && lonStatus;
		} catch (Exception e) {
			Log.d("SearchActivity", e.getMessage());
			return true;
		}
	}

	private class RefreshTask extends TimerTask {
		@Override
		public void run() {
			// The check runs on the UI thread, which alone reads the views and writes fieldValues.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Runs every two seconds. It skips a pass while lists are loading, after a failed
					// load, or while getTypingField() returns non-null. After a failed load, only the
					// retry button starts a new load.
					if (!loading && !error && typingField.getTypingField() == null) {
						boolean spatialFieldFocused = false;
						boolean changed = false;
						for (Field field : Field.values()) {
							int id = getResources().getIdentifier(field.getName(), "id", getPackageName());
							View v = findViewById(id);
							// True while any bounds field has focus, which holds parked spatial values
							// back.
							if (field.isSpatial() && v.hasFocus()) {
								spatialFieldFocused = true;
							}

							String value = "";

							switch (field.getType()) {
								case TEXT:
								case AUTOCOMPLETE:
									EditText text = (EditText) v;
									value = text.getText().toString();
									break;
								case SPINNER:
									Spinner spinner = (Spinner) v;
									if (spinner.getSelectedItem() instanceof CollectionInfo) {
										value = ((CollectionInfo) spinner.getSelectedItem()).getId();
									} else {
										value = (String) spinner.getSelectedItem();
									}
									break;
							}
							String oldVal = fieldValues.get(field);
							// Compares each field with the value last sent. On the first pass fieldValues
							// is empty, so every field differs and the initial load runs.
							if (value == null || !value.equals(oldVal)) {
								// changedField is set only when a field had an earlier value, never on the
								// first pass. updateListValues then skips that field's list so the options
								// the user is working in are not replaced.
								if (oldVal != null) {
									changedField = field;
								}
								// spatial fields and incomplete years only count once something else changed
								boolean fieldChanged = true;
								if (field.getType().equals(FieldType.TEXT)) {
									if (field.isSpatial()) {
										// Spatial edits are parked here on every change and are sent only
										// when focus leaves the bounds fields.
										spatialValues.put(field, value);
										fieldChanged = changed;
									} else if (value != null && value.length() != 4 && value.length() != 0) {
										fieldChanged = changed;
									}
								}
								if (fieldChanged) {
									fieldValues.put(field, value);
								}
								changed = fieldChanged;
							}
						}
						// Once no spatial field has focus, the parked bounds are copied into fieldValues
						// and force one refresh.
						if (!spatialFieldFocused && !spatialValues.isEmpty()) {
							for (Field f : spatialValues.keySet()) {
								fieldValues.put(f, spatialValues.get(f));
							}
							spatialValues.clear();
							changed = true;
						}
						if (changed) {
							refreshLists();
						}
					}
				}
			});
		}
	}

	/**
	 * Each name is both the view id resource name and the query parameter name. The third flag
	 * allows list refresh for the field, and the fourth marks a map bound. Declaration order
	 * decides how deferred fields in RefreshTask are handled.
	 */
	private enum Field {
		COLLECTION("collection", FieldType.SPINNER, false, false),
		GLACIER("glacier_name", FieldType.AUTOCOMPLETE, true, false),
		MIN_YEAR("min_year", FieldType.TEXT, true, false),
		MAX_YEAR("max_year", FieldType.TEXT, true, false),
		COUNTRY("country", FieldType.SPINNER, true, false),
		STATE_PROVINCE("state_province", FieldType.SPINNER, true, false),
		PHOTOGRAPHER("photographer_name", FieldType.AUTOCOMPLETE, true, false),
		NORTH("north", FieldType.TEXT, false, true), WEST("west", FieldType.TEXT, false, true),
		EAST("east", FieldType.TEXT, false, true), SOUTH("south", FieldType.TEXT, false, true);

		private final String name;
		private final FieldType type;
		private final boolean update;
		private final boolean spatial;

		Field(String name, FieldType type, boolean needsUpdate, boolean isSpatial) {
			this.name = name;
			this.type = type;
			this.update = needsUpdate;
			this.spatial = isSpatial;
		}

		public String getName() {
			return this.name;
		}

		public FieldType getType() {
			return this.type;
		}

		public boolean needsUpdate() {
			return this.update;
		}

		public boolean isSpatial() {
			return this.spatial;
		}

		public static Field findFieldByName(String name) {
			for (Field field : Field.values()) {
				if (field.getName().equals(name)) {
					return field;
				}
			}
			return null;
		}

		public static boolean fieldNeedsUpdate(String name) {
			Field field = findFieldByName(name);
			return (field != null && field.needsUpdate());
		}
	}

	private enum FieldType {
		TEXT, SPINNER, AUTOCOMPLETE;
	}
}
