/*
 * Checks EditText input for a name, an email address and a phone number. Each method trims the
 * text, then either sets an error message on the field or clears it with setError(null), and
 * returns true only when the check passes.
 */
package ct.app.utils;

import android.widget.EditText;

import java.util.regex.Pattern;

public class TextFieldsValidation {
	
	public static boolean isNameValid(EditText etxt) {
		boolean flag = false;
		try {
			String txt = etxt.getText().toString().trim();
			// Input of only spaces trims to "" and gets "Required!".
			if(txt == null || txt.equals("") || txt.length() == 0){
				etxt.setError("Required!");
			}
			else if(txt.length() < 5){
				etxt.setError("5-30 characters");
			}
			else {
				etxt.setError(null);
				flag = true;
			}
		} catch (ClassCastException e) {
			e.printStackTrace();
		}
		return flag;
	}
	
	public static boolean isEmailAddressValid(EditText etxt) {
		boolean flag = false;
		try {
			String txt = etxt.getText().toString().trim();
			if(txt == null || txt.equals("") || txt.length() == 0){
				etxt.setError("Required!");
			}
			else if(!Pattern.matches("^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$", txt)){
				etxt.setError("Invalid Email");
			}
			else {
				etxt.setError(null);
				flag = true;
			}
		} catch (ClassCastException e) {
			e.printStackTrace();
		}
		return flag;
	}
	
	public static boolean isNumberValid(EditText etxt) {
		boolean flag = false;
		try {
			String txt = etxt.getText().toString().trim();
			if(txt == null || txt.equals("") || txt.length() == 0){
				etxt.setError("Required!");
			}
			else if(txt.length() < 7){
				etxt.setError("Invalid number");
			}
			else {
				etxt.setError(null);
				flag = true;
			}
		} catch (ClassCastException e) {
			e.printStackTrace();
		}
		return flag;
	}
}
