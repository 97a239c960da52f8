/*
 * Searches for places around a centre point, which is the location pinned by choosing a city, or
 * else the current location. runSearch hands the entered text, a fixed distance and a
 * parsed-street flag to MapSearchLoadThread. The street button hands a normalized PlaceParser to
 * MapSearchOnboardThread instead. Both first show dialog 0 and pass updateItems the same empty
 * list the thread gets. The city button looks up cities from "name, country" text and offers them
 * in a dialog; choosing action 0 there pins that city and searches again. Radius changes from the
 * menu, the radius dialog or the D-pad also rerun runSearch.
 */
package org.cyvaro.avigenie.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.cyvaro.avigenie.FileUtils;
import org.cyvaro.avigenie.R;
import org.cyvaro.avigenie.ValueHolder;
import org.cyvaro.avigenie.dialog.PoiTypeDialog;
import org.cyvaro.avigenie.dialog.RadiusPickerBuilder;
import org.cyvaro.avigenie.dialog.RadiusPickerCallback;
import org.cyvaro.avigenie.geo.PlacesApi;
import org.cyvaro.avigenie.geo2.GeoUtils;
import org.cyvaro.avigenie.geo2.PlaceParser;
import org.cyvaro.avigenie.ngapi.Geocode;
import org.cyvaro.avigenie.ngapi.PoiFinder;
import org.cyvaro.avigenie.places.GeoPoint;
import org.cyvaro.avigenie.places.Place;
import org.cyvaro.avigenie.places.PlaceType;

public class MapSearchActivity extends AbstractLandmarksActivityHelper
		implements View.OnClickListener, View.OnKeyListener, RadiusPickerCallback {

	/**
	 * When no city is pinned this falls back to the current location, which may be null. Every
	 * caller then shows a no-location row instead of searching.
	 */
	final Location searchCenter() {
		return this.pinnedLocation == null ? currentLocation() : this.pinnedLocation;
	}

	final int searchDelayMs = 3000;
	/**
	 * onCreateDialog builds these ids only after the superclass returns null for them. Id 0, shown
	 * before each search thread starts, is not among them.
	 */
	private final int categoryDialogId = 10;
	final int cityChoiceDialogId = 11;
	final int cityActionDialogId = 12;
	private final int radiusDialogId = 13;

	private final int noneMode = 0;
	private final int firstMode = 0;
	private final int defaultMode = 1;
	/**
	 * PLACES uses the application's distance setting as its radius, and PLACESKW uses
	 * searchRadius. The categories menu item shows only in ONBOARD mode.
	 */
	SearchMode searchMode;
	/**
	 * Starts as the single id 0. runSearch shows a no-categories row instead of searching when
	 * this array is empty.
	 */
	int[] categoryIds;
	EditText searchEditText;
	PlacesApi placesApi;
	/**
	 * When this is null or empty the attributions menu item is hidden. Otherwise its strings are
	 * copied into the intent for AttributionsActivity.
	 */
	ArrayList attributions;
	TextView poweredByText;
	Geocode geocoder;
	PoiFinder poiFinder;
	Place selectedPlace;
	private ListView listView;
	/**
	 * This is the PLACESKW radius. It starts from the application's max distance setting in
	 * onCreate, is replaced by onRadiusSelected and is stepped or reset by the D-pad.
	 */
	ValueHolder searchRadius = null;
	/**
	 * Lets onResume search only once, so coming back from another screen keeps the results already
	 * shown.
	 */
	private boolean firstResume = true;
	Location pinnedLocation = null;
	/**
	 * Holds the cities for the choice dialog. It is cleared when either city dialog is cancelled
	 * or when an action is chosen.
	 */
	List cityResults = null;

	@Override
	protected void onCreate(Bundle inIcicle) {

		super.onCreate(inIcicle);
		setContentView(R.layout.mapsearch);

		listView = getListView();
		listView.setOnKeyListener(this);
		listView.setOnCreateContextMenuListener(this);

		final Button streetSearchButton = (Button) findViewById(R.id.search_streets_button);
		streetSearchButton.setOnClickListener(this);
		// Street and city search need map data, so both buttons are disabled without it.
		streetSearchButton.setEnabled(this.app.hasMapData());

		findViewById(R.id.search_button).setOnClickListener(this);

		final Button citySearchButton = (Button) findViewById(R.id.city_search_button);
		citySearchButton.setOnClickListener(this);
		citySearchButton.setEnabled(this.app.hasMapData());

		findViewById(R.id.voice_search_button)
				.setOnClickListener(new MapSearchVoiceClickListener(this));

		findViewById(R.id.clear_text_button)
				.setOnClickListener(new MapSearchClearClickListener(this));

		searchEditText = (EditText) findViewById(R.id.mapsearch_edittext_search);
		poweredByText = (TextView) findViewById(R.id.powered_by_google);
		placesApi = new PlacesApi();
		this.searchRadius = app.newMaxDistanceSetting();
		this.poiFinder = new PoiFinder();
		this.geocoder = new Geocode(this);

		// A single category with id 0 lets the first runSearch pass its empty-category check.
		this.categoryIds = new int[1];
		this.categoryIds[0] = 0;

		searchEditText.setOnEditorActionListener(
				new MapSearchEditorActionListener(this));
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (this.firstResume) {
			this.firstResume = false;

			// This runs after onCreate has built searchRadius, categoryIds and the parsers, which
			// runSearch needs.
			this.runSearch();
		}
	}

	@Override
	public void onClick(View v) {
		// The keyboard is hidden before any button is handled, so it does not cover the results or
		// the dialogs.
		FileUtils.hideKeyboard(this,
				findViewById(R.id.mapsearch_edittext_search));

		int vid = v.getId();

		if (R.id.search_button == vid) {
			runSearch();

		} else if (R.id.search_streets_button == vid) {

			if (this.searchCenter() == null) {
				updateItems(emptyPlaceList(getString(
						R.string.mapsearch_no_location)));

			} else {
				final PlaceParser p = new PlaceParser();
				final String str = searchEditText.getText().toString().trim();

				// Text that PlaceParser cannot parse stops here with an error, and no thread
				// starts.
				if (!p.parseText(str)) {
					FileUtils.showMessage(
							this,
							getString(R.string.er_error),
							getString(R.string.err_street_search_invalid_input),
							null);

				} else {
					// The street is normalized before the onboard thread gets the parser.
					p.normalize();
					showDialog(0);
					// pList is shown empty and is passed to the thread as the same list object.
					final ArrayList pList = new ArrayList();
					updateItems(pList);

					new MapSearchOnboardThread(this, p, pList).start();
				}
			}

		} else if (R.id.city_search_button == vid) {
			boolean needsSignal = true;
			final String txt = searchEditText.getText().toString().trim();
			String[] fields;

			// Only text with exactly one comma splits into a city and a key. The key is
			// upper-cased in the US locale and must be in the country code map. Any other text, or
			// an unknown key, leaves needsSignal true and shows the invalid-input error. A known
			// key with no cities found shows the no-cities error instead.
			if ((fields = txt.split(",")).length == 2) {
				final String city = fields[0].trim();
				final HashMap abbrevMap = FileUtils.getCountryCodes();
				final String key = fields[1].trim().toUpperCase(Locale.US);
				String ccode;

				if (abbrevMap.containsKey(key)) {
					ccode = (String) abbrevMap.get(key);
					needsSignal = false;
					// The geocoder is initialized with lastKey just for this lookup, and it is
					// released afterwards whether or not any cities were found.
					this.geocoder.initialize(this.lastKey);
					final List cList = this.geocoder.findCities(city, ccode);

					// A non-empty result is kept in cityResults so that onCreateDialog can build
					// the choice list from it.
					if (cList.size() > 0) {
						this.cityResults = cList;
						showDialog(cityChoiceDialogId);
					} else
						FileUtils.showMessage(
								this,
								getString(R.string.er_error),
								getString(R.string.error_geocode_no_cities),
								null);
					this.geocoder.release();
				}
			}

			if (needsSignal)
				FileUtils.showMessage(
						this,
						getString(R.string.er_error),
						getString(R.string.err_geocode_invalid_input),
						null);
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {

		final Dialog dl = super.onCreateDialog(id);
		if (dl != null)
			return dl;

		switch (id) {

		case categoryDialogId:
			return new PoiTypeDialog(this, new MapSearchFilterListener(this));

		case cityChoiceDialogId:
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(getString(R.string.dlg_title_choose_city));

			// Each city becomes one row: its cleaned, formatted name, then, when a centre is
			// known, ", ", the formatted distance, a space and the compass point of the bearing
			// from the centre.
			final String[] items = new String[this.cityResults.size()];

			for (int i = 0; i < this.cityResults.size(); i++) {
				final StringBuilder buf = new StringBuilder(80);
				final Place p = (Place) this.cityResults.get(i);

				buf.append(FileUtils.formatText(FileUtils.getDefault(),
						FileUtils.cleanText(p.getName())));

				final Location b = this.searchCenter();
				if (b != null) {
					// Every city result is cast to GeoPoint to get its Location, so findCities
					// must return GeoPoint places.
					final Location l = ((GeoPoint) p).toLocation();

					buf.append(", ");
					buf.append(GeoUtils.formatDistance(b.distanceTo(l)));
					buf.append(' ');
					buf.append(GeoUtils.compassPoint(b.bearingTo(l)));
				}

				items[i] = buf.toString();
			}

			builder.setItems(items, new MapSearchResultClickListener(this));
			builder.setOnCancelListener(
					new MapSearchDialogCancelListener(this));
			return builder.create();

		case cityActionDialogId:
			builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.dlg_title_city_action);
			builder.setItems(this.getResources().getStringArray(
					R.array.city_actions), new MapSearchDialogClickListener(
					this));
			builder.setOnCancelListener(
					new MapSearchDialogDismissListener(this));
			return builder.create();

		case radiusDialogId:
			// This activity is the callback, so picking a radius calls onRadiusSelected and
			// cancelling calls onCancelled.
			return new RadiusPickerBuilder(this.app, this, this).buildDialog();
		}

		return null;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog d, Bundle b) {

		switch (id) {

		case cityActionDialogId:
			((AlertDialog) d).getListView().setSelection(0);
			break;

		case radiusDialogId:
			final ListView listView = ((AlertDialog) d).getListView();
			// The checked row follows the radius in use: the application setting in PLACES mode,
			// and searchRadius otherwise. The setting's value is used directly as the row index.
			final int midx = this.searchMode == SearchMode.PLACES ? this.app
					.getDistanceSetting().getValue() : this.searchRadius
					.getValue();

			listView.setSelection(midx);

			// Exactly one row ends up checked, which clears any check left over from an earlier
			// showing.
			for (int i = 0; i < listView.getCount(); i++) {
				listView.setItemChecked(i, i == midx);
			}
			break;

		default:
			break;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public final void onItemSelected(Place place) {
		// Selections are ignored while the inherited task is running, and EMPTY placeholder rows
		// do nothing.
		if (this.isTaskRunning())
			return;

		if (place.getType() == PlaceType.EMPTY)
			return;

		// DUMMY rows whose names contain "Increase" or "Decrease" step the radius up or down
		// instead of opening actions. Other DUMMY rows fall through to the actions task.
		if (place.getType() == PlaceType.DUMMY) {
			if (place.getName().contains("Increase")) {
				this.stepResult(true);
				return;
			}
			if (place.getName().contains("Decrease")) {
				this.stepResult(false);
				return;
			}
		}

		this.task = new MapSearchLandmarkActionsTask(this);
		((MapSearchLandmarkActionsTask) this.task).execute(place);
	}

	final void runSearch() {

		// 30 * 1609.344 = 48280.32, which rounds to 48280. This fixed distance is what the load
		// thread receives.
		final int d = Math.round(30 * 1609.344f);

		// The checks run in order: no centre, then no categories. Each shows a single message row,
		// and only past both is dialog 0 shown and a thread started.
		if (this.searchCenter() == null) {
			this.updateItems(emptyPlaceList(getString(R.string.mapsearch_no_location)));

		} else if (this.categoryIds.length <= 0) {
			this.updateItems(emptyPlaceList(getString(R.string.mapsearch_no_categories)));

		} else {
			showDialog(0);
			final ArrayList list = new ArrayList();
			this.updateItems(list);

			final String key = searchEditText.getText().toString().trim();
			final PlaceParser parser = new PlaceParser();
			// isValid is true only when the text parses and has a non-empty street part. The raw
			// text goes to the thread either way.
			final boolean isValid = parser.parseText(key)
					&& !parser.street.isEmpty();

			new MapSearchLoadThread(this, key, d, isValid, list).start();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		final MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.mapsearch_menu, menu);

		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		final boolean b = super.onPrepareOptionsMenu(menu);

		MenuItem item = menu.findItem(R.id.attributions);

		if (this.attributions != null)
			item.setVisible(!this.attributions.isEmpty());
		else
			item.setVisible(false);

		// Categories apply only to ONBOARD searches, and a radius only to PLACES and PLACESKW
		// searches.
		item = menu.findItem(R.id.mapsearch_categories);
		item.setVisible(this.searchMode == SearchMode.ONBOARD);

		item = menu.findItem(R.id.set_radius);
		item.setVisible((this.searchMode == SearchMode.PLACES)
				|| (this.searchMode == SearchMode.PLACESKW));

		return b;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean b = true;

		switch (item.getItemId()) {

		case R.id.mapsearch_categories:
			showDialog(categoryDialogId);
			break;

		case R.id.set_radius:
			showDialog(radiusDialogId);
			break;

		case R.id.attributions:
			final Intent intent = new Intent(app, AttributionsActivity.class);
			final ArrayList at = new ArrayList();

			// The attribution strings are copied into a new list and sent under the attributions
			// extra key.
			for (String s : (ArrayList<String>) this.attributions) at.add(s);

			intent.putExtra("org.cyvaro.avigenie.attributions", at);
			this.startActivity(intent);
			break;

		default:
			b = super.onOptionsItemSelected(item);
		}

		return b;

	}

	// Sets the display name of each place in the list from its title-cased name.
	static void applyDisplayNames(List list) {
		for (int i = 0; i < list.size(); i++) {
			// Every element must be a GeoPoint, because its name field is assigned directly.
			final GeoPoint point = (GeoPoint) list.get(i);
			point.name = FileUtils.formatText(FileUtils.getDefault(),
					FileUtils.cleanText(point.getName()));
		}
	}

	/**
	 * flag true steps the radius up and false steps it down, in PLACES or PLACESKW mode only. A
	 * step that succeeds reruns the search; a failed step plays the lower or upper limit sound
	 * instead. Other modes ignore the call.
	 */
	private void stepResult(boolean flag) {

		if ((this.searchMode == SearchMode.PLACES)
				|| (this.searchMode == SearchMode.PLACESKW)) {

			if ((this.searchMode == SearchMode.PLACES ? this.app
					.stepDistance(flag) : this.app.stepDistance(flag,
					this.searchRadius))) {

				this.runSearch();
				return;
			}

			if (!flag)
				FileUtils.playLowerLimit();

			else
				FileUtils.playUpperLimit();
		}
	}

	/**
	 * Alt+left passes false and Alt+right passes true. The radius of the current mode is reset and
	 * the search reruns; other modes do nothing.
	 */
	private void resetRadius(boolean flag) {

		if (this.searchMode == SearchMode.PLACES) {
			this.app.resetDistance(flag);
			this.runSearch();

		} else if (this.searchMode == SearchMode.PLACESKW) {
			this.app.resetDistance(flag, this.searchRadius);
			this.runSearch();
		}
	}

	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		boolean b = false;

		// Only key-down presses are handled. Returning true for left and right consumes the event,
		// while every other key returns false and passes through.
		if (event.getAction() == KeyEvent.ACTION_DOWN)

			switch (event.getKeyCode()) {

			case KeyEvent.KEYCODE_DPAD_LEFT:
				if (event.isAltPressed())
					this.resetRadius(false);
				else
					this.stepResult(false);
				b = true;
				break;

			case KeyEvent.KEYCODE_DPAD_RIGHT:
				if (event.isAltPressed())
					this.resetRadius(true);
				else
					this.stepResult(true);
				b = true;
				break;
			}

		return b;
	}

	static void onCityChoiceCancelled(MapSearchActivity activity) {
		activity.cityResults = null;
	}

	// Action 0 searches around the chosen city, action 1 runs landmark action 5 on it.
	static void onCityActionChosen(MapSearchActivity activity, int action) {
		activity.cityResults = null;

		switch (action) {

		case 0:
			final Place place = activity.selectedPlace;
			// A Location built from the city's coordinates becomes the search centre. Clearing the
			// text makes the rerun search around that city with an empty key.
			final Location loc = new Location("");
			loc.setLatitude(place.getLatitude());
			loc.setLongitude(place.getLongitude());
			activity.pinnedLocation = loc;
			activity.searchEditText.setText("");
			activity.runSearch();
			break;

		case 1:
			activity.performAction(5, activity.selectedPlace);
			break;

		default:
			break;
		}
	}

	static void onCityActionCancelled(MapSearchActivity activity) {
		activity.cityResults = null;
	}

	@Override
	public final void onRadiusSelected(int radius) {
		// Removing the dialog, rather than dismissing it, makes the next showDialog build it fresh
		// through onCreateDialog.
		this.removeDialog(radiusDialogId);

		ValueHolder r = this.app.newDistanceSetting(radius);

		// In PLACES mode the new radius goes into the application setting; in any other mode it is
		// kept in searchRadius.
		if (this.searchMode == SearchMode.PLACES)
			this.app.setDistanceSetting(r);
		else
			this.searchRadius = r;

		this.runSearch();
	}

	@Override
	public final void onCancelled() {
		this.removeDialog(radiusDialogId);
	}

	static void startVoiceSearch(MapSearchActivity activity) {
		final Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
		intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
				RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);

		try {
			// Request code 0 is what onActivityResult checks for.
			activity.startActivityForResult(intent, 0);
		} catch (ActivityNotFoundException e) {
			// A device without a speech recognizer gets an error message instead of an uncaught
			// exception.
			FileUtils.showMessage(
					activity,
					activity.getString(R.string.er_error),
					activity.getString(R.string.err_no_voice_rec),
					null);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if ((requestCode == 0) && (resultCode == RESULT_OK)) {

			// The first recognizer result becomes the search text, and the search reruns straight
			// away.
			final String text = data
					.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)
					.get(0);

			this.searchEditText.setText(text);
			runSearch();
		}

		super.onActivityResult(requestCode, resultCode, data);
	}
}
