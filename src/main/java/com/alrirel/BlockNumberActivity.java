/*
 * Lets the user block a number that is typed in, prefilled from the launching intent's "name" and
 * "number" extras, or picked from contacts. Pressing the block button checks connectivity and the
 * number. BlockNumberTask then disables the inputs, sends the name and number in the background,
 * shows the returned status and writes the entry through Utils.saveToBlockedCalls. The contact
 * picker fills both fields from the contact's first phone row.
 */
package com.alrirel;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.taltetia.TalteTia;

import ct.app.objects.ConstObj;
import ct.app.utils.Utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class BlockNumberActivity extends Activity {
    /*****************************/
    private SharedPreferences app_prefs;
    private SharedPreferences.Editor app_prefs_editor;
    /*****************************/
    private EditText etxt_enter_name, etxt_enter_number;
    private LinearLayout ll_pbar_wrapper, ll_sn_status_info_wrapper;
    private String status;
    private AdView adView;
    /*****************************/
    private String phone_number, name;
    /*****************************/

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_block_number);
        // Setup failures are swallowed, and the ad load below has its own try so it still runs.
        try {
            ((TextView)findViewById(R.id.txtvw_tbc_title_text)).setText(getString(R.string.block_a_number));

            this.app_prefs = getSharedPreferences(Utils.getSharedPreferencesFileName(this), Context.MODE_PRIVATE);
            this.app_prefs_editor = app_prefs.edit();

            etxt_enter_name = (EditText) findViewById(R.id.etxt_sn_enter_name);
            etxt_enter_number = (EditText) findViewById(R.id.etxt_sn_enter_number);

            ll_pbar_wrapper = (LinearLayout) this.findViewById(R.id.ll_sn_pbar_wrapper);
            ll_sn_status_info_wrapper = (LinearLayout) this.findViewById(R.id.ll_sn_status_info_wrapper);

            Intent in = this.getIntent();

            // Extras are copied only when present, so opening this screen without them leaves both
            // fields as inflated for manual entry.
            if (in.getStringExtra("number") != null) {
                etxt_enter_number.setText(in.getStringExtra("number"));
            }

            if (in.getStringExtra("name") != null) {
                etxt_enter_name.setText(in.getStringExtra("name"));
            }
        } catch (Exception e) {
        }

        try {
            /* banner ad */
            adView = (AdView) this.findViewById(R.id.adView);
            AdRequest adRequest = new AdRequest.Builder()
                    .build();
            adView.loadAd(adRequest);
        } catch (Exception k) {
        }

    }

    @Override
    protected void onStart() {
        super.onStart();
        try {
            FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
            FlurryAgent.onPageView();
        } catch (Exception e) {
        }

    }

    @Override
    protected void onStop() {
        super.onStop();
        try {
            FlurryAgent.onEndSession(this);
        } catch (Exception e) {
        }

    }


    @Override
    protected void onDestroy() {
        if (adView != null) {
            try {
                adView.destroy();
            } catch (Exception e) {
            }
        }
        super.onDestroy();
    }

    /**
     * Only the block button and the back icon are handled; other ids do nothing.
     */
    public void onViewClick(View parent_v) {
        int res_id = parent_v.getId();
        switch (res_id) {
            case R.id.btn_bn_block_number:
                try {

                    // The checks run in order: connectivity, then a blank number, then length. The
                    // length test uses the untrimmed text, so "1234567" is refused, "12345678"
                    // passes, and " 1234567" with a leading space also passes as eight characters.
                    if (!Utils.isConnectedToInternet(getApplicationContext())) {
                        Utils.showToast(getApplicationContext(), "Please connect to internet to search.", Toast.LENGTH_LONG);
                    } else {
                        //check if number to block entered or not
                        String phone_no = etxt_enter_number.getText().toString();
                        if (phone_no == null || phone_no.trim().equals("")) {
                            Utils.showToast(getApplicationContext(), "Please enter number to block.", Toast.LENGTH_LONG);
                        } else if (phone_no.length() < 8) {
                            Utils.showToast(getApplicationContext(), "Please enter valid number.", Toast.LENGTH_LONG);
                        } else {
                            // The task disables the button in onPreExecute, which runs inside
                            // execute on the main thread, so a second press cannot start another
                            // request until onPostExecute enables it again.
                            new BlockNumberTask().execute();
                        }
                    }
                } catch (Exception e) {
                }
                break;
            case R.id.ll_tbc_goback_icon_wrapper:
                finish();
                break;
        }
    }


    /**
     * String.valueOf turns null into "null", and the result is UTF-8 percent-encoded, so a space
     * becomes "+" and "+" becomes "%2B". If encoding throws, the raw text is returned.
     */
    private static String encodeParam(Object value) {
        String text = String.valueOf(value);
        try {
            return URLEncoder.encode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return text;
        }
    }

    /* Called When the User Clicks the CHOOSE CONTACT Button */
    public void onShowContactsClick(View view) {

        // Request code 1 is not tested in onActivityResult, which treats any RESULT_OK result as a
        // picked contact.
        try {
            /* Create a new Intent to pick Contacts */
            Intent pickContactsIntent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
            /* Show the picker and wait for a result */
            startActivityForResult(pickContactsIntent, 1);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityResult(int reqCode, int resultCode, Intent data) {
        // A cancelled pick leaves both fields as they were, because only RESULT_OK is processed
        // below.
        super.onActivityResult(reqCode, resultCode, data);

        /* Check if the request went well */
        if (resultCode == Activity.RESULT_OK) {
            try {

                /* Get a URI that points to the contact */
                Uri contactData = data.getData();

                // managedQuery hands this cursor's lifecycle to the activity, whereas phoneCur
                // comes straight from the resolver and is closed here.
                Cursor cur = managedQuery(contactData, null, null, null, null);
                ContentResolver contect_resolver = getContentResolver();

                if (cur.moveToFirst()) {

                    // The contact's _ID links it to its phone rows through Phone.CONTACT_ID. Only
                    // the first matching row is read, so a contact with several numbers yields the
                    // first the provider returns. A contact with none sets both fields to empty
                    // strings.
                    String id = cur.getString(cur.getColumnIndexOrThrow(ContactsContract.Contacts._ID));

                    String name = "";
                    String no = "";

                    Cursor phoneCur = contect_resolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
                            ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[]{id}, null);

                    if (phoneCur.moveToFirst()) {
                        /* Take the first phone number of the contact */
                        name = phoneCur.getString(phoneCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
                        no = phoneCur.getString(phoneCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                    }
                    phoneCur.close();
                    etxt_enter_name.setText(name);
                    etxt_enter_number.setText(no);
                }

            } catch (IllegalArgumentException e) {
                e.printStackTrace();/* Log the error and do nothing */
            } catch (Exception e) {
                e.printStackTrace();/* Log the error and do nothing */
            }
        }
    }

    /**
     * onPreExecute and onPostExecute run on the main thread around doInBackground, which builds
     * the request from the two text fields.
     */
    private class BlockNumberTask extends AsyncTask<Void, Void, JSONObject> {

        @Override
        protected void onPreExecute() {
            // With both fields and the button disabled, the user cannot change the text that
            // doInBackground reads and onPostExecute later saves.
            etxt_enter_name.setEnabled(false);
            etxt_enter_number.setEnabled(false);
            findViewById(R.id.btn_bn_block_number).setEnabled(false);
            ll_pbar_wrapper.setVisibility(View.VISIBLE);
            ll_sn_status_info_wrapper.setVisibility(View.GONE);
        }

        @Override
        protected JSONObject doInBackground(Void... arg0) {

            Context cntx = getApplicationContext();

            HashMap<String, String> cellinfo_map = Utils.getCellInfo(cntx);

            // block_flag=1 marks a block; BlocklistViewActivity calls the same endpoint with
            // block_flag=0 to undo it. The user id falls back to DV_APP_USER_ID and is not
            // encoded, while the other values go through encodeParam.
            String uri = "app_user_id=" + app_prefs.getInt(ConstObj.AP_KEY_APP_USER_ID, ConstObj.DV_APP_USER_ID) +
                    "&device_id=" + encodeParam(cellinfo_map.get("device_id")) +
                    "&number=" + encodeParam(etxt_enter_number.getText().toString()) +
                    "&name=" + encodeParam(etxt_enter_name.getText().toString()) +
                    "&block_flag=1";

            JSONObject json = Utils.getJsonFromURL(getApplicationContext(), "https://api.example/call_tracker/block_number", uri);

            return json;
        }

        @Override
        protected void onPostExecute(JSONObject json) {

            // Inputs are enabled again and the progress area is swapped for the status area before
            // the response is examined, so the screen is usable again even when no response came
            // back.
            etxt_enter_name.setEnabled(true);
            etxt_enter_number.setEnabled(true);
            findViewById(R.id.btn_bn_block_number).setEnabled(true);
            ll_pbar_wrapper.setVisibility(View.GONE);
            ll_sn_status_info_wrapper.setVisibility(View.VISIBLE);

            // A null or empty response leaves the status text as it was. A response without
            // "status" throws JSONException, which is only logged.
            if (json != null && json.length() > 0) {
                try {
                    status = json.getString("status");
                    ((TextView)findViewById(R.id.txtvw_sn_status)).setText(status);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
            /***************************/
            /*update to blocked list db*/
            /***************************/

            ContentValues vals = new ContentValues();
            // The local row is written whether or not a status came back, using the current field
            // text and block_flag 1.
            vals.put("name", etxt_enter_name.getText().toString());
            vals.put("number", etxt_enter_number.getText().toString());
            vals.put("block_flag", 1);
            Utils.saveToBlockedCalls(BlockNumberActivity.this, vals);

        }

    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            // TalteTia is told of resume here and of pause in onPause, and any exception from it
            // is swallowed.
            TalteTia.onResume(this);
        } catch (Exception e) {
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            TalteTia.onPause(this);
        } catch (Exception e) {
        }
    }

}
