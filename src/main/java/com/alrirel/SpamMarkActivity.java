package com.alrirel;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

/**
 * Tells the user that the number in the "number" extra was marked as spam.
 */
public class SpamMarkActivity extends Activity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The views exist only once the layout is set, so the texts are set after it.
		setContentView(R.layout.activity_spam_mark);
		((TextView) findViewById(R.id.txtvw_tbc_title_text)).setText(getString(R.string.title_spam_mark));
		((TextView) findViewById(R.id.txtvw_sm_message)).setText(getIntent().getStringExtra("number") + " has been marked as spam.");
	}

	/**
	 * Every clickable view closes the screen; the view is not checked.
	 */
	public void onViewClick(View v)
	{
		finish();
	}
}
