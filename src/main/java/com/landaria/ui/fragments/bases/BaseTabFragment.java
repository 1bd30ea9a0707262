/*
 * Base class for the app's tab fragments that ties login-state tracking to the fragment lifecycle.
 * When MLogin reports connect enabled, onCreate builds an HLoginState seeded with the current
 * HUser login flag. onStart registers the fragment as an MLogin observer and onStop removes it.
 * While the fragment is started, update forwards login notifications to the handler, and onResume
 * has the handler check against HUser. onAttach requires the host activity to implement
 * IMainCommunicator. The remaining hooks are no-op defaults for subclasses to override.
 */
package com.landaria.ui.fragments.bases;

import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.landaria.interfaces.IOnBackPressed;
import com.landaria.loginregister.HLoginState;
import com.landaria.loginregister.HUser;
import com.landaria.loginregister.ILoginStateChanged;
import com.landaria.loginregister.MLogin;
import com.landaria.ui.fragments.interfaces.IMainCommunicator;
import com.landaria.ui.tabbar.TabItemType;

import java.util.Observable;
import java.util.Observer;

public abstract class BaseTabFragment extends Fragment implements IOnBackPressed, ILoginStateChanged, Observer {

	protected IMainCommunicator activityListener;
	protected HLoginState loginStateHandler;

	protected TabItemType tabItemAnchor;
	/**
	 * Boxed Boolean that starts at false. It is only touched through isTabReloadedStatus and
	 * setTabReloadedStatus, which unbox and box it.
	 */
	private Boolean reloadStatus = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		// Call is necessary
		super.onCreate(savedInstanceState);

		// With connect disabled the handler stays null, so both onResume and update skip login
		// handling.
		if (MLogin.instance().isConnectEnabled())
			loginStateHandler = new HLoginState(HUser.instance().isLoggedIn());
	}

	@Override
	public void onStart() {

		// Call is necessary
		super.onStart();

		// Register to MLogin notification
		if (MLogin.instance().isConnectEnabled())
			MLogin.instance().addObserver(this);
	}

	@Override
	public void onResume() {

		// Call is necessary
		super.onResume();

		// Runs on every resume. No MLogin notifications reach this fragment between onStop and
		// onStart, so this check against HUser is the point where state changed while stopped can
		// be handled.
		if (loginStateHandler != null)
			loginStateHandler.handleStateChangeWithHUserIfNecessary(getActivity(), this);
	}

	@Override
	public void onStop() {

		// Call is necessary
		super.onStop();

		// Mirrors the registration in onStart, so MLogin stops notifying the fragment and drops
		// its reference once it is no longer started.
		if (MLogin.instance().isConnectEnabled())
			MLogin.instance().deleteObserver(this);
	}

	@Override
	public void onAttach(Context context) {

		// Call is necessary
		super.onAttach(context);

		// Communication setup
		if (!(context instanceof IMainCommunicator))
			throw new ClassCastException(context.toString() + " must implement IMainCommunicator");

		// onAttach runs before onCreate, so activityListener is set for the rest of the lifecycle.
		// A host that does not implement the interface fails here with a ClassCastException.
		activityListener = (IMainCommunicator) context;
	}

	// Observer Methods
	// =============================================================================================

	// Login state changes update in fragment
	// ---------------------------------------------------------------------------------------------
	@Override
	public void update(Observable observable, Object data) {

		// Only Boolean payloads from MLogin are handled. Any other observable or payload type is
		// ignored.
		if (observable instanceof MLogin && data instanceof Boolean) {

			if (loginStateHandler != null)
				loginStateHandler.handleStateChangeIfNecessary(getActivity(), (Boolean) data, this);
		}
	}

	/**
	 * Zero by default, meaning the tab reports no history unless a subclass overrides this.
	 */
	public int getHistorySize() {

		return 0;
	}

	public void onNewTabContentSelected(Fragment fragment) {
		//Blank
	}

	public void onTabBarStateChanged(int scrollingState, int topMargin,
			int tabBarHeightWithoutShadow, int shadowHeight, boolean fullShow) {
		//Blank
	}

	public void startUrlLoading() { // Blank
	}

	public String getUrlForWebView() { // Returns null in base class
		return null;
	}

	public void shouldStartUrlLoadingOnInit() {
		// Blank
	}

	public void markAsFirst() {
		// Blank
	}

	public void reloadTab(){
		// Blank
	}

	public boolean isTabReloadedStatus() {
		return reloadStatus;
	}

	public void setTabReloadedStatus(boolean status) {
		this.reloadStatus = status;
	}

	// User actions
	// =============================================================================================

	// Implementation of IOnBackPressed interface
	// ---------------------------------------------------------------------------------------------
	@Override
	public boolean onBackPress() {

		// By default, no action on back pressed skips to the Activity
		return false;
	}

	/**
	 * The handler receives this fragment as its callback, so subclasses override this to react to
	 * login changes.
	 */
	@Override
	public void onLoginStateChanged(boolean isLoggedIn) {
		// Blank
	}

	public abstract boolean hasTopbar();
	public abstract boolean hasBackButtonOnTopbar();

	protected void reloadWebView() { // Blank

	}
}
