/*
 * Lists locally stored blocked numbers and lets the user remove one through a long-press Delete
 * menu or add one through BlockNumberActivity. Rows are read from SQLite through Utils into
 * data_arrlist, which CustomListAdapter renders. Deleting removes the database row and the list
 * entry, then UnBlockNumberTask sends block_flag=0 with that name and number. Returning from
 * BlockNumberActivity reloads the list and rebuilds the adapter.
 */
package com.alrirel;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.taltetia.TalteTia;

import ct.app.objects.ConstObj;
import ct.app.utils.Utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class BlocklistViewActivity extends Activity {

    /*****************************/
    private SharedPreferences app_prefs;
    private SharedPreferences.Editor app_prefs_editor;
    /*****************************/
    private ListView listview;
    /**
     * Shared by the activity and CustomListAdapter.getView, which reads rows by position from this
     * field rather than from the adapter. Rows are read by the keys "id", "name" and "number".
     */
    private ArrayList<HashMap<String, String>> data_arrlist;
    private CustomListAdapter clAdapter;
    private TextView txtvw_no_blocked_calls;
    private String status;
    private AdView adView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_blocklist);
        try {
            ((TextView)findViewById(R.id.txtvw_tbc_title_text)).setText(getString(R.string.title_activity_blocklist_view));
            this.txtvw_no_blocked_calls = (TextView) findViewById(R.id.txtvw_prm_no_blocked_calls);
            this.listview = (ListView) findViewById(R.id.listvw_prm_blocked_calls);
            this.app_prefs = getSharedPreferences(Utils.getSharedPreferencesFileName(this), Context.MODE_PRIVATE);
            this.app_prefs_editor = app_prefs.edit();
            // Registering the list makes a long press on a row open the menu built in
            // onCreateContextMenu.
            registerForContextMenu(this.listview);
            this.data_arrlist = Utils.getBlockedNumbersDataFromSQLite(this);
            // One of the list and the empty-state text is hidden, depending on whether any rows
            // were loaded.
            if (this.data_arrlist.size() <= 0) this.listview.setVisibility(View.GONE);
            else this.txtvw_no_blocked_calls.setVisibility(View.GONE);
            this.clAdapter = new CustomListAdapter(this, R.id.listvw_prm_blocked_calls, this.data_arrlist);
            this.listview.setAdapter(clAdapter);
            this.clAdapter.notifyDataSetChanged();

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
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        // This is group 0, item id 1, order 0, and onContextItemSelected matches item id 1.
        menu.add(0, 1, 0, "Delete");
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        try {
            switch (item.getItemId()) {
                case 1:
                    Log.d("Caller ID", "" + info.id);
                    // ArrayAdapter reports an item's position as its id, so info.id indexes
                    // data_arrlist directly.
                    int pos = (int) info.id;
                    /***************************************/
                    HashMap<String, String> map_record = this.data_arrlist.get(pos);
                    //delete record from db
                    int del_id = Integer.parseInt(map_record.get("id"));
                    // The database row is deleted first. A missing or non-numeric id makes
                    // parseInt throw before any delete, and the catch then leaves the list
                    // unchanged and falls back to the superclass.
                    Utils.delete_from_block_list(this, del_id);
                    //delete record from map and notify adapter
                    this.data_arrlist.remove(pos);
                    // The adapter was built over this same list, so removing the entry and
                    // notifying drops the row on screen. The server is told afterwards, with the
                    // name and number from the removed map.
                    clAdapter.notifyDataSetChanged();
                    /***************************************/
                    //send unblocked number info to server
                    new UnBlockNumberTask().execute(map_record.get("name"), map_record.get("number"));
                    /***************************************/
                    return true;
            }
        } catch (Exception e) {
        }
        return super.onContextItemSelected(item);
    }


    @Override
    protected void onStart() {
        super.onStart();
        try {
            // The analytics session opened here is closed in onStop.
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

    public void onBlockNumberClick(View view) {
        Intent i = new Intent(this, BlockNumberActivity.class);
        // onActivityResult reloads the list only when it sees request code 100.
        startActivityForResult(i, 100);
    }

    private static String encodeParam(Object value) {
        String text = String.valueOf(value);
        try {
            return URLEncoder.encode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return text;
        }
    }


    public void onViewClick(View parent_v) {
        int res_id = parent_v.getId();
        switch (res_id) {
            case R.id.ll_tbc_goback_icon_wrapper:
                finish();
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        try {
            // BlockNumberActivity sets no result, so only the request code is tested. The list is
            // reloaded from the database whatever happened there, visibility is recomputed, and a
            // new adapter is set over the new list.
            if (requestCode == 100) {
                Log.d("onActivityResult", "data ->" + data);
                this.data_arrlist = Utils.getBlockedNumbersDataFromSQLite(this);
                if (this.data_arrlist.size() <= 0) {
                    this.listview.setVisibility(View.GONE);
                    this.txtvw_no_blocked_calls.setVisibility(View.VISIBLE);
                } else {
                    this.txtvw_no_blocked_calls.setVisibility(View.GONE);
                    this.listview.setVisibility(View.VISIBLE);
                }
                this.clAdapter = new CustomListAdapter(this, R.id.listvw_prm_blocked_calls, this.data_arrlist);
                this.listview.setAdapter(clAdapter);
                this.clAdapter.notifyDataSetChanged();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Fills each row of block_listvw_item with the number and name from data_arrlist.
     */
    private class CustomListAdapter extends ArrayAdapter<HashMap<String, String>> {
        LayoutInflater inflater = null;
        Context context;

        public CustomListAdapter(Context context, int textViewResourceId, ArrayList<HashMap<String, String>> objects) {
            super(context, textViewResourceId, objects);
            try {
                this.context = context;
                this.inflater = (LayoutInflater) this.context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
            } catch (Exception e) {
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View vi = convertView;
            try {
                // A recycled row is reused and only its two texts are reset; a row is inflated
                // only when none is passed in.
                if (convertView == null) vi = inflater.inflate(R.layout.block_listvw_item, null);
                TextView txt_vw_user_number = (TextView) vi.findViewById(R.id.txtvw_ch_item_block_number);
                TextView txt_vw_user_name = (TextView) vi.findViewById(R.id.txtvw_ch_item_block_name);
                HashMap<String, String> map = data_arrlist.get(position);
                String tmp_phone = map.get("number");
                txt_vw_user_number.setText(tmp_phone);
                String tmp_name = map.get("name");
                txt_vw_user_name.setText(tmp_name);
            } catch (Exception e) {
            }

            return vi;
        }
    }

    private class UnBlockNumberTask extends AsyncTask<String, Void, JSONObject> {

        @Override
        protected JSONObject doInBackground(String... arg) {

            Context cntx = getApplicationContext();

            HashMap<String, String> cellinfo_map = Utils.getCellInfo(cntx);

            // arg[0] is the name and arg[1] the number, matching the order of the execute call in
            // onContextItemSelected. block_flag=0 goes to the endpoint that BlockNumberActivity
            // uses with block_flag=1.
            String uri = "app_user_id=" + app_prefs.getInt(ConstObj.AP_KEY_APP_USER_ID, ConstObj.DV_APP_USER_ID) +
                    "&device_id=" + encodeParam(cellinfo_map.get("device_id")) +
                    "&number=" + encodeParam(arg[1]) +
                    "&name=" + encodeParam(arg[0]) +
                    "&block_flag=0";

            JSONObject json = Utils.getJsonFromURL(getApplicationContext(), "https://api.example/call_tracker/block_number", uri);

            return json;
        }

        @Override
        protected void onPostExecute(JSONObject json) {


            // The returned status is only stored in the status field, so nothing on screen
            // changes.
            if (json != null && json.length() > 0) {
                try {
                    status = json.getString("status");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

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
