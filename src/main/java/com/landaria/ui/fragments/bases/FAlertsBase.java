package com.landaria.ui.fragments.bases;

import androidx.fragment.app.Fragment;

import com.landaria.interfaces.IOnBackPressed;

/**
 * Provides base implementation for Alerts fragment
 */
public abstract class FAlertsBase extends Fragment implements IOnBackPressed {

	/**
	 * Returning false lets the activity handle the back press.
	 */
	public boolean onBackPress() {

		// By default, no action on back pressed skips to the activity
		return false;
	}
}
