/*
 * Runs a country search as a chain of dialogs. onCreate resolves the activity to open and shows
 * the search dialog. onSearch receives the entered text and starts a CountrySearchTask, and
 * showCountries or showNoCountries present the result. Choosing a country opens gotoClass with
 * that country's location and closes this activity, while cancelSearch stops the task and
 * finishes.
 */
package org.cyvaro.avigenie.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;

import org.cyvaro.avigenie.FileUtils;
import org.cyvaro.avigenie.R;
import org.cyvaro.avigenie.SuperLoc;
import org.cyvaro.avigenie.dialog.CountrySearchCallback;
import org.cyvaro.avigenie.dialog.CountrySearchDialog;
import org.cyvaro.avigenie.places.GeoPoint;

public class CountrySearchActivity extends Activity implements CountrySearchCallback {

	Class<?>						gotoClass;
	/**
	 * Dialog ids passed to showDialog and handled in onCreateDialog.
	 */
	final int						dialogProgress	= 0;
	final int						dialogCountries	= 1;
	final int						dialogSearch	= 2;
	/**
	 * One listener is shared by both error messages.
	 */
	DialogInterface.OnDismissListener	dismissListener	= new CountrySearchDismissListener(this);
	CountrySearchTask				searchTask		= null;
	ArrayList<?>					countries		= null;

	 
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		
		Intent intent = this.getIntent();
		
		if(intent.hasExtra(this.getString(R.string.key_iac_goto_class)))
		{
			try
			{
			
				this.gotoClass = Class.forName(intent.getStringExtra(this.getString(R.string.key_iac_goto_class)));
			
			}catch(Exception err)
			{
				
				this.gotoClass = NearbyActivity.class;	
				
			}
			
		}else
		{
		
			this.gotoClass = NearbyActivity.class;
		
		}

		this.showDialog(dialogSearch);

	}

	@Override
	protected Dialog onCreateDialog(int id) {
		 
		Dialog dialog = null;
		AlertDialog.Builder builder;
		String[] countryNames;
		ProgressDialog progressDialog;

		switch (id) {

		case dialogProgress:
			
			progressDialog = new ProgressDialog(this);			
			progressDialog.setIndeterminate(true);
			progressDialog.setTitle(this.getString(R.string.waiting_results));
			progressDialog.setOnCancelListener(new CountrySearchCancelListener(this));
			dialog =progressDialog;
			break;

		case dialogCountries:

			int length = this.countries.size();
			countryNames = new String[length];
			
			// Names are taken in list order, so the index of a tapped item is the index into
			// countries that selectCountry reads.
			for(int i = 0; i < length; i++)
			{
				countryNames[i] = ((GeoPoint)this.countries.get(i)).getName();
			}

			builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.dlg_title_select_country);
			builder.setItems(countryNames, new CountrySearchClickListener(this));
			dialog = builder.create();
			break;
			
		case dialogSearch:
			
			dialog = new CountrySearchDialog(this);
			dialog.setOnCancelListener(new CountrySearchFinishListener(this));
			
			break;

		}

		return dialog;

	}

	final void cancelSearch() {

		if ((this.searchTask != null) && !this.searchTask.isCancelled()) {

			this.searchTask.cancel(true);
		}
		this.finish();

	}

	final void showNoCountries() {

		FileUtils.showMessage(this, R.string.er_error,
				R.string.er_no_countries, this.dismissListener);

	}

	final void showCountries(ArrayList<?> countries) {

		this.countries = countries;
		this.showDialog(this.dialogCountries);

	}

	@Override
	public final void onSearch(String text) {

		// An empty string shows an error and starts no task. Any other text, even only spaces, is
		// searched.
		if (text.length() == 0) {

			FileUtils.showMessage(this, this
					.getString(R.string.er_error), this
					.getString(R.string.err_country_search_invalid_input),
					this.dismissListener);

		} else {

			// The running task is kept in searchTask so that cancelSearch can cancel it with
			// interruption.
			this.searchTask = new CountrySearchTask(this);
			this.searchTask.execute(new String[] { text });

		}

	}

	final void selectCountry(int which) {

		this.openCountry((GeoPoint) this.countries.get(which));

	}

	final void openCountry(GeoPoint country) {

		// The country's Location is wrapped in a SuperLoc so it can be passed as the goto-location
		// extra.
		SuperLoc location = new SuperLoc(country.toLocation());

		Intent intent = new Intent(this.getApplicationContext(),
				this.gotoClass);

		intent.putExtra(this.getString(R.string.key_iac_goto_location), location);
		this.startActivity(intent);
		this.finish();

	}

}
