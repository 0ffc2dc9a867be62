package com.sollaren.customappbuilder.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.att.workforcemanager.R;

/**
 * Screen shown while a logout is in progress. It has no controls: the host replaces it with the
 * login screen when the logout completes.
 */
public class LogoutFragment extends BaseFragment {

	public static LogoutFragment newInstance() {
		return new LogoutFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_logout, container, false);
	}
}
