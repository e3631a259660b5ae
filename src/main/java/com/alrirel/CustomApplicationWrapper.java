/*
 * Keeps one caller-info overlay window that sits above other apps through the WindowManager.
 * setViewVariables builds the layout, inflated views and window parameters lazily. createLayout
 * and createLocalLayout first null those fields so that each call inflates a fresh view, then fill
 * it and add it as a non-focusable window at the top of the screen. destroyCallLayout removes the
 * window and clears the same fields. createLayout also starts FetchCallInfoTask, which posts the
 * number, device and location data to a lookup service, fills the overlay from the reply, saves
 * the call to history and copies the result into CAWObject. createLocalLayout shows a known name
 * and comma-separated labels without any lookup.
 */
package com.alrirel;

import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.location.Location;
import android.os.AsyncTask;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import ct.app.objects.CAWObject;
import ct.app.objects.ConstObj;
import ct.app.utils.Utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class CustomApplicationWrapper extends Application
{
	/**
	 * Overlay state shared by the create and destroy methods; null means the overlay is not built
	 * yet or has been torn down.
	 */
	private RelativeLayout rlayout = null;
	private WindowManager wmanager = null;
	private View caller_info_view = null;
	private WindowManager.LayoutParams wm_params = null;
	private TextView txt_contact_name;
	private TextView txt_contact_location;
	private TextView txt_contact_number;
	private LinearLayout acpLayout=null;
	private TextView txtvw_loading_info_status;
	private LinearLayout ll_call_info_wrapper;
	private LinearLayout ll_loading_info_wrapper;
	private SharedPreferences app_prefs;
	private LinearLayout ll_labels_wrapper;
	
	public CustomApplicationWrapper()
	{
		
	}
	
	/**
	 * Each piece is built only while its field is null, but app_prefs is reloaded on every call.
	 * The text view fields are set only when caller_info_view is inflated, so they always point
	 * into the current view.
	 */
	public void setViewVariables(Context context)
	{
		app_prefs = context.getSharedPreferences(Utils.getSharedPreferencesFileName(context), Context.MODE_PRIVATE);
		if(rlayout==null)
		{
			rlayout = new RelativeLayout(context);
		}
		if(acpLayout==null)
		{
			acpLayout = new LinearLayout(context);
		}
		if(wmanager==null)
		{
			wmanager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		}
		if(caller_info_view==null)
		{
			LayoutInflater inflater = (LayoutInflater) context.getSystemService (Context.LAYOUT_INFLATER_SERVICE);
			// It is inflated with no parent because it is attached to rlayout later, not to an
			// activity's view tree.
			caller_info_view = inflater.inflate(R.layout.show_caller_info, null);
			
			txt_contact_name = (TextView) caller_info_view.findViewById(R.id.txtvw_sci_contact_name);
			txt_contact_number = (TextView)caller_info_view.findViewById(R.id.txtvw_sci_contact_number);
			txt_contact_location = (TextView)caller_info_view.findViewById(R.id.txtvw_sci_location);
			txtvw_loading_info_status = (TextView)caller_info_view.findViewById(R.id.txtvw_sci_loading_info_status);
			ll_call_info_wrapper = (LinearLayout)caller_info_view.findViewById(R.id.ll_sci_call_info_wrapper);
			ll_labels_wrapper = (LinearLayout)caller_info_view.findViewById(R.id.ll_sci_labels_wrapper);
			ll_loading_info_wrapper = (LinearLayout)caller_info_view.findViewById(R.id.ll_sci_loading_info_wrapper);
		}
		if(wm_params == null)
		{
		    // non-focusable overlay window pinned to the top of the screen
		    wm_params = new WindowManager.LayoutParams(WindowManager.LayoutParams.FILL_PARENT, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_PRIORITY_PHONE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, PixelFormat.TRANSPARENT);
		    // The later format assignment replaces the TRANSPARENT passed to the constructor with
		    // TRANSLUCENT.
		    wm_params.width = WindowManager.LayoutParams.FILL_PARENT;
		    wm_params.height = WindowManager.LayoutParams.WRAP_CONTENT;
		    wm_params.format = PixelFormat.TRANSLUCENT;
		    wm_params.gravity = Gravity.TOP;
		}
	}
	public void createLayout(Context context, String contact_name, String contact_number, String contact_number_orig, String date, int cntryCode)
	{
		// Nulling these makes setViewVariables build a new view, layout and params, so text from
		// an earlier call does not carry over. Only destroyCallLayout removes an earlier window.
		caller_info_view=null;
		rlayout=null;
		wmanager=null;
		wm_params = null;
		setViewVariables(context);
		// Only the number is shown at first; the name and location are filled in when the task
		// finishes.
		txt_contact_number.setText(contact_number_orig);
		
		FetchCallInfoTask fetch_task = new FetchCallInfoTask(context, contact_name, contact_number, contact_number_orig, date, cntryCode);
		// execute returns at once, so the window is added below before the lookup answers.
		// onPostExecute then updates the same text views on the UI thread.
		fetch_task.execute();
		
		rlayout.removeAllViews();
		rlayout.addView(caller_info_view);
		wmanager.addView(rlayout, wm_params);
	}
	/**
	 * Each step checks for null, so this can run with or without a window showing. All four
	 * overlay fields end null, so the next create starts fresh.
	 */
	public void destroyCallLayout()
	{
		if(rlayout!=null)
		{
			if(caller_info_view!=null)
			{
				rlayout.removeView(caller_info_view);
			}
			rlayout.removeAllViews();
		}
		if(wmanager!=null && rlayout!=null)
		{
			wmanager.removeView(rlayout);
		}
		caller_info_view = null;
		rlayout = null;
		wmanager = null;
		wm_params = null;
	}
	/**
	 * Labels are split on commas, for example "Work,Gym" gives two tag TextViews. A null labels
	 * string throws before the window is added, and the catch then leaves nothing shown.
	 */
	public void createLocalLayout(Context context, String contact_name, String contact_number, String contact_number_orig, String date, int cntryCode, String labels)
	{
		try
		{
			caller_info_view=null;
			rlayout=null;
			wmanager=null;
			wm_params = null;
			setViewVariables(context);
			txt_contact_number.setText(contact_number_orig);
			txt_contact_name.setText(contact_name);
			txt_contact_name.setVisibility(TextView.VISIBLE);
			txtvw_loading_info_status.setVisibility(TextView.GONE);
			
			String[] labels_received=labels.split(",");
			for(int i=0;i<labels_received.length;i++)
			{
				
			}
			for(int i=0;i<labels_received.length;i++)
			{
				TextView lbl=new TextView(context);
				lbl.setText(labels_received[i]);
				RelativeLayout.LayoutParams tv_params = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				lbl.setTextColor(Color.BLACK);
				lbl.setTextSize(18);
				lbl.setBackgroundResource(R.drawable.tag_label);
				lbl.setLayoutParams(tv_params);
				ll_labels_wrapper.addView(lbl);
			}
			rlayout.removeAllViews();
			rlayout.addView(caller_info_view);
			wmanager.addView(rlayout, wm_params);
		}
		catch(Exception e)
		{}
	}
	/**
	 * doInBackground reads app_prefs from the enclosing object, so setViewVariables must have run
	 * first, as it does in createLayout.
	 */
	private class FetchCallInfoTask extends AsyncTask<String, Void, JSONObject>
	{
		private String name;
		private String number;
		private String number_orig;
		private String date;
		private Context context;
		private int cntryCode=0;
		
		public FetchCallInfoTask(Context ctx, String nme, String icn, String icno, String dt, int cc)
		{
			context = ctx;
			name = nme;
			number = icn;
			number_orig = icno;
			date = dt;
			cntryCode=cc;
		}
		/**
		 * Sends the caller's number with the device and location details to the caller-info
		 * lookup. A failed lookup returns null, and onPostExecute then saves "Unknown" with empty
		 * operator, location and image link.
		 */
		protected JSONObject doInBackground(String... params)
		{
			HashMap<String, String> cell_info = Utils.getCellInfo(context);
			Location location = Utils.getCellLastKnownLocation(context);
			// With no last known location, 0.0 is sent for both coordinates.
			double latitude=0.0, longitude=0.0;
			if(location!=null)
			{
				latitude = location.getLatitude();
				longitude = location.getLongitude();
			}
			
			JSONObject json_to_send = new JSONObject();
			JSONObject received_json = null;
			try
			{
				json_to_send.put("deviceID", cell_info.get("device_id"));
				json_to_send.put("appUserID", app_prefs.getInt(ConstObj.AP_KEY_APP_USER_ID, ConstObj.DV_APP_USER_ID));
				// The numbers are URL-encoded inside the JSON. For example, "+1 650" becomes
				// "%2B1+650". The whole object is then appended as text after "jsonObj=" in the
				// post body.
				json_to_send.put("phoneNumber", URLEncoder.encode(number, "UTF-8"));
				json_to_send.put("phoneNumberOrig", URLEncoder.encode(number_orig, "UTF-8"));
				json_to_send.put("countryCode", cntryCode);
				json_to_send.put("userLocale", cell_info.get("sim_operator_country"));
				json_to_send.put("lat", latitude);
				json_to_send.put("long", longitude);
				json_to_send.put("locName", URLEncoder.encode(Utils.getCellLocationName(context, location), "UTF-8"));
				json_to_send.put("packageName", context.getPackageName());
				received_json = Utils.getJsonFromURL(context, "https://api.example/call_tracker/caller_info", "jsonObj=" + json_to_send);
			}
			catch (JSONException e)
			{e.printStackTrace();}
			catch (UnsupportedEncodingException e)
			{e.printStackTrace();}
			return received_json;
		}
		
		/**
		 * A JSONException partway through keeps the values already assigned. For example, a reply
		 * without "imgLink" still saves the name, operator and location, with an empty image link.
		 */
		protected void onPostExecute(JSONObject json)
		{
			int spam_flag=0;
			String _name = "Unknown";
			String operator_name = "";
			String location_name = "";
			String imgLink = "";
			if(json!=null && json.length()>0)
			{
				try
				{
					spam_flag = json.getInt("is_spam");
					ll_call_info_wrapper.setVisibility(LinearLayout.VISIBLE);
					ll_loading_info_wrapper.setVisibility(LinearLayout.GONE);
					String display_txt = json.getString("name");
					// The match is case-insensitive, so "unknown" also shows "Couldn't find any
					// matches". The " (Spam)" suffix is added after that, while _name below starts
					// again from the raw name.
					if(display_txt.equalsIgnoreCase("Unknown"))
					{
						display_txt="Couldn't find any matches";
					}
					if(spam_flag == 1)
					{
						display_txt += " (Spam)";
					}
					txt_contact_name.setText(display_txt);
					txt_contact_name.setVisibility(TextView.VISIBLE);
					// i is 0 here, so a non-empty operator starts the buffer. The result is
					// "operator - location", or just one of the two when the other is blank.
					// Operator "X" with location "Y" gives "X - Y", and when both are blank the
					// location line is hidden.
					int i=0;
					StringBuffer sbuff = null;
					if(!json.getString("operator").trim().equals(""))
					{
						if(i==0)
						{
							sbuff = new StringBuffer();
						}
						sbuff.append(json.getString("operator"));
					}
					if(!json.getString("location").trim().equals(""))
					{
						if(sbuff==null)
						{
							sbuff = new StringBuffer();
						}
						else
						{
							sbuff.append(" - ");
						}
						sbuff.append(json.getString("location"));
					}
					Utils.openDatabase(context);
					if(sbuff==null)
					{
						txt_contact_location.setVisibility(TextView.GONE);
					}
					else
					{
						txt_contact_location.setText(sbuff.toString());
						txt_contact_location.setVisibility(TextView.VISIBLE);
					}
					_name = json.getString("name");
					if(spam_flag == 1)
					{
						_name += " (Spam)";
					}
					operator_name = json.getString("operator");
					location_name = json.getString("location");
					imgLink = json.getString("imgLink");
				}
				catch(JSONException e)
				{
					e.printStackTrace();
				}
			}
			ContentValues vals = new ContentValues();
			vals.put("name", _name);
			vals.put("number", number);
			vals.put("original_number", number_orig);
			vals.put("operator_name", operator_name);
			vals.put("location_name", location_name);
			vals.put("recieved_call_time", date.toString());
			vals.put("call_type", "");
			vals.put("img_link", imgLink);
			// The history row is written whether or not the lookup succeeded, with "Unknown" and
			// empty fields on failure.
			Utils.saveToCallHistory(context, vals);
			
			// The latest result is published through CAWObject's static setters for other code to
			// read.
			CAWObject.setName(_name);
			CAWObject.setNumber(number_orig);
			CAWObject.setOperator(operator_name);
			CAWObject.setLocation(location_name);
			CAWObject.setImgLink(imgLink);
			CAWObject.setSpamFlag(spam_flag);
		}
	}
	/**
	 * Parsing uses an empty default region, so only numbers in international form with a leading
	 * "+" parse. For example, "+1 650 555 0100" gives "6505550100". Any parse failure returns "0".
	 */
	public static String getCondensednumber(String phone)
	{
		long phonenumber=0;
		PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
		
		try
		{
			Phonenumber.PhoneNumber numberProto = phoneUtil.parse(phone, "");
			numberProto.getCountryCode();
			phonenumber = numberProto.getNationalNumber();
		}
		catch (NumberParseException e)
		{
			System.err.println("NumberParseException was thrown: " + e.toString());
		}
		
		return String.valueOf(phonenumber);
	}
}
