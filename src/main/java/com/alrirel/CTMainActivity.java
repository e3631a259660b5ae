/*
 * Entry screen that clears the app cache, opens and closes the database, and stores the device
 * phone number in shared preferences when none is saved yet. A registered user is sent straight to
 * LauncherMainActivity; anyone else stays here, this screen listens for a finish broadcast, and
 * when online it posts the device id and package name in the background. The Facebook button runs
 * authorize and then a "me" request; its fields go into the shared preferences editor before
 * UserRegistrationActivity opens with type "facebook". The other button opens it with type "form".
 * fb is built in onCreate, so it exists before any click or onActivityResult can use it.
 */
package com.alrirel;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.View;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.flurry.android.FlurryAgent;

import ct.app.objects.ConstObj;
import ct.app.utils.Utils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

import org.json.JSONException;
import org.json.JSONObject;

public class CTMainActivity extends Activity
{
	private BroadcastReceiver br;
	private SharedPreferences app_prefs;
	private SharedPreferences.Editor app_prefs_editor;
	private Facebook fb;
	private AsyncFacebookRunner ar;
	private ProgressDialog pDialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ctmain);
		try
		{
			// Cache removal has its own try, so a failure there does not skip the setup that
			// follows.
			deleteCache(this);
		}
		catch(Exception e){e.printStackTrace();}
		try
		{
			// The handle is closed right away and nothing here reads from it.
			SQLiteDatabase database = Utils.openDatabase(this.getApplicationContext());
			Utils.closeDatabase(database);
			
			app_prefs = this.getSharedPreferences(Utils.getSharedPreferencesFileName(this), Activity.MODE_PRIVATE);
			app_prefs_editor = app_prefs.edit();
			
			String phone_number = app_prefs.getString(ConstObj.AP_KEY_PHONE_NUMBER, ConstObj.DV_PHONE_NUMBER);
			// A missing, empty or whitespace-only number is looked up once and committed, so later
			// launches skip this step.
			if(phone_number==null || phone_number.trim().equals(""))
			{
				app_prefs_editor.putString(ConstObj.AP_KEY_PHONE_NUMBER, Utils.getUserPhoneNumber(this.getApplicationContext()));
				app_prefs_editor.commit();
			}
			
			boolean is_user_registered = app_prefs.getBoolean(ConstObj.AP_KEY_IS_USER_REGISTERED, ConstObj.DV_IS_USER_REGISTERED);
			if(is_user_registered)
			{
				Intent i = new Intent(this, LauncherMainActivity.class);
				i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(i);
				// finish() does not leave onCreate, so the Facebook objects and the dialog below
				// are still built.
				finish();
			}
			else
			{
				// The receiver is registered only on this branch, so br stays null for registered
				// users, and onDestroy checks for that.
				br = new BroadcastReceiver()
				{
					@Override
					public void onReceive(Context context, Intent intent)
					{
						finish();
					}
				};
				IntentFilter intentFilter = new IntentFilter();
				intentFilter.addAction(ConstObj.BR_ACTION_TAG_FINISH_CTMAINACTIVITY);
				registerReceiver(br, intentFilter);
				if(Utils.isConnectedToInternet(this.getApplicationContext()))
				{
					// SendUserInfo has no onPostExecute, so the server reply is not read by this
					// screen.
					new SendUserInfo().execute();
				}
			}
			
			fb = new Facebook(getString(R.string.app_id));
			ar = new AsyncFacebookRunner(fb);
			
			pDialog = new ProgressDialog(this.getApplicationContext());
			pDialog.setCancelable(false);
			pDialog.setCanceledOnTouchOutside(false);
			pDialog.setMessage("Please Wait. Loading...");
		}
		catch(Exception e){}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		return true;
	}
	
	@Override
	protected void onStart()
	{
		super.onStart();
		try
		{
			FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
			FlurryAgent.onPageView();
		}
		catch(Exception e){}
	}
	
	@Override
	protected void onStop()
	{
		super.onStop();
		try
		{
			FlurryAgent.onEndSession(this);
		}
		catch(Exception e){}
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		try
		{
			// Only a receiver registered in onCreate is unregistered; for registered users br is
			// null and this is skipped.
			if(br!=null)
			{
				unregisterReceiver(br);
			}
		}
		catch(Exception e){}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		try
        {
			// Hands the result of the Facebook login screen back to the SDK so it can complete
			// authorize and call LoginDialogListener.
			fb.authorizeCallback(requestCode, resultCode, data);
        }
        catch(RuntimeException e)
        {
        	e.printStackTrace();
        }
	}
	
	public void onViewClick(View v)
	{
		int res_id = v.getId();
		switch(res_id)
		{
			// Clicks from any view id other than these two do nothing.
			case R.id.btn_ctm_fb_connect:
			{
				try
				{
					fbLogin();
				}
				catch(Exception e){}
			}
			break;
			case R.id.btn_ctm_manual_register:
			{
				try
				{
					Intent i = new Intent(CTMainActivity.this, UserRegistrationActivity.class);
					i.putExtra("registration_type", "form");
					startActivity(i);
				}
				catch(Exception e){}
			}
			break;
		}
	}
	
	/**
	 * Only a completed login moves forward, by requesting the "me" profile; on error or cancel the
	 * user stays on this screen with no message.
	 */
	private class LoginDialogListener implements Facebook.DialogListener
    {
        public void onComplete(Bundle values)
        {
            ar.request("me", new GetUserResponse());
        }
 
        public void onFacebookError(FacebookError e)
        {
        
        }
 
        public void onError(DialogError e)
        {
        	
        }
 
        public void onCancel()
        {
        	
        }
    }
	
	/**
	 * Every JSON field is read before the single commit, so if a key is missing the JSONException
	 * skips both the commit and the registration screen. For example, a profile without "email"
	 * throws before commit and UserRegistrationActivity is not opened.
	 */
	private class GetUserResponse implements AsyncFacebookRunner.RequestListener
    {
        public void onComplete(String response, Object state)
        {
            try
            {
                JSONObject json = new JSONObject(response);
                app_prefs_editor.putString(ConstObj.AP_KEY_USER_NAME, json.getString("name"));
                app_prefs_editor.putString(ConstObj.AP_KEY_FB_USER_ID, json.getString("id"));
                app_prefs_editor.putString(ConstObj.AP_KEY_FB_ACCESS_TOKEN, fb.getAccessToken());
                app_prefs_editor.putString(ConstObj.AP_KEY_EMAIL_ID, json.getString("email"));
                app_prefs_editor.commit();
                
                Intent i = new Intent(CTMainActivity.this, UserRegistrationActivity.class);
                i.putExtra("registration_type", "facebook");
                startActivity(i);
            }
            catch (JSONException e)
            {
            	e.printStackTrace();
            }
            catch(Exception e)
            {
            	e.printStackTrace();
            }
        }
 
        public void onIOException(IOException e, Object state)
        {
        	
        }
 
        public void onFileNotFoundException(FileNotFoundException e, Object state)
        {
        	
        }
 
        public void onMalformedURLException(MalformedURLException e, Object state)
        {
        	
        }
 
        public void onFacebookError(FacebookError e, Object state)
        {
        	
        }
    }
	
	private void fbLogin()
	{
		fb.authorize(this, ConstObj.FB_USER_PERMISSIONS, new LoginDialogListener());
	}

	private class SendUserInfo extends AsyncTask<Void, Void, JSONObject>
	{
		protected JSONObject doInBackground(Void... params)
		{
			JSONObject json = null;
			try
			{
				TelephonyManager telephonyManager = ((TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE));
				// If the telephony service gives no device id, toString throws, the catch logs it
				// and the task returns null.
				String uid = telephonyManager.getDeviceId().toString();
				String api_url = "https://www.api-host.example/hotapp_videos";
				// The body is a form string with two fields, uid and package_name.
				String post_data = "uid="+uid+"&package_name="+CTMainActivity.this.getPackageName();
				json  = Utils.getJsonFromURL(getApplicationContext(), api_url, post_data);
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
			return json;
		}
	}
	
	
	
	/**
	 * Acts only when the cache directory exists and is a directory, and swallows any exception
	 * from the delete.
	 */
	public static void deleteCache(Context context)
	{
		try
		{
			File dir = context.getCacheDir();
			if(dir != null && dir.isDirectory())
			{
				deleteDir(dir);
			}
		}
		catch(Exception e){}
	}

	/**
	 * Deletes depth-first and stops at the first child that fails, returning false without
	 * deleting dir. A plain file skips the loop and returns its own delete result. For a cache
	 * holding a/b.txt, the order is b.txt, then a, then the cache directory itself.
	 */
	public static boolean deleteDir(File dir)
	{
		if(dir != null && dir.isDirectory())
		{
			String[] children = dir.list();
			for (int i = 0; i < children.length; i++)
			{
				boolean success = deleteDir(new File(dir, children[i]));
				if(!success)
				{
					return false;
				}
			}
		}
		return dir.delete();
	}
	
	@Override
    public void onResume()
    {
        super.onResume();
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
    }
}
