package com.landaria.ui.fragments.interfaces;

/**
 * Callback for when a fragment's view creation has completed
 */

public interface ICreateViewFragmentListener {

	/**
	 * Called once the fragment's view has been created.
	 */
	void onCreateViewFragmentComplete();

}
