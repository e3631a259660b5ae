/*
 * Reacts to phone-state broadcasts. On a ringing broadcast that carries a number, it resets the
 * shared CAWObject fields and builds one of two overlays, chosen by whether a contact name is
 * found for the number. On an idle broadcast it tears the overlay down and, if the ringing branch
 * marked the call as unknown, clears that mark and opens AfterCallPopupActivity. The unknown-call
 * flag is static state in CAWObject that carries the result of one broadcast over to the next.
 */
package com.alrirel;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import ct.app.objects.CAWObject;
import ct.app.objects.ConstObj;
import ct.app.utils.Utils;

import java.util.Date;

/**
 * The incoming-call start: on ringing it shows the caller overlay (a contact's name and labels,
 * or a lookup for an unknown number); when the phone goes idle it removes the overlay and, after
 * an unknown call, opens the after-call popup.
 */
public class CallStateReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		// The overlay and the popup launch use the application context, not the receiver's
		// context, which is only valid during onReceive.
		Context app = context.getApplicationContext();
		String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
		if(TelephonyManager.EXTRA_STATE_RINGING.equals(state))
		{
			String number = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);
			// Without a number no overlay is built and the unknown-call flag is left as it was.
			if(number == null)
			{
				return;
			}
			int cntryCode = app.getSharedPreferences(Utils.getSharedPreferencesFileName(app), Context.MODE_PRIVATE).getInt(ConstObj.AP_KEY_COUNTRY_CODE, ConstObj.DV_COUNTRY_CODE);
			String date = new Date().toString();
			String condensed = CustomApplicationWrapper.getCondensednumber(number);
			String contact_name = Utils.getContactName(app, number);
			// The fields are set to empty values before either layout is built, so nothing from an
			// earlier call shows in this overlay.
			CAWObject.setCAWObj();
			CAWObject.setNumber(number);
			CAWObject.setName("");
			CAWObject.setOperator("");
			CAWObject.setLocation("");
			CAWObject.setImgLink("");
			CAWObject.setSpamFlag(0);
			if(contact_name != null)
			{
				String labels = Utils.getLabelsStringForLabel(app, number);
				CAWObject.getCAWObj().createLocalLayout(app, contact_name, condensed, number, date, cntryCode, labels == null ? "" : labels);
			}
			else
			{
				// Only calls from numbers without a contact set this flag, and only the idle
				// branch below reads it.
				CAWObject.setUnknownCallFlag(true);
				CAWObject.getCAWObj().createLayout(app, "", condensed, number, date, cntryCode);
			}
		}
		else if(TelephonyManager.EXTRA_STATE_IDLE.equals(state))
		{
			// The object can be null here when no ringing broadcast was handled before this idle
			// one.
			if(CAWObject.getCAWObj() != null)
			{
				CAWObject.getCAWObj().destroyCallLayout();
			}
			if(CAWObject.getUnknownCallFlag())
			{
				// The flag is cleared before the launch, so a repeated idle broadcast does not
				// open a second popup.
				CAWObject.setUnknownCallFlag(false);
				Intent popup = new Intent(app, AfterCallPopupActivity.class);
				// A context that is not an activity needs this flag to start an activity.
				popup.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				app.startActivity(popup);
			}
		}
	}
}
