/*
 * Shows a coupon web page full screen, picking the coupon by the int "id" extra of the launching
 * intent. onCreate builds the whole view in code: a transparent RelativeLayout holding a WebView
 * that fills it, with a chrome client that keeps a modal loading dialog up while progress is below
 * 100 and a view client that toasts load errors. Loading starts before the layout becomes the
 * content view, and onDestroy detaches and destroys the WebView.
 */
package com.taltetia;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.Toast;

public class TalteTiaCouponActivity extends Activity {
	
	private WebView web_view;
	private RelativeLayout rl_wv_container;
	/**
	 * Set once in onCreate; it is 0 when the intent carries no "id" extra, and that 0 then goes
	 * into the page request.
	 */
	private int id;
	
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		/*----------getting coupon id from the intent---------*/
		id = getIntent().getIntExtra("id", 0);

		/*--------------Creating Relative Layout-----------*/
		rl_wv_container = new RelativeLayout(this);

		/*--------------Creating web view layout-----------*/
		web_view = new WebView(this);

		/*---------------Adding parameters to relative layout parameters---------*/
		RelativeLayout.LayoutParams rl_params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

		rl_wv_container.setLayoutParams(rl_params);
		rl_wv_container.setBackgroundColor(Color.TRANSPARENT);

		/*---------------Adding parameters to web view layout parameters---------*/
		RelativeLayout.LayoutParams wv_params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		wv_params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		web_view.setLayoutParams(wv_params);
        web_view.setScrollContainer(false);

		web_view.clearView();
		// Because the flag is true, disk-cached files are dropped along with memory ones, so the
		// coupon page is fetched again.
		web_view.clearCache(true);
		web_view.getSettings().setJavaScriptEnabled(true);
		web_view.setBackgroundColor(Color.WHITE);		
		// Window features have to be requested before setContentView, which is why this runs here
		// rather than after the layout is set.
		getWindow().requestFeature(Window.FEATURE_PROGRESS);
		web_view.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		
		// Kept in a final local so the anonymous clients can reach the activity, since inside them
		// this means the client object.
		final Activity activity = this;
        final ProgressDialog progressdialog = new ProgressDialog(activity);
		web_view.setWebChromeClient(new WebChromeClient() {
            public void onProgressChanged(WebView view, int progress) {
                // Every callback below 100 calls show again on the same dialog, so progress 10
                // then 60 keeps it up and 100 closes it.
                if(progress < 100)
                {
                	
					progressdialog.setCancelable(false);
					progressdialog.setCanceledOnTouchOutside(false);
		            progressdialog.setMessage("Please wait. Loading...");
		            progressdialog.show();
		            
                }
                if(progress == 100 && progressdialog != null && progressdialog.isShowing())
                {
					// Any exception from dismiss is printed rather than thrown out of the
					// callback.
					try {
						progressdialog.dismiss();
					} catch (Exception e) {
						e.printStackTrace();
					}
                }
            }
		});
		
		
		
		web_view.setWebViewClient(new WebViewClient()
		{

			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				Toast.makeText(activity, "Oops!! Something went wrong " + description, Toast.LENGTH_SHORT).show();
			}
		});
		
		/*--------creating url to load from id of coupon popup-------*/
		String url_to_load  = "https://www.feedback-service.example/mobile/coupon?id=" + id;
		web_view.loadUrl(url_to_load);

		rl_wv_container.addView(web_view);
		setContentView(rl_wv_container);
	}

	@Override
	protected void onDestroy() {
		// A WebView is taken out of its layout before it is destroyed.
		rl_wv_container.removeView(web_view);
		web_view.destroy();
		super.onDestroy();
	}
}
