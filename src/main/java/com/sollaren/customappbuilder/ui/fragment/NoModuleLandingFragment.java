/*
 * The fragment keeps its host activity as a MainActivityInterface from attach onward, and both
 * button listeners just forward their clicks to that host, which does the navigation and the
 * logout itself.
 */
package com.sollaren.customappbuilder.ui.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.sollaren.customappbuilder.ui.activity.MainActivityInterface;
import com.att.workforcemanager.R;

/**
 * Screen shown after login when the user has no modules: a message, and buttons to open About or
 * to log out.
 */
public class NoModuleLandingFragment extends BaseFragment {

	private MainActivityInterface fragmentInterface;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// Throws ClassCastException if the host activity does not implement MainActivityInterface;
		// attach runs before onCreateView, so this field is set before any button can be clicked.
		fragmentInterface = (MainActivityInterface) activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_no_module_landing, container, false);

		view.findViewById(R.id.landing_button_about).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				fragmentInterface.displayAbout();
			}
		});

		view.findViewById(R.id.landing_button_logout).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				fragmentInterface.logout();
			}
		});

		return view;
	}
}
