/*
 * Shows a feedback page full screen for the int "usability_id" extra of the launching intent, with
 * an "X" button at the top right that closes the activity. onCreate builds everything in code: a
 * transparent RelativeLayout holding a WebView that fills it plus the button, a chrome client
 * keeping a modal loading dialog up while progress is below 100, and a view client that toasts
 * load errors. The page starts loading before the layout is set as the content view.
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
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.Toast;

public class TalteTiaFeedbackActivity extends Activity {
	
	private WebView web_view;
	private Button btn_close;
	private RelativeLayout rl_wv_container;
	/**
	 * It is 0 when the intent has no "usability_id" extra, and that 0 then goes into the page
	 * request.
	 */
	private int usability_id;
	
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		/*----------getting usability id from the intent---------*/
		usability_id = getIntent().getIntExtra("usability_id", 0);

		/*--------------Creating Relative Layout-----------*/
		rl_wv_container = new RelativeLayout(this);

		/*--------------Creating web view layout-----------*/
		web_view = new WebView(this);

		/*--------------Creating close button-----------*/
		btn_close = new Button(this);

		/*---------------Adding parameters to relative layout parameters---------*/
		RelativeLayout.LayoutParams rl_params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

		rl_wv_container.setLayoutParams(rl_params);
		rl_wv_container.setBackgroundColor(Color.TRANSPARENT);

		/*---------------Adding parameters to web view layout parameters---------*/
		RelativeLayout.LayoutParams wv_params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT); 
		wv_params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		web_view.setLayoutParams(wv_params);
        web_view.setScrollContainer(false);

        web_view.setBackgroundColor(Color.WHITE);
        web_view.clearView();
		// With true, disk-cached files are dropped too, so the page is fetched anew.
		web_view.clearCache(true);
		web_view.getSettings().setJavaScriptEnabled(true);		
		// This is requested before setContentView below, as window features must be.
		getWindow().requestFeature(Window.FEATURE_PROGRESS);
		web_view.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		

		// A final local lets the anonymous clients reach the activity, since this inside them
		// means the client object.
		final Activity activity = this;
        final ProgressDialog dialog = new ProgressDialog(this);
		web_view.setWebChromeClient(new WebChromeClient() {
            public void onProgressChanged(WebView view, int progress) {
                // Each callback below 100 calls show on the one dialog, so progress 30 keeps it up
                // and 100 dismisses it.
                if(progress < 100)
                {
                	
					dialog.setCancelable(false);
					dialog.setCanceledOnTouchOutside(false);
		            dialog.setMessage("Please wait. Loading...");
		            dialog.show();
		            
                }
                if(progress == 100 && dialog != null && dialog.isShowing())
                {
                	// A failing dismiss is printed instead of ending the callback with an
                	// exception.
                	try {
						dialog.dismiss();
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
		
		/*--------creating url to load from id of feedback popup-------*/
		String url_to_load  = "https://www.feedback-service.example/mobile/feedback?id=" + usability_id;
		web_view.loadUrl(url_to_load);
		
		
		/*---Params for Close button--*/
		RelativeLayout.LayoutParams btn_params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);        
		// Together the two rules pin the button to the top right corner, over the full-size
		// WebView.
		btn_params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		btn_params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		btn_close.setLayoutParams(btn_params);
		btn_close.setText("X");

		btn_close.setOnClickListener(new Button.OnClickListener() {
		public void onClick(View v) {
			   // This ends only this activity, which returns to the screen below it in the back
			   // stack.
			   finish();
		  }
		});
		
		// The close button is added after the WebView, so it is drawn on top.
		rl_wv_container.addView(web_view);
		rl_wv_container.addView(btn_close);
		setContentView(rl_wv_container);
	}
}
