package com.landaria.ui.fragments.interfaces;

/**
 * Communication layer to their respective parent activities
 */
public interface ISplashscreenCommunicator extends ICommunicatorBase {

	/**
	 * Tells the splash screen whether it may show progress.
	 */
	boolean canDisplayProgressBar();

	boolean canLoadSingleton();
	
	void onProgressBarFinished();
	
	/**
	 * Called when more than one configuration exists, with the configuration selection URL.
	 */
	void onMultiConfiguration(String configurationSelectionUrl);
	
	/**
	 * The result tells whether the configuration setup succeeded.
	 */
	void onConfigSingletonSetupFinished(boolean result);

	void onSplashscreenFlowFinished();
}
