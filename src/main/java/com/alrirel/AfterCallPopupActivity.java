/*
 * Shows a popup after a call with the caller's name, number, operator, location and photo, all
 * read from the static CAWObject, plus a banner ad. It offers buttons to call back, save as a
 * contact, label, block or report the number. onCreate fills the views and sends a broadcast.
 * onViewClick then routes each button by view id: most open another screen with the number as an
 * extra, and the spam button also starts a background request. Most steps sit in their own catch
 * blocks, so a failure there is swallowed rather than crashing the activity.
 */
package com.alrirel;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import ct.app.objects.CAWObject;
import ct.app.objects.ConstObj;
import ct.app.utils.ImageLoader;
import ct.app.utils.Utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;

import org.json.JSONObject;

public class AfterCallPopupActivity extends Activity {
    /*****************************/
    private SharedPreferences app_prefs;
    private SharedPreferences.Editor app_prefs_editor;
    /*****************************/
    TextView txtVW_acp_user_name, txtVW_acp_uesr_loc_opr;
    Button btn_acp_unknown_number, btn_mark_spam;
    ImageView user_image;
    private AdView adView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_after_call_popup);
        // This try spans the whole setup, so an exception stops every remaining step without
        // notice. The ad and image loads have inner catches, so their failures do not cut setup
        // short.
        try {
            this.app_prefs = getSharedPreferences(Utils.getSharedPreferencesFileName(this), Context.MODE_PRIVATE);
            this.app_prefs_editor = app_prefs.edit();


            txtVW_acp_user_name = (TextView) findViewById(R.id.txtvw_acp_user_name);
            txtVW_acp_uesr_loc_opr = (TextView) findViewById(R.id.txtvw_acp_user_loc_opr);
            btn_acp_unknown_number = (Button) findViewById(R.id.btn_acp_unknown_number);
            btn_mark_spam = (Button) findViewById(R.id.btn_acp_mark_spam);

            user_image = (ImageView) findViewById(R.id.imgvw_acp_user_image);

            StringBuffer label_loc_str = null;
            boolean label_loc_opr = false;

            String operator = CAWObject.getOperator();
            String location = CAWObject.getLocation();

            // The operator comes first and the location follows after " - ". Operator "A" with
            // location "B" gives "A - B", location alone gives "B", and strings that are only
            // spaces count as absent. A null operator or location makes trim throw, and the outer
            // catch then ends setup early.
            if (!operator.trim().equals("")) {
                if (label_loc_opr == false) label_loc_str = new StringBuffer();
                label_loc_str.append(operator);
            }

            if (!location.trim().equals("")) {
                if (label_loc_str == null) {
                    label_loc_str = new StringBuffer();
                    label_loc_str.append(location);
                } else label_loc_str.append(" - " + location);
            }

            // With neither value present the view is made INVISIBLE, which keeps its space in the
            // layout, unlike GONE.
            if (label_loc_str != null) txtVW_acp_uesr_loc_opr.setText(label_loc_str);
            else txtVW_acp_uesr_loc_opr.setVisibility(View.INVISIBLE);

            txtVW_acp_user_name.setText(CAWObject.getName());
            btn_acp_unknown_number.setText("Call " + CAWObject.getNumber());

            try {
            /* banner ad */
                adView = (AdView) this.findViewById(R.id.adView);
                AdRequest adRequest = new AdRequest.Builder()
                        .build();
                adView.loadAd(adRequest);
            } catch (Exception e) {
            }

            /*send broadcast to launcher main activity to close */
            Intent intent = new Intent();
            // The intent has an action but no component or package, so any receiver registered for
            // that action gets it.
            intent.setAction(ConstObj.BR_ACTION_TAG_FINISH_LAUNCHERMAINACTIVITY);
            sendBroadcast(intent);

            try {

                // The photo is requested only for a link that is non-null and not blank; otherwise
                // the image view stays as inflated.
                if (CAWObject.getImgLink() != null && !CAWObject.getImgLink().trim().equals("")) {
                    user_image.setTag(CAWObject.getImgLink());
                    ImageLoader il = new ImageLoader(getApplicationContext());
                    il.DisplayImage(CAWObject.getImgLink(), this, user_image);
                }
            } catch (Exception m) {
            }

            if (CAWObject.getSpamFlag() == 1) {
                btn_mark_spam.setVisibility(View.GONE);
            }


        } catch (Exception e) {
        }

    }

    @Override
    protected void onStart() {
        super.onStart();
        try {
            // The analytics session opened here is closed in onStop, so the two calls stay paired
            // for each visible period.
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
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    protected void onDestroy() {
        // adView stays null if onCreate failed before findViewById, hence the check; the ad is
        // destroyed before the superclass call.
        if (adView != null) {
            try {
                adView.destroy();
            } catch (Exception e) {
            }
        }
        super.onDestroy();
    }

    /**
     * Handles clicks for the popup's buttons by switching on the view id; ids not listed do
     * nothing. Each branch reads the name and number from CAWObject at click time, not from the
     * views.
     */
    public void onViewClick(View parent_view) {

        int res_id = parent_view.getId();

        switch (res_id) {
            case R.id.btn_acp_label:
                try {
                    Intent intent = new Intent(this, LabelSelectActivity.class);
                    intent.putExtra("name", CAWObject.getName());
                    intent.putExtra("number", CAWObject.getNumber());
                    startActivity(intent);
                } catch (Exception k) {
                }
                break;
            case R.id.btn_acp_unknown_number:
                try {
                    unknown_number();
                } catch (Exception t) {

                }
                break;
            case R.id.btn_acp_save_number:
                try {
                    save_number();
                } catch (Exception t) {
                }
                break;
            case R.id.btn_acp_close_popup:
                finish();
                break;

            case R.id.btn_acp_mark_spam:
                try {
                    if (!Utils.isConnectedToInternet(getApplicationContext())) {
                        Utils.showToast(getApplicationContext(), "Please connect to internet to perform this action.", Toast.LENGTH_SHORT);
                    } else {

                        Intent intent = new Intent(this, SpamMarkActivity.class);
                        intent.putExtra("number", CAWObject.getNumber());

                        // The background request starts just before SpamMarkActivity opens and
                        // reports nothing back to this screen; both get the same number from
                        // CAWObject.
                        new MarkSpamTask().execute();

                        startActivity(intent);
                    }
                } catch (Exception e) {
                }
                break;
            case R.id.btn_acp_mark_block:
                try {
                    block_number();
                } catch (Exception e) {
                }
                break;

        }


    }


    private void block_number() {
        // "name" and "number" are the extras BlockNumberActivity reads in onCreate to prefill its
        // fields.
        Intent intent = new Intent(this, BlockNumberActivity.class);
        intent.putExtra("name", CAWObject.getName());
        intent.putExtra("number", CAWObject.getNumber());
        startActivity(intent);
    }

    private void save_number() {
        try {
            //show save screen
            Intent i = new Intent(ContactsContract.Intents.Insert.ACTION);
            // The contacts insert action with the contacts content type opens a new-contact editor
            // with name and phone prefilled. If no app handles it, the ActivityNotFoundException
            // is only logged.
            i.setType(ContactsContract.Contacts.CONTENT_TYPE);
            i.putExtra(ContactsContract.Intents.Insert.NAME, CAWObject.getName());
            i.putExtra(ContactsContract.Intents.Insert.PHONE, CAWObject.getNumber());
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(i);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    private void unknown_number() {
        // ACTION_CALL places the call at once rather than opening the dialer, and it needs the
        // CALL_PHONE permission. A refusal throws, and onViewClick's catch swallows it.
        Intent i = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + CAWObject.getNumber()));
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(i);

    }

    /**
     * String.valueOf turns null into the text "null", and the result is percent-encoded as UTF-8,
     * so "+91 98" becomes "%2B91+98". If the encoding is rejected, the raw text is returned.
     */
    private static String encodeParam(Object value) {
        String text = String.valueOf(value);
        try {
            return URLEncoder.encode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return text;
        }
    }

    private class MarkSpamTask extends AsyncTask<Void, Void, JSONObject> {

        @Override
        protected JSONObject doInBackground(Void... arg0) {

            Context cntx = getApplicationContext();

            HashMap<String, String> cellinfo_map = Utils.getCellInfo(cntx);

            // app_user_id falls back to DV_APP_USER_ID when the preference is missing and, being
            // an int, is not encoded. Every other value goes through encodeParam, and spam_flag is
            // fixed at 1.
            String uri = "app_user_id=" + app_prefs.getInt(ConstObj.AP_KEY_APP_USER_ID, ConstObj.DV_APP_USER_ID) + "&device_id=" + encodeParam(cellinfo_map.get("device_id")) + "&number=" + encodeParam(CAWObject.getNumber()) + "&spam_flag=1&package_name=" + encodeParam(getPackageName());

            JSONObject json = Utils.getJsonFromURL(getApplicationContext(), "https://api.example/call_tracker/mark_number_spam", uri);

            return json;
        }

    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onPause() {
        super.onPause();
    }
}
