/*
 * Lets the user pick a country, type a phone number and look it up on a remote search service,
 * then shows the returned photo, name, operator and location, and lets them call or save the
 * number. onViewClick checks the input and picks one of two background tasks. SearchConnectionTask
 * runs when the number is already a device contact, whose name is shown from the contacts.
 * SearchNumberTask runs otherwise, and its name comes from the server. Both tasks send the same
 * query, built from preferences, SIM cell info and the search_cc and search_locale fields set by
 * the country spinner. The phone_number and name they store feed the call and save buttons, so
 * those act on the most recent search.
 */
package com.alrirel;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.taltetia.TalteTia;

import ct.app.objects.ConstObj;
import ct.app.utils.ImageLoader;
import ct.app.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class SearchNumberActivity extends Activity {

	private AdView adView;

	/**
	 * Holds the app user id and the user's country code, which both tasks read when they build the
	 * query string.
	 */
	private SharedPreferences app_prefs;
	@SuppressWarnings("unused")
	private SharedPreferences.Editor app_prefs_editor;

	private EditText etxt_enter_number;
	private LinearLayout ll_pbar_wrapper, ll_contact_info_wrapper, ll_limit_hit_wrapper;

	private ImageLoader imgLoader;

	/**
	 * status, phone_number and name are filled by the tasks' onPostExecute. phone_number and name
	 * stay null until a search succeeds, and save_number passes them on as they are.
	 */
	private String status, phone_number, name, search_locale;
	private Spinner spinner_select_search_country;
	/**
	 * spinner_selected_item_pos is a spinner position, not an array index: position 0 is the
	 * "Select Country" entry, so position p maps to COUNTRY_CODES[p - 1]. A value of 0 disables
	 * call_number and leaves the call button's label unchanged.
	 */
	private int search_cc, spinner_selected_item_pos;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search_number);

		// All setup shares one try, so if a lookup throws, every later step is skipped and the
		// fields it would have set stay null.
		try {
			TextView txtvw_tbc_title_text = (TextView) this
					.findViewById(R.id.txtvw_tbc_title_text);
			txtvw_tbc_title_text.setText(this
					.getString(R.string.search_number));

			app_prefs = this.getSharedPreferences(
					Utils.getSharedPreferencesFileName(this),
					this.MODE_PRIVATE);
			app_prefs_editor = app_prefs.edit();

			spinner_select_search_country = (Spinner) findViewById(R.id.spinner_select_search_country);
			// Must run after the spinner lookup above, because it sets the adapter and listener on
			// that spinner and may preselect a country.
			populateCountrySpinner();

			etxt_enter_number = (EditText) findViewById(R.id.etxt_sn_enter_number);
			ll_pbar_wrapper = (LinearLayout) findViewById(R.id.ll_sn_pbar_wrapper);
			ll_contact_info_wrapper = (LinearLayout) findViewById(R.id.ll_sn_contact_info_wrapper);
			ll_limit_hit_wrapper = (LinearLayout) findViewById(R.id.ll_sn_limit_hit_wrapper);

			imgLoader = new ImageLoader(this);
		} catch (Exception ex) {
		}

		// Ad loading has its own try, so an ad failure cannot undo the view setup done above.
		try {
			adView = (AdView) findViewById(R.id.adView);
			AdRequest adRequest = new AdRequest.Builder().build();
			adView.loadAd(adRequest);
		} catch (Exception ex) {
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Start Flurry Analytics
		try {
			FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
			FlurryAgent.onPageView();
		} catch (Exception ex) {
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Stop Flurry Analytics
		try {
			FlurryAgent.onEndSession(this);
		} catch (Exception ex) {
		}
	}

	/**
	 * The ad view is destroyed before super.onDestroy so it is released while the activity still
	 * exists.
	 */
	protected void onDestroy() {
		// Destroy Google AdView
		if (adView != null) {
			try {
				adView.destroy();
			} catch (Exception ex) {
			}
		}

		super.onDestroy();
	}

	/**
	 * Dispatches on the clicked view's id. Each case has its own try, so an exception in one
	 * action is swallowed and the screen stays as it was.
	 */
	public void onViewClick(View v) {
		int res_id = v.getId();
		switch (res_id) {
		case R.id.btn_sn_search_number:
			try {
				String number = etxt_enter_number.getText().toString();

				// Blank input gives the "enter number" toast. Otherwise the untrimmed length must
				// be at least 8, so "1234567" (7 characters) is rejected as invalid.
				if (number != null && !number.trim().equals("")) {
					if (number.length() < 8) {
						Utils.showToast(this.getApplicationContext(),
								"Please enter valid number.",
								Toast.LENGTH_LONG);
					} else {
						// Known contact: the name is taken from the device contacts here, and
						// SearchConnectionTask never changes the name view.
						if (Utils.contactExists(this, number)) {
							ll_contact_info_wrapper.setVisibility(View.VISIBLE);

							// Set image
							((ImageView) findViewById(R.id.imgvw_sn_user_image))
									.setImageResource(R.drawable.dummy_user_pic);

							// Set User name
							((TextView) findViewById(R.id.txtvw_sn_user_name))
									.setText(Utils.getContactName(this, number));

							if (Utils
									.isConnectedToInternet(this
											.getApplicationContext())) {
								new SearchConnectionTask()
										.execute((Void[]) null);
							} else {
								// show toast
								Utils.showToast(this.getApplicationContext(),
										"Please connect to internet to search.",
										Toast.LENGTH_LONG);
							}
						} else {
							// Unknown number: the image, location line and name from any earlier
							// search are cleared before the task runs.
							if (Utils.isConnectedToInternet(this
									.getApplicationContext())) {
								// Set image to default
								((ImageView) findViewById(R.id.imgvw_sn_user_image))
										.setImageResource(R.drawable.dummy_user_pic);

								// Set location & operator
								((TextView) findViewById(R.id.txtvw_sn_user_loc_opr))
										.setText("");

								// Set User name
								((TextView) findViewById(R.id.txtvw_sn_user_name))
										.setText("");

								new SearchNumberTask().execute((Void[]) null);
							} else {
								// show toast
								Utils.showToast(this.getApplicationContext(),
										"Please connect to internet to search.",
										Toast.LENGTH_LONG);
							}
						}
					}
				} else {
					Utils.showToast(this.getApplicationContext(),
							"Please enter number.", Toast.LENGTH_LONG);
				}
			} catch (Exception ex) {
			}
			break;
		case R.id.btn_sn_call_number:
			try {
				this.call_number();
			} catch (Exception ex) {
			}
			break;
		case R.id.btn_sn_save_number:
			try {
				this.save_number();
			} catch (Exception ex) {
			}
			break;
		case R.id.ll_tbc_goback_icon_wrapper:
			try {
				this.finish();
			} catch (Exception ex) {
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Dials "+", the selected country's code, then the stored number. For example, a code of 44
	 * and a stored number of 12345678 give tel:+4412345678. Nothing happens until a country is
	 * chosen. ACTION_CALL needs the CALL_PHONE permission, and a failure here is swallowed by the
	 * try in onViewClick.
	 */
	private void call_number() {
		if (spinner_selected_item_pos > 0) {
			Intent callnumber = new Intent(
					Intent.ACTION_CALL,
					Uri.parse("tel:+"
							+ ConstObj.COUNTRY_CODES[spinner_selected_item_pos - 1]
							+ phone_number));
			callnumber.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(callnumber);
		}
	}

	/**
	 * Opens the system insert-contact screen prefilled with the last search's name and number.
	 * Only ActivityNotFoundException is caught here; other exceptions reach the try in
	 * onViewClick.
	 */
	private void save_number() {
		try {
			Intent saveNumberIntent = new Intent(Intent.ACTION_INSERT);
			saveNumberIntent.setType("vnd.android.cursor.dir/contact");
			saveNumberIntent.putExtra(ContactsContract.Intents.Insert.NAME,
					name);
			saveNumberIntent.putExtra(ContactsContract.Intents.Insert.PHONE,
					phone_number);
			saveNumberIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(saveNumberIntent);
		} catch (ActivityNotFoundException ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Builds the list as a placeholder followed by "Name (+code)" entries, then preselects the
	 * SIM's country. COUNTRY_NAMES, COUNTRY_CODES and COUNTRY_ABBRV must share one order, and
	 * COUNTRY_CODES must be at least as long as COUNTRY_NAMES.
	 */
	private void populateCountrySpinner() {
		ArrayList<String> dataArr = new ArrayList<String>();
		dataArr.add("Select Country");

		for (int x = 0; x < ConstObj.COUNTRY_NAMES.length; x++) {
			dataArr.add(ConstObj.COUNTRY_NAMES[x] + " (+"
					+ ConstObj.COUNTRY_CODES[x] + ")");
		}

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, dataArr);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner_select_search_country.setAdapter(adapter);
		spinner_select_search_country
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

					@Override
					public void onItemSelected(AdapterView<?> parent, View view,
							int pos, long id) {
						// Choosing the placeholder (position 0) changes nothing, so the previously
						// chosen country's code and locale stay in effect.
						if (pos > 0) {
							search_cc = ConstObj.COUNTRY_CODES[pos - 1];
							search_locale = ConstObj.COUNTRY_ABBRV[pos - 1];
                            spinner_selected_item_pos = pos;
						}
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {

					}
				});

		// setPos is an index into the country arrays, not a spinner position. It stays 0 when no
		// SIM match is found.
		int setPos = 0;
		ArrayList<String> abbrvList = new ArrayList<String>();
		for (int x = 0; x < ConstObj.COUNTRY_ABBRV.length; x++) {
			abbrvList.add(ConstObj.COUNTRY_ABBRV[x]);
		}

		HashMap<String, String> cell_info_hashie = Utils
				.getCellInfo(getApplicationContext());
		String sim_operator_country = cell_info_hashie
				.get("sim_operator_country");

		// The SIM country is upper-cased before matching against COUNTRY_ABBRV, and an empty value
		// skips preselection.
		if (!sim_operator_country.equals("")
				&& abbrvList.contains(sim_operator_country.toUpperCase())) {
			setPos = abbrvList.indexOf(sim_operator_country.toUpperCase());
			// For a match at index 4, search_cc becomes COUNTRY_CODES[4] and the spinner is set to
			// position 5. A match at index 0 sets nothing, so the spinner stays on the
			// placeholder.
			if (setPos > 0) {
				search_cc = ConstObj.COUNTRY_CODES[setPos];
				search_locale = ConstObj.COUNTRY_ABBRV[setPos];
                spinner_selected_item_pos = setPos;
			} else if (setPos < 0) {
				setPos = 0;
			}
		}

		// spinner positions are shifted by one because of the "Select Country" entry
		spinner_select_search_country.setSelection((setPos != 0) ? (setPos + 1)
				: 0, true);
	}

	/**
	 * Search used for numbers already in the device contacts. It fills the photo, the operator and
	 * location line and the call label, but not the name.
	 */
	private class SearchConnectionTask extends AsyncTask<Void, Void, JSONObject>  {

		@Override
		protected void onPreExecute() {
			// disable edit text & btn_search_number
			etxt_enter_number.setEnabled(false);
			findViewById(R.id.btn_sn_search_number).setEnabled(false);

			// show progressbar
			ll_pbar_wrapper.setVisibility(View.VISIBLE);

			// hide contact_info
			ll_contact_info_wrapper.setVisibility(View.GONE);

			// hide limit_hit
			ll_limit_hit_wrapper.setVisibility(View.GONE);
		}

		/**
		 * Runs off the UI thread. The query holds the stored user id and country code, the device
		 * id, the SIM country and the spinner-derived search_cc and search_locale, with preference
		 * defaults used when nothing is stored.
		 */
		@Override
		protected JSONObject doInBackground(Void... v) {
			HashMap<String, String> cell_info_hashie = Utils
					.getCellInfo(getApplicationContext());
			String device_id = cell_info_hashie.get("device_id");

			// The number is encoded, so a '+' or a separator in the typed text reaches the server
			// as typed.
			JSONObject json = Utils
					.getJsonFromURL(getApplicationContext(),
							"https://api.example/call_tracker/search_number",
							"app_user_id="
									+ app_prefs.getInt(
											ConstObj.AP_KEY_APP_USER_ID,
											ConstObj.DV_APP_USER_ID)
									+ "&device_id="
									+ device_id
									+ "&number="
									+ Uri.encode(etxt_enter_number.getText().toString())
									+ "&user_locale="
									+ cell_info_hashie
											.get("sim_operator_country")
									+ "&user_cc="
									+ app_prefs.getInt(
											ConstObj.AP_KEY_COUNTRY_CODE,
											ConstObj.DV_COUNTRY_CODE)
									+ "&search_cc=" + search_cc
									+ "&search_locale=" + search_locale);

			return json;
		}

		@Override
		protected void onPostExecute(JSONObject json) {
			// enable edit text & btn_search_number
			etxt_enter_number.setEnabled(true);
			findViewById(R.id.btn_sn_search_number).setEnabled(true);

			// hide progressbar
			ll_pbar_wrapper.setVisibility(View.GONE);

			// The contact panel is shown before parsing, so a null or empty response still leaves
			// it visible with whatever onViewClick put there.
			ll_contact_info_wrapper.setVisibility(View.VISIBLE);

			if (json != null && json.length() > 0) {
				try {
					status = json.getString("status");
					// The number is taken from the text field rather than the response, and name
					// is not updated, so save_number keeps the name from an earlier search.
					phone_number = etxt_enter_number.getText().toString();
                    
                    // An empty status means success. In this task a non-empty status only resets
                    // the image and hides the location line; the limit panel is not shown.
                    if(status.trim().equals("")) {
                    	boolean name_found = false;
                    	StringBuffer sbuff = null;
                    	
                        // Set image
                        ImageView imgVw = ((ImageView) findViewById(R.id.imgvw_sn_user_image));
                        imgVw.setImageResource(R.drawable.dummy_user_pic);
                        // The URL is stored as the view's tag before the loader is called, tying
                        // the view to the image it should display.
                        if(!json.getString("imgLink").trim().equals("")) {
                        imgVw.setTag(json.getString("imgLink"));
                        imgLoader.DisplayImage(json.getString("imgLink"), SearchNumberActivity.this, imgVw);
                        }
                        
                        // Set location & operator
                        if (!json.getString("operator").trim().equals("")) {
                            if(!name_found) {
                                sbuff = new StringBuffer();
                            }
                            sbuff.append(json.getString("operator"));
                        }
                        if (!json.getString("location").trim().equals("")) {
                            if(sbuff == null) {
                                sbuff = new StringBuffer();
                                sbuff.append(json.getString("location"));
                            } else {
                                sbuff.append(" - " + json.getString("location"));
                            }
                        }
                        
                        if(sbuff == null) {
                        	findViewById(R.id.txtvw_sn_user_loc_opr).setVisibility(
                            		View.GONE);
                        } else {
                        	((TextView) findViewById(R.id.txtvw_sn_user_loc_opr))
                                .setText(sbuff.toString());
                        	findViewById(R.id.txtvw_sn_user_loc_opr).setVisibility(
                            		View.VISIBLE);
                        }

                        // The label mirrors what call_number dials, for example "Call +44"
                        // followed by the number.
                        if(spinner_selected_item_pos > 0) {
                        	((Button) findViewById(R.id.btn_sn_call_number))
                            .setText("Call +"
                                    + ConstObj.COUNTRY_CODES[spinner_selected_item_pos - 1]
                                    + phone_number);
                        }
                    } else {
                        // Set image to default
                        ((ImageView) findViewById(R.id.imgvw_sn_user_image))
                                .setImageResource(R.drawable.dummy_user_pic);

                        // hide location & operator
                        findViewById(R.id.txtvw_sn_user_loc_opr).setVisibility(
                                View.GONE);

                        if(spinner_selected_item_pos > 0) {
                        	((Button) findViewById(R.id.btn_sn_call_number))
                            .setText("Call +"
                                    + ConstObj.COUNTRY_CODES[spinner_selected_item_pos - 1]
                                    + phone_number);
                        }
    				}
				} catch (JSONException e) {
					// A missing key makes getString throw. Updates made before that point stay on
					// screen, and the rest are skipped.
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Search used for numbers not in the contacts. It takes both the number and the name from the
	 * response and can show the limit panel.
	 */
	private class SearchNumberTask extends AsyncTask<Void, Void, JSONObject>  {

		@Override
		protected void onPreExecute() {
			// disable edit text & btn_search_number
			etxt_enter_number.setEnabled(false);
			findViewById(R.id.btn_sn_search_number).setEnabled(false);

			// show progressbar
			ll_pbar_wrapper.setVisibility(View.VISIBLE);

			// hide contact_info
			ll_contact_info_wrapper.setVisibility(View.GONE);

			// hide limit_hit
			ll_limit_hit_wrapper.setVisibility(View.GONE);
		}

		@Override
		protected JSONObject doInBackground(Void... v) {
			HashMap<String, String> cell_info_hashie = Utils
					.getCellInfo(getApplicationContext());
			String device_id = cell_info_hashie.get("device_id");

			JSONObject json = Utils
					.getJsonFromURL(getApplicationContext(),
							"https://api.example/call_tracker/search_number",
							"app_user_id="
									+ app_prefs.getInt(
											ConstObj.AP_KEY_APP_USER_ID,
											ConstObj.DV_APP_USER_ID)
									+ "&device_id="
									+ device_id
									+ "&number="
									+ Uri.encode(etxt_enter_number.getText().toString())
									+ "&user_locale="
									+ cell_info_hashie
											.get("sim_operator_country")
									+ "&user_cc="
									+ app_prefs.getInt(
											ConstObj.AP_KEY_COUNTRY_CODE,
											ConstObj.DV_COUNTRY_CODE)
									+ "&search_cc=" + search_cc
									+ "&search_locale=" + search_locale);
            
            // Logs the raw response and the country parameters under an empty tag.
            Log.d("", "Searching json:>>>>" + json);
            Log.d("", "Searching search_cc=" + search_cc + "  search_locale=" + search_locale);
			return json;
		}

		@Override
		protected void onPostExecute(JSONObject json) {
			// enable edit text & btn_search_number
			etxt_enter_number.setEnabled(true);
			findViewById(R.id.btn_sn_search_number).setEnabled(true);

			// hide progressbar
			ll_pbar_wrapper.setVisibility(View.GONE);

			ll_contact_info_wrapper.setVisibility(View.VISIBLE);

			if (json != null && json.length() > 0) {
				try {
					status = json.getString("status");
                    
                    // A non-empty status shows the limit panel with the status text and returns
                    // early. phone_number and name keep their values from the previous search.
                    if(!status.trim().equals("")) {
                    	// show limit_hit, hide contact_info
                    	ll_limit_hit_wrapper.setVisibility(View.VISIBLE);
            			ll_contact_info_wrapper.setVisibility(View.GONE);
            			
            			((TextView) findViewById(R.id.txtvw_sn_status)).setText(status.toString());
            			
                    	return;
                    } else {
                    
                    	boolean name_found = false;
                    	StringBuffer sbuff = null;
                    	
                        // Set image
                        ImageView imgVw = ((ImageView) findViewById(R.id.imgvw_sn_user_image));
                        imgVw.setImageResource(R.drawable.dummy_user_pic);
                        if(!json.getString("imgLink").trim().equals("")) {
                        	imgVw.setTag(json.getString("imgLink"));
                        	imgLoader.DisplayImage(json.getString("imgLink"), SearchNumberActivity.this, imgVw);
                        }

                        // The number and name returned by the server become the values that
                        // call_number and save_number use.
                        phone_number = json.getString("number");
                        name = json.getString("name");
                        
                        // Set User name
                        ((TextView) findViewById(R.id.txtvw_sn_user_name))
                                .setText(name);
                        
                        // Set location & operator
                        if (!json.getString("operator").trim().equals("")) {
                            if(!name_found) {
                                sbuff = new StringBuffer();
                            }
                            sbuff.append(json.getString("operator"));
                        }
                        if (!json.getString("location").trim().equals("")) {
                            if(sbuff == null) {
                                sbuff = new StringBuffer();
                                sbuff.append(json.getString("location"));
                            } else {
                                sbuff.append(" - " + json.getString("location"));
                            }
                        }
                        
                        if(sbuff == null) {
                        	findViewById(R.id.txtvw_sn_user_loc_opr).setVisibility(
                            		View.GONE);
                        } else {
                        	((TextView) findViewById(R.id.txtvw_sn_user_loc_opr))
                                .setText(sbuff.toString());
                        	findViewById(R.id.txtvw_sn_user_loc_opr).setVisibility(
                            		View.VISIBLE);
                        }

                        if(spinner_selected_item_pos > 0) {
                        	((Button) findViewById(R.id.btn_sn_call_number))
                            .setText("Call +"
                                    + ConstObj.COUNTRY_CODES[spinner_selected_item_pos - 1]
                                    + phone_number);
                        }
                    }
				} catch (JSONException e) {
					// As in the other task, a missing key stops the remaining updates and leaves
					// the partial result on screen.
					e.printStackTrace();
				}
			}
		}
	}

	// In OnResume of Activity
	public void onResume() {
		super.onResume();
		// TalteTia.onResume here and TalteTia.onPause below must stay paired for the
		// survey session to track this screen.
		try {
			// Resume session for User Delight Surveys
			TalteTia.onResume(this);
		} catch (Exception ex) {
		}
	}

	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Pairs with onResume; the TalteTia pause is wrapped in a try so a failure there cannot block
	 * pausing.
	 */
	public void onPause() {
		super.onPause();
		try {
			// Pause session for User Delight Surveys
			TalteTia.onPause(this);
		} catch (Exception ex) {
		}
	}
}
