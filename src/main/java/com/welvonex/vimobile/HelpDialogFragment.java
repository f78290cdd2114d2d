/*
 * Builds the help dialog. It inflates the activity_help layout, wires up to three image buttons to
 * dial a phone number, compose an email or open a web page, and wraps the view in an AlertDialog
 * whose soft keyboard starts hidden. Each button gets a listener only when its condition holds: a
 * phone-capable device, a non-empty email resource or a non-empty website resource. Otherwise the
 * button stays without a click handler.
 */
package com.welvonex.vimobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;

public class HelpDialogFragment extends DialogFragment
{
	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
	}
	
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) 
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		LayoutInflater inflater = getActivity().getLayoutInflater();
		View rowLayout = inflater.inflate(R.layout.activity_help, null);

        ImageButton call = (ImageButton)rowLayout.findViewById(R.id.about_call_support);
		// On devices that Utils.isPhone rejects, the call button is left without a listener, so
		// tapping it does nothing.
		if(Utils.isPhone(getActivity()))
		{
	        call.setOnClickListener(new View.OnClickListener()
	        {
	        	@Override
	        	public void onClick(View v) 
	        	{
	        		// ACTION_CALL dials the number from the oem_phone resource directly rather
	        		// than opening the dialer for the user to confirm.
	        		Intent intent = new Intent("android.intent.action.CALL",Uri.parse("tel:" + getResources().getString(R.string.oem_phone)));
	        		getActivity().startActivity(intent);     
	        	}
	        });
		}

        final String emailAddress = getResources().getString(R.string.oem_email);
        // An empty email resource leaves the email button unwired.
        if(emailAddress != null && emailAddress.length() > 0)
        {
	        ImageButton email = (ImageButton)rowLayout.findViewById(R.id.about_email_support);
	        email.setOnClickListener(new View.OnClickListener()
	        {
	        	@Override
	        	public void onClick(View v)
	        	{
	        		// create a new intent
	        		Intent intent=new Intent(android.content.Intent.ACTION_SEND);
	        		// add the email to
	        		intent.putExtra(Intent.EXTRA_EMAIL, new String[]{ emailAddress });
	        		// add the subject
	        		intent.putExtra(Intent.EXTRA_SUBJECT, "Support Request");
	        		intent.setType("plain/text");
	        		startActivity(intent);
	        	}
	        });
        }
        
        String supportUrl = getResources().getString(R.string.oem_website);
        // The button is wired only when oem_website is non-empty, but the address opened on click
        // is read from oem_support_url.
        if(supportUrl != null && supportUrl.length() > 0)
        {
	        ImageButton online = (ImageButton)rowLayout.findViewById(R.id.about_video_support);
	        online.setOnClickListener(new View.OnClickListener()
	        {
	        	@Override
	        	public void onClick(View v)
	        	{
	        		String url = getResources().getString(R.string.oem_support_url);
	        		if(!url.startsWith("http://") && !url.startsWith("https://"))
	        			url = "http://" + url;
	        		Intent intent = new Intent("android.intent.action.VIEW",Uri.parse(url));
	        		startActivity(intent);
	        	}
	        });
        }
        
		builder.setView(rowLayout);

		AlertDialog alertDialog = builder.create();
		// Keeps the keyboard from opening when the dialog appears.
		alertDialog.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

		return alertDialog;
	}

	/**
	 * Returns an empty string for a null bundle or a missing key, never null.
	 */
	private String getParam(String key, Bundle b)
	{
		if (b == null) 
			return "";
		return b.getString(key) == null ? "" : b.getString(key);
	}
}
