/*
 * Collects a user's name, email, phone number and country, prefills them from stored preferences,
 * device accounts, contacts and the SIM, and registers the user with a remote service. onCreate
 * wires the views, the per-field text watchers and the country spinner, then fills the fields. The
 * register button or the keyboard Done action runs validateForm and, if it passes, starts a new
 * RegisterUserTask. That task reads the fields, builds a nested JSON payload of user, location and
 * cell data and posts it. On a "success" status it stores the returned user id and a registered
 * flag and moves on to LauncherMainActivity; the activity's fields carry the registration values
 * between these steps, and one preferences editor does every write.
 */
package com.alrirel;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.taltetia.TalteTia;

import ct.app.objects.ConstObj;
import ct.app.utils.ImageLoader;
import ct.app.utils.TextFieldsValidation;
import ct.app.utils.Utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class UserRegistrationActivity extends Activity
{
	// UI view references
	private EditText etxt_enter_name, etxt_enter_email, etxt_enter_number;
	/**
	 * Row 0 of this spinner is a "select country" prompt, so country list index k sits at spinner
	 * row k+1.
	 */
	private Spinner spinner_select_country;
	
	// shared preference references
	private SharedPreferences app_prefs;
	private SharedPreferences.Editor app_prefs_editor;
	
	// user registration variables
	private String name="", email_id="", phone_number="", fb_user_id="", fb_access_token="", registration_type="";
	private String selected_country_name="";
	/**
	 * Stays 0 until a country is picked by the spinner listener or matched from the SIM.
	 */
	private int selected_country_code=0;
	/**
	 * A value of 0 means the prompt row, which validateForm rejects.
	 */
	private int spinner_selected_item_pos=0;

	
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_registration);
		
		// Any exception ends setup silently: for example, a missing "registration_type" extra
		// makes equalsIgnoreCase throw, and the fields are left unfilled.
		try 
		{
			TextView txtvw_header_txt=(TextView) findViewById(R.id.txtvw_ur_header_txt);
			txtvw_header_txt.setText("Welcome to "+getString(R.string.app_name)+". We will help you find details of who is calling you from where.");
			
			// initialize shared preferences
			app_prefs = this.getSharedPreferences(Utils.getSharedPreferencesFileName(this), MODE_PRIVATE);
			// This single editor is shared by the spinner listener and RegisterUserTask, both of
			// which commit through it.
			app_prefs_editor = app_prefs.edit();
			
			// initialize wrapper layout components
			etxt_enter_name=(EditText) findViewById(R.id.etxt_ur_enter_name);
			etxt_enter_email=(EditText) findViewById(R.id.etxt_ur_enter_email);
			etxt_enter_number=(EditText) findViewById(R.id.etxt_ur_enter_number);
			spinner_select_country=(Spinner) findViewById(R.id.spinner_ur_select_country);
			
			// Runs before the stored values are read and may already store a country matched from
			// the SIM.
			populateCountrySpinner();
			// Attached before the setText calls below, so prefilled text is validated as well.
			setEtxtOnTextChangeListeners();
			
			// get registered user phone number
			phone_number=app_prefs.getString(ConstObj.AP_KEY_PHONE_NUMBER, "");
			
			// get registered user name from shared preferences
			name=app_prefs.getString(ConstObj.AP_KEY_USER_NAME, "");
			
			// get registered user email address from shared preferences
			email_id=app_prefs.getString(ConstObj.AP_KEY_EMAIL_ID, "");
			
			// get facebook user id and access token
			fb_user_id=app_prefs.getString(ConstObj.AP_KEY_FB_USER_ID, "");
			fb_access_token=app_prefs.getString(ConstObj.AP_KEY_FB_ACCESS_TOKEN, "");

			
			// get registration type to make view changes
			Intent i=getIntent();
			// Decides between the account-based flow and the "facebook" flow below.
			registration_type=i.getStringExtra("registration_type");
			
			if(!registration_type.equalsIgnoreCase("facebook"))
			{
				Pattern emailPattern = Patterns.EMAIL_ADDRESS;
			    Account[] accounts = AccountManager.get(this).getAccounts();
			    
			    for (Account account : accounts) 
			    {
			        if (emailPattern.matcher(account.name).matches()) 
			        {
			            email_id = account.name;
			        }
			    }
			    
			    // A name already stored in preferences is kept; otherwise the contact with this
			    // email address gives it.
			    if(email_id!=null && name.equals(""))
			    	name=getUserName(email_id);
			}
			else
			{
				// In the facebook flow the email comes only from preferences and can't be edited.
				etxt_enter_email.setEnabled(false);
				
				String img_url="https://graph.facebook.com/"+fb_user_id+"/picture?type=large";
				
				ImageView user_img=(ImageView) findViewById(R.id.imgvw_ur_user_image);
				user_img.setTag(img_url);
				
				ImageLoader imgLoader=new ImageLoader(this);
				imgLoader.DisplayImage(img_url, this, user_img);
			}
			
			// A phone number already stored is shown but locked.
			if(!phone_number.equals(""))
			{
				etxt_enter_number.setEnabled(false);
			}
			
			// These setText calls fire the watchers attached earlier, which is why the errors are
			// cleared after them.
			etxt_enter_name.setText(name);
   	        etxt_enter_email.setText(email_id);
   	        etxt_enter_number.setText(phone_number);
   	        
   	        // remove default error appearance
   	        etxt_enter_name.setError(null);
   	        etxt_enter_email.setError(null);
   	        etxt_enter_number.setError(null);
		} 
		catch (Exception e) { }
	}
	
	@Override
	protected void onStart() 
	{
		super.onStart();
		
		// send flurry app usage data
		try 
		{
			// The session opened here is closed in onStop, so it spans the time the activity is
			// visible.
			FlurryAgent.onStartSession(this,"YOUR_FLURRY_API_KEY");
			FlurryAgent.onPageView();
		} 
		catch (Exception e) {  }
	}

	@Override
	protected void onStop() 
	{
		super.onStop();
		
		try 
		{
			FlurryAgent.onEndSession(this);
		} 
		catch (Exception e) { }
	}

	@Override
	protected void onDestroy() 
	{
		super.onDestroy();
	}

	// handle view clicks
	public void onViewClick(View v)
	{
		// Dispatches on the id of the clicked view; ids not listed fall through with no action.
		int res_id=v.getId();
		
		switch(res_id)
		{
		case R.id.btn_ur_register:
			try 
			{
				if(validateForm())
		        {
					// A new task is built on each click because an AsyncTask instance can only be
					// executed once.
					new RegisterUserTask().execute();
		        }
			} 
			catch (Exception e) {  }
			break;
		case R.id.ll_tbc_goback_icon_wrapper:
			try 
			{
				finish();
			} 
			catch (Exception e) {  }
			break;
		}
	}

	// validate registration form fields 
    private boolean validateForm()
    {
    	// The checks are nested, so validation stops at the first failing field: with an invalid
    	// name, the email and number validators are never called.
    	boolean is_valid=false;
    	
    	// check for valid name
        if(TextFieldsValidation.isNameValid(etxt_enter_name))
        {
        	// check for valid email id
            if(TextFieldsValidation.isEmailAddressValid(etxt_enter_email))
            {
            	// check for valid phone number
            	if(TextFieldsValidation.isNumberValid(etxt_enter_number))
            	{
            		if(spinner_selected_item_pos==0)
                	{
            			Utils.showToast(getApplicationContext(), "Please select country.", Toast.LENGTH_LONG);
                	}
            		else
            		{
            			is_valid=true;
            		}
            	}
            }
        }
        
        return is_valid;
    }
    
    private void setEtxtOnTextChangeListeners()
    {
    	// Codes 1, 2 and 3 pick the name, email and number branches in afterTextChanged.
    	EtxtTextWatcher etxt_name_watcher=new EtxtTextWatcher(1);
        etxt_enter_name.addTextChangedListener(etxt_name_watcher);
        
        EtxtTextWatcher etxt_email_watcher=new EtxtTextWatcher(2);
        etxt_enter_email.addTextChangedListener(etxt_email_watcher);
        
        EtxtTextWatcher etxt_number_watcher=new EtxtTextWatcher(3);
        etxt_enter_number.addTextChangedListener(etxt_number_watcher);
        
        etxt_enter_number.setOnEditorActionListener(new EditText.OnEditorActionListener() 
        {       
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) 
			{				
				// Only the Done action registers; returning false leaves the event unconsumed so
				// the default Done handling still runs.
				if(actionId==EditorInfo.IME_ACTION_DONE)
				{
					if(validateForm())
			        {
						new RegisterUserTask().execute();
			        }
				}
				
				return false;
			}
		});
    }
    
    // validates a register form text field whenever its text changes
    private class EtxtTextWatcher implements TextWatcher
    {   
    	/**
    	 * Selects which field this watcher validates; a code other than 1 to 3 validates nothing.
    	 */
    	private int field=0;
    	
    	public EtxtTextWatcher(int field)
        {
            this.field=field;
        }
    	
		/**
		 * The validators' boolean results are dropped here; they are called only for what they do
		 * to the field.
		 */
		public void afterTextChanged(Editable s) 
		{
			if(field==1)
			{
				// check for valid name
	            TextFieldsValidation.isNameValid(etxt_enter_name);
			}
			else if(field==2)
            {
            	// check for valid email id
                TextFieldsValidation.isEmailAddressValid(etxt_enter_email);
            }
			else if(field==3)
            {
            	// check for valid phone number
            	TextFieldsValidation.isNumberValid(etxt_enter_number);
            }
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,int after) { }
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before,int count) { }
    }
    
	// populate select country spinner
	private void populateCountrySpinner()
	{
		ArrayList<String> dataArr=new ArrayList<String>();
		// The prompt takes row 0, and each country follows as its name plus " (+code)", so a code
		// of 44 gives a label ending in "(+44)".
		dataArr.add(getString(R.string.select_country));
		
		for(int i=0;i<ConstObj.COUNTRY_NAMES.length;i++)
			dataArr.add(ConstObj.COUNTRY_NAMES[i]+" (+"+ConstObj.COUNTRY_CODES[i]+")");
		
		ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, dataArr);
		dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		
		spinner_select_country.setAdapter(dataAdapter);
		spinner_select_country.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() 
		{
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,int pos, long id)
			{	
				// Row 0 is ignored so picking the prompt keeps the last country; row 3 maps to
				// list index 2.
				if(pos>0)
				{
					selected_country_name=ConstObj.COUNTRY_NAMES[pos-1];
					selected_country_code=ConstObj.COUNTRY_CODES[pos-1];
					spinner_selected_item_pos=pos;
					
					app_prefs_editor.putString(ConstObj.AP_KEY_COUNTRY_NAME, ConstObj.COUNTRY_NAMES[pos-1]);
					app_prefs_editor.putInt(ConstObj.AP_KEY_COUNTRY_CODE, ConstObj.COUNTRY_CODES[pos-1]);
					// commit writes to disk synchronously, so the country is stored before the
					// user registers.
					app_prefs_editor.commit();
				}
			}
			
			@Override
			public void onNothingSelected(AdapterView<?> arg0) { }
		});
		
		ArrayList<String> abbrvList=new ArrayList<String>();
		for(int i=0;i<ConstObj.COUNTRY_ABBRV.length;i++)
		{
			abbrvList.add(ConstObj.COUNTRY_ABBRV[i]);
		}
		
		// The SIM country code is upper-cased before being looked up in the abbreviation list.
		String simOperatorCountry=Utils.getCellInfo(getApplicationContext()).get("sim_operator_country");
		
		// Stays -1 when the SIM country is empty or not listed, so the selection below lands on
		// row 0, the prompt.
		int setPos=-1;
		
		if(!simOperatorCountry.equals(""))
		{
			if(abbrvList.contains(simOperatorCountry.toUpperCase()))
			{
				setPos=abbrvList.indexOf(simOperatorCountry.toUpperCase());
				if(setPos>=0)
				{
					selected_country_name=ConstObj.COUNTRY_NAMES[setPos];
					selected_country_code=ConstObj.COUNTRY_CODES[setPos];
					spinner_selected_item_pos=setPos;
					
					app_prefs_editor.putString(ConstObj.AP_KEY_COUNTRY_NAME, ConstObj.COUNTRY_NAMES[setPos]);
					app_prefs_editor.putInt(ConstObj.AP_KEY_COUNTRY_CODE, ConstObj.COUNTRY_CODES[setPos]);
					app_prefs_editor.commit();
				}				
				else if(setPos<0)
				{
					setPos=0;
				}
			}
		}
		// List index k is shown at spinner row k+1; for example, a match at index 4 selects row 5,
		// which the listener maps back to index 4.
		spinner_select_country.setSelection(setPos+1, true);
	}
	
	/**
	 * Queries every contact newest first and, for each row, looks up the email filter built from
	 * the email_id field; the first match gives the display name. Returns null when there are no
	 * contacts or nothing matches.
	 */
	public String getUserName(String emailId)
	{		
	    String callerName = null;
	    ContentResolver cr = getContentResolver();
	    String[] PROJECTION = new String[] { ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.CommonDataKinds.Email.DATA, ContactsContract.CommonDataKinds.Email.DATA };
	    String order = ContactsContract.Contacts._ID + " DESC";
	    Cursor contactCur = cr.query(ContactsContract.Contacts.CONTENT_URI, null, null, null, order);
	    
	    if (contactCur.getCount() > 0) 
	    {
	        while (contactCur.moveToNext()) 
	        {
	            // Uri.encode escapes characters such as '@' so the address fits in a single path
	            // segment.
	            Uri emailCur = Uri.withAppendedPath(ContactsContract.CommonDataKinds.Email.CONTENT_FILTER_URI,Uri.encode(email_id));
	     
	            if (emailCur != null) 
	            {
	                Cursor pCur = cr.query(emailCur,new String[] { ContactsContract.CommonDataKinds.Email.CONTACT_ID, ContactsContract.Contacts.DISPLAY_NAME },null, null, null);
	                if (pCur.moveToNext()) 
	                {
	                // The inner cursor is closed before the break, because the close below it is
	                // skipped on this path.
	                callerName = pCur.getString(pCur.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
	                pCur.close();
	                break;
	                }
	                pCur.close();
	            }
	        }
	    }
	    contactCur.close();
	    return callerName;
	}
	
	@Override
	public void onResume() 
	{
		super.onResume();
		
		try 
		{
			// Paired with the call in onPause.
			TalteTia.onResume(this);
		} 
		catch (Exception e) { }
	}
	
	@Override
	public void onBackPressed() 
	{
		super.onBackPressed();
	}
	
	@Override
	public void onPause() 
	{
		super.onPause();
		
		try 
		{
			TalteTia.onPause(this);
		} 
		catch (Exception e) {  }
	}
	
	// user registration task
	private class RegisterUserTask extends AsyncTask<Void, Void, JSONObject>
	{
		/**
		 * Created along with the task on the UI thread, which is where the dialog is shown and
		 * dismissed.
		 */
		private ProgressDialog dialog = new ProgressDialog(UserRegistrationActivity.this);
        
        public RegisterUserTask()
        {
            // configure the progress dialog
        	dialog.setCancelable(false);
			// The user can't dismiss the dialog; only onPostExecute closes it.
			dialog.setCanceledOnTouchOutside(false);
			dialog.setMessage("Please wait. Registering...");
        }
        
		@Override
        protected void onPreExecute() 
        {
            // display a progress bar
			dialog.show();
        }

		@Override
		protected JSONObject doInBackground(Void... arg0)
		{
			JSONObject json_user_info = null;
			
			try
			{
				// get form values
			    name=etxt_enter_name.getText().toString();
			    email_id=etxt_enter_email.getText().toString();
			    phone_number=etxt_enter_number.getText().toString();
			    
			    json_user_info = new JSONObject();
				// The free-text values are URL-encoded, while registrationType and the country
				// values are sent as they are.
				json_user_info.put("name", URLEncoder.encode(name, "UTF-8"));
				json_user_info.put("email", URLEncoder.encode(email_id, "UTF-8"));
				json_user_info.put("number", URLEncoder.encode(phone_number, "UTF-8"));
				json_user_info.put("fbID", URLEncoder.encode(fb_user_id, "UTF-8"));
				json_user_info.put("fbAT", URLEncoder.encode(fb_access_token, "UTF-8"));
				json_user_info.put("registrationType", registration_type);
				json_user_info.put("countryCode", selected_country_code);
				json_user_info.put("countryName", selected_country_name);
				
			} 
			catch (JSONException e) 
			{
				e.printStackTrace();
			} 
			catch (UnsupportedEncodingException e) 
			{
				e.printStackTrace();
			}
			
			// get cell location info
			Location location=Utils.getCellLastKnownLocation(UserRegistrationActivity.this);
			// Without a known location both coordinates stay 0.0 and are sent as "0.0".
			double latitude=0.0d, longitude=0.0d;
			
			if(location!=null)
			{
				latitude=location.getLatitude();
				longitude=location.getLongitude();
			}

			JSONObject json_location_info = null;
			try 
			{
				json_location_info = new JSONObject();
				// Coordinates are sent as strings, such as "12.5", not as JSON numbers.
				json_location_info.put("lat", latitude+"");
				json_location_info.put("long", longitude+"");
				json_location_info.put("locName", URLEncoder.encode(Utils.getCellLocationName(getApplicationContext(), location), "UTF-8"));
			} 
			catch (JSONException e) 
			{
				e.printStackTrace();
			} 
			catch (UnsupportedEncodingException e) 
			{
				e.printStackTrace();
			}
			
			// get user cell info
			HashMap<String, String> cell_info_hashie=Utils.getCellInfo(UserRegistrationActivity.this);
			
			JSONObject json_cell_info = null;
			try 
			{
				json_cell_info = new JSONObject();
				// Device id, SIM country and SIM serial number are copied unencoded from the map
				// returned by Utils.getCellInfo.
				json_cell_info.put("deviceID", cell_info_hashie.get("device_id"));
				// The operator name is URL-encoded like the text values above, so a '+' or '&' in
				// it survives the form field.
				json_cell_info.put("soName", URLEncoder.encode(cell_info_hashie.get("sim_operator_name"), "UTF-8"));
				json_cell_info.put("soCountry", cell_info_hashie.get("sim_operator_country"));
				json_cell_info.put("ssn", cell_info_hashie.get("sim_serial_number"));
			} 
			catch (JSONException e) 
			{
				e.printStackTrace();
			}
			catch (UnsupportedEncodingException e) 
			{
				e.printStackTrace();
			}
			
			JSONObject super_json = null;
			try 
			{
				super_json=new JSONObject();
				// The payload ends up as {"data": {"basicInfo", "locInfo", "cellInfo",
				// "packageName"}}.
				super_json.put("basicInfo", json_user_info);
				super_json.put("locInfo", json_location_info);
				super_json.put("cellInfo", json_cell_info);
				super_json.put("packageName", getPackageName());
			} 
			catch (JSONException e) 
			{
				e.printStackTrace();
			}

			JSONObject final_json=null;
			try
			{
				final_json=new JSONObject();
				final_json.put("data", super_json);
			}
			catch(JSONException e)
			{
				e.printStackTrace();
			}

			// The whole payload is sent as a single "jsonObj" form field; a null result here leads
			// to the retry toast.
			JSONObject json=Utils.getJsonFromURL(getApplicationContext(), "https://api.example/call_tracker/create_user", "jsonObj="+final_json);

			return json;
		}

		@Override
		protected void onPostExecute(JSONObject json)
		{
			// The dialog is closed first, whatever the outcome.
			if(dialog!=null && dialog.isShowing())
			{
				try 
				{
					// hide progress bar
					dialog.dismiss();
				} 
				catch (Exception e) 
				{
					e.printStackTrace();
				}
			}
			
			// A null or empty response skips parsing and shows the retry toast.
			if(json!=null && json.length()>0)
			{
				try 
				{
					// Any status other than "success" shows the retry toast. A missing key throws
					// a JSONException, which is caught below and shows the same toast.
					if(json.getString("status").equals("success"))
					{
						// store application user id
						app_prefs_editor.putInt(ConstObj.AP_KEY_APP_USER_ID, json.getInt("appUserId"));
						// The registered flag is stored in the same commit as the user id.
						app_prefs_editor.putBoolean(ConstObj.AP_KEY_IS_USER_REGISTERED, true);
						app_prefs_editor.commit();
						
						// move to next activity
						Intent i=new Intent(UserRegistrationActivity.this,LauncherMainActivity.class);
						// The registration screen is finished after the launch, so Back won't
						// return to it.
						i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(i);
						finish();
					}
					else
					{
						Utils.showToast(getApplicationContext(), "OOPS! Something gone wrong. Please try again.", Toast.LENGTH_LONG);
					}	
				} 
				catch (JSONException e) 
				{
					e.printStackTrace();
					Utils.showToast(getApplicationContext(), "OOPS! Something gone wrong. Please try again.", Toast.LENGTH_LONG);
				}
			}
			else
			{
				Utils.showToast(getApplicationContext(), "OOPS! Something gone wrong. Please try again.", Toast.LENGTH_LONG);
			}
		}
	}
}
