/*
 * Third intro page whose skip button stores true under Constants.FirstTime, opens LoginActivity
 * and finishes the hosting activity, so pressing Back from the login screen does not return to the
 * intro.
 */
package stn.akj.app.sama.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import stn.akj.app.sama.R;
import stn.akj.app.sama.activities.LoginActivity;
import stn.akj.app.sama.constants.Constants;

public class Intro_third_fragment extends Fragment
{

	private View rootview;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		View rootview = inflater.inflate(R.layout.fragment_intro_third_fragment, container, false);
		final Activity mActivity= getActivity();
		// The preference file is named after the app_name string resource; other code must open
		// the same name and mode to read the flag.
		final SharedPreferences prefeMain = mActivity.getSharedPreferences(getString(R.string.app_name), Context.MODE_PRIVATE);
		TextView btn_skip = (TextView) rootview.findViewById(R.id.btn_skip);
		btn_skip.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View arg0)
			{
				// apply() updates memory at once and writes to disk in the background, so later
				// reads see the flag before the login screen starts.
				prefeMain.edit().putBoolean(Constants.FirstTime, true).apply();
				Intent i = new Intent(mActivity, LoginActivity.class);
				startActivity(i);
				mActivity.finish();

			}
		});
		return rootview;
	}
}
