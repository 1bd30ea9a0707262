/*
 * Shows the splash screen while the app configuration loads, and reports the result to the host
 * activity. onAttach stores the host as the ISplashscreenCommunicator. onCreateView inflates the
 * layout, and init wires up the views, applies styling and calls loadConfig. loadConfig creates
 * one MConfigSingleton, registers this fragment with setListener and reads the assets file. Its
 * callbacks move to the UI thread and call setupConfigSingleton. On failure the overlay can be
 * pulled to refresh, which posts a delayed retry through mRetryConfigHandler. onDestroy releases
 * the singleton, cancels any pending retry and restores the configured status bar color.
 */
package com.landaria.ui.fragments;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.landaria.R;
import com.landaria.config.entities.AppConfig;
import com.landaria.config.entities.ConfStyling;
import com.landaria.config.managers.MConfigSingletonBase;
import com.landaria.global.App;
import com.landaria.helpers.HActivityAction;
import com.landaria.helpers.HAnalytics;
import com.landaria.loginregister.HUser;
import com.landaria.ui.activities.LauncherActivity;
import com.landaria.ui.activities.LinkActivity;
import com.landaria.ui.activities.MainActivity;
import com.landaria.ui.config.managers.MConfigSingleton;
import com.landaria.ui.customviews.PageUnavailableOverlayView;
import com.landaria.ui.customviews.SlideProgressBar;
import com.landaria.ui.customviews.interfaces.SendEmailButtonListener;
import com.landaria.ui.fragments.interfaces.ICreateViewFragmentListener;
import com.landaria.ui.fragments.interfaces.ISplashscreenCommunicator;
import com.landaria.utils.UDebug;
import com.landaria.utils.UString;

public class SplashscreenFragment extends Fragment implements MConfigSingletonBase.IConfigSingletonSetupListener, SlideProgressBar.ISlideProgressBar, SendEmailButtonListener
{
	private static final String TAG = UString.makeTag(SplashscreenFragment.class);
	private       MConfigSingleton                     mConfigSingleton;
	/**
	 * Delay in milliseconds between a pull-to-refresh on the overlay and the retried load, so 1000
	 * waits one second.
	 */
	private final int                                  RETRY_CONFIG_DELAY    = 1000;
	/**
	 * init attaches this to the overlay. Each refresh hides the overlay at once and posts another
	 * retry; the success and failure handlers remove any retry still waiting.
	 */
	private       SwipeRefreshLayout.OnRefreshListener mRetryConfigLoading   = new SwipeRefreshLayout.OnRefreshListener()
	{
		@Override
		public void onRefresh()
		{
			if (config_unavailable_overlay != null)
			{
				config_unavailable_overlay.hideImmediately();
			}
			// postDelayed the retry config loader
			if (mRetryConfigHandler != null)
			{
				mRetryConfigHandler.postDelayed(mRetryConfigRunnable, RETRY_CONFIG_DELAY);
			}
		}
	};
	/**
	 * The no-argument Handler is bound to the Looper of the thread that constructs the fragment,
	 * so the retry runnable runs on that thread.
	 */
	private final Handler                              mRetryConfigHandler   = new Handler();
	/**
	 * activityListener is only assigned in onAttach, so this check stops a reload before the
	 * fragment has a host.
	 */
	private final Runnable                             mRetryConfigRunnable  = new Runnable()
	{
		@Override
		public void run()
		{
			if (activityListener != null)
			{
				loadConfig();
			}
		}
	};
	protected     View                                 frag_content_view;
	protected     SlideProgressBar                     progress_bar;
	protected     PageUnavailableOverlayView           config_unavailable_overlay;
	private       ImageView                            splashscreen_bg;
	private       ImageView                            splashscreen_logo;
	protected     TextView                             splash_text_view;
	
	@Nullable
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
	{
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		frag_content_view = inflater.inflate(R.layout.f_splashscreen, container, false);
		
		init(frag_content_view);
		
		// The splash screen forces a black status bar; onDestroy switches back to the configured
		// color.
		setStatusBarColor("#000000");
		
		// Only these two host types get the view-created callback, and both branches do the same
		// thing.
		if (getActivity() instanceof MainActivity)
		{
			((ICreateViewFragmentListener) getActivity()).onCreateViewFragmentComplete();
		} else if (getActivity() instanceof LinkActivity)
		{
			((ICreateViewFragmentListener) getActivity()).onCreateViewFragmentComplete();
		}
		
		// save error persist configurations from AppConfig singleton
		AppConfig.instance().error.writeValuesToPermanentStorage(getContext());
		
		return frag_content_view;
	}
	
	
	/**
	 * init and the config callbacks use this without a null check, so onAttach must run before
	 * onCreateView.
	 */
	protected ISplashscreenCommunicator activityListener;
	
	@Override
	public void onAttach(Context context)
	{
		super.onAttach(context);
		if (context instanceof ISplashscreenCommunicator)
		{
			activityListener = (ISplashscreenCommunicator) context;
		} else
		{
			// Fails as soon as the fragment attaches to a host that lacks the callbacks the whole
			// flow depends on.
			throw new ClassCastException(context.toString() + " must implement ISplashscreenCommunicator");
		}
	}
	
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// Uses the String overload, so an empty or unparsable configured color leaves the status
		// bar black.
		setStatusBarColor(AppConfig.instance().styling.statusBarColor);
		if (mConfigSingleton != null)
		{
			// Nulling the field after release means a later loadConfig builds a fresh singleton
			// instead of reusing a released one.
			mConfigSingleton.release();
			mConfigSingleton = null;
		}
		if (mRetryConfigHandler != null)
		{
			// Drops a retry still in the queue so it cannot call loadConfig after the fragment is
			// destroyed.
			mRetryConfigHandler.removeCallbacks(mRetryConfigRunnable);
		}
		AppConfig.instance();
	}
	
	/**
	 * Reports setup finished with true before reporting the flow finished, and cancels any queued
	 * retry first.
	 */
	@Override
	public void onConfigSingletonSetupSuccess()
	{
		// remove remote config loading runnable
		mRetryConfigHandler.removeCallbacks(mRetryConfigRunnable);
		
		// notify the activity on config singleton complete
		activityListener.onConfigSingletonSetupFinished(true);
		
		// notify the activity on splashscreen flow complete
		activityListener.onSplashscreenFlowFinished();
		
		App.timings.addSplit("splash screen is closed ");
	}
	
	@Override
	public void onMultiConfiguration(String multiConfigurationUrl)
	{
	
	}
	
	/**
	 * On failure the activity gets false and then flow-finished. The retry queue is cleared, so
	 * the overlay's pull-to-refresh is the only way to retry.
	 */
	@Override
	public void onConfigSingletonSetupFailed(MConfigSingletonBase.ConfigErrorType error)
	{
		// notify the activity on config singleton complete, with false value
		activityListener.onConfigSingletonSetupFinished(false);
		
		// notify the activity on splashscreen flow complete
		activityListener.onSplashscreenFlowFinished();
		
		// remove runnable from handler queue
		mRetryConfigHandler.removeCallbacks(mRetryConfigRunnable);
		
		String remoteUrlOverride = LauncherActivity.remoteUrlOverride;
		// A null override counts as empty so isEmpty cannot throw; the overlay is shown only when
		// no remote URL override is set.
		if (remoteUrlOverride == null)
		{
			remoteUrlOverride = "";
		}
		
		if (config_unavailable_overlay != null && remoteUrlOverride.isEmpty())
		{
			config_unavailable_overlay.showConfigUnavailable(getActivity(), error);
		}
	}
	
	@Override
	public void onProgressBarFinished()
	{
		activityListener.onProgressBarFinished();
	}
	
	@Override
	public void onSendEmailButtonClicked()
	{
		HActivityAction.startSendEmail(getActivity());
	}
	
	/**
	 * Catching NullPointerException covers calls made before onCreateView has assigned
	 * progress_bar. When navigation does not wait for content, the bar is hidden right after its
	 * progress is set.
	 */
	public void setProgress(int progress)
	{
		try
		{
			progress_bar.setProgress(progress);
			if (!AppConfig.instance().navigation.waitForContentToBeLoaded)
			{
				progress_bar.setVisibility(View.GONE);
			}
		} catch (NullPointerException npe)
		{
			npe.printStackTrace();
		}
	}
	
	/**
	 * Returns 0 until the view has been created.
	 */
	public int getProgress()
	{
		if (progress_bar != null)
		{
			return progress_bar.getProgress();
		}
		
		return 0;
	}
	
	public void finishLoadingImmediately()
	{
		if (progress_bar != null)
		{
			progress_bar.finishLoadingImmediately();
		}
	}
	
	public boolean isConfigUnavailableVisible()
	{
		return config_unavailable_overlay != null && config_unavailable_overlay.isVisible();
	}
	
	/**
	 * The window needs FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS for setStatusBarColor to take effect.
	 * Light colors get dark status bar icons. The dark branch sets the visibility to 0, which
	 * clears every system UI flag, not just the light-bar flag.
	 */
	protected void setStatusBarColor(int color)
	{
		Window window = getActivity().getWindow();
		
		// let the window draw the system bar backgrounds
		window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
		// finally change the color
		window.setStatusBarColor(color);
		if (isColorLight(color))
		{
			getActivity().setTheme(R.style.StatusBarTextDark);
			window.getDecorView()
			      .setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
		} else
		{
			getActivity().setTheme(R.style.StatusBarTextLight);
			window.getDecorView()
			      .setSystemUiVisibility(0);
		}
	}
	
	/**
	 * Missing strings are skipped, and parse errors are logged, so the status bar keeps its
	 * current color.
	 */
	protected void setStatusBarColor(String colorHex)
	{
		if (UString.stringExists(colorHex))
		{
			try
			{
				setStatusBarColor(Color.parseColor(colorHex));
			} catch (IllegalArgumentException | StringIndexOutOfBoundsException e)
			{
				Log.e(TAG, "Could not parse status bar hex color: " + colorHex + "  " + e.getMessage());
				UDebug.printExceptionStackTrace(e);
			}
		}
	}
	
	/**
	 * Weighted luminance turned into darkness from 0 to 1. For gray 128 the darkness is 1 -
	 * 128/255 ≈ 0.498, which counts as light; for gray 127 it is ≈ 0.502, which counts as dark.
	 */
	private boolean isColorLight(int color)
	{
		double darkness = 1 - (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255;
		if (darkness < 0.5)
		{
			return true; // It's a light color
		} else
		{
			return false; // It's a dark color
		}
	}
	
	/**
	 * Called from onCreateView; it reads activityListener, so the fragment must already be
	 * attached.
	 */
	private void init(View view)
	{
		progress_bar = view.findViewById(R.id.splashscreen_progress_bar);
		config_unavailable_overlay = view.findViewById(R.id.page_unavailable_overlay_content_view);
		splash_text_view = view.findViewById(R.id.splashscreen_text);
		
		// retry loading the config on refresh
		config_unavailable_overlay.setRefreshListener(mRetryConfigLoading);
		
		// create the listener to send email (support request)
		config_unavailable_overlay.setSendEmailButtonListener(this);
		
		// setup bg image and logo
		splashscreen_bg = view.findViewById(R.id.splashscreen_bg);
		splashscreen_logo = view.findViewById(R.id.splashscreen_logo);
		
		// Clears the logo and background image and paints the background black instead.
		if (LauncherActivity.isAppRunInAppetize)
		{
			splashscreen_logo.setImageDrawable(null);
			
			splashscreen_bg.setBackgroundColor(getResources().getColor(R.color.black));
			splashscreen_bg.setImageDrawable(null);
		}
		
		// hide the progress bar when there is no need to wait for content
		if (!MConfigSingletonBase.shouldWaitForContent(getActivity()))
		{
			progress_bar.setVisibility(View.GONE);
		}
		
		// When the host refuses the progress bar, the bar keeps its layout colors and gets no
		// progress listener, so onProgressBarFinished is never forwarded.
		if (activityListener.canDisplayProgressBar())
		{
			// set progress bar colors
			ConfStyling styling = AppConfig.instance().styling;
			int         activeColor;
			if (UString.stringExists(styling.splashScreenLoadingProgressColor))
			{
				// A malformed configured color makes Color.parseColor throw here, and nothing in
				// this method catches it.
				activeColor = Color.parseColor(styling.splashScreenLoadingProgressColor);
			} else
			{
				// With no configured colors, the light theme gives white progress on a black
				// track, and any other theme gives black on white.
				if (ConfStyling.TAndroidTheme.LIGHT.isOfType(AppConfig.instance().styling.androidTheme))
				{
					activeColor = Color.WHITE;
				} else
				{
					activeColor = Color.BLACK;
				}
			}
			progress_bar.setProgressColor(activeColor);
			
			int backgroundColor;
			if (UString.stringExists(styling.splashScreenLoadingBackgroundColor))
			{
				backgroundColor = Color.parseColor(styling.splashScreenLoadingBackgroundColor);
			} else
			{
				if (ConfStyling.TAndroidTheme.LIGHT.isOfType(AppConfig.instance().styling.androidTheme))
				{
					backgroundColor = Color.BLACK;
				} else
				{
					backgroundColor = Color.WHITE;
				}
			}
			progress_bar.setBackgroundColor(backgroundColor);
			
			// set the progress listener
			progress_bar.setProgressListener(this);
			
			// set config auth message
			if (UString.stringExists(AppConfig.instance().login.loginSuccessMessage))
			{
				splash_text_view.setText(AppConfig.instance().login.loginSuccessMessage);
			}
		}
		
		// INVISIBLE rather than GONE keeps the text's layout space when no user is logged in.
		if (HUser.instance()
		         .isLoggedIn())
		{
			splash_text_view.setVisibility(View.VISIBLE);
		} else
		{
			splash_text_view.setVisibility(View.INVISIBLE);
		}
		
		// load the config
		loadConfig();
	}
	
	/**
	 * Does nothing when the host says the singleton cannot load yet. Retries reuse the existing
	 * singleton, and the listener is set only when the singleton is created.
	 */
	public void loadConfig()
	{
		if (activityListener.canLoadSingleton())
		{
			FragmentActivity activity = getActivity();
			if (mConfigSingleton == null)
			{
				mConfigSingleton = new MConfigSingleton(activity);
				mConfigSingleton.setListener(this);
			}
			
			try
			{
				HAnalytics.instance()
				          .safeLog("loadConfig :: mConfigSingleton = [" + mConfigSingleton + "]");
				
			} catch (Exception e)
			{
				e.printStackTrace();
			}
			
			// setup config based on setup status (loaded once from remote or not)
			mConfigSingleton.getAssetsFile(new MConfigSingletonBase.IConfigSingletonSetupListener()
			{
				@Override
				public void onMultiConfiguration(final String multiConfigurationUrl)
				{
					// Like the other callbacks, this one is dropped once the activity is gone.
					if (getActivity() != null)
					{
						getActivity().runOnUiThread(new Runnable()
						{
							@Override
							public void run()
							{
								activityListener.onMultiConfiguration(multiConfigurationUrl);
							}
						});
					}
				}
				
				@Override
				public void onConfigSingletonSetupSuccess()
				{
					// Records a timing split when the local config is ready, before remote setup
					// starts.
					App.timings.addSplit("get local config (not blocking) ");
					
					// hide the progress bar when there is no need to wait for content
					if (!MConfigSingletonBase.shouldWaitForContent(getActivity()))
					{
						progress_bar.setVisibility(View.GONE);
					}
					
					try
					{
						HAnalytics.instance()
						          .safeLog("onConfigSingletonSetupSuccess :: mConfigSingleton = [" + mConfigSingleton + "]");
					} catch (Exception e)
					{
						e.printStackTrace();
					}
					
					
					// continue the setup on the UI thread while the activity is available
					if (getActivity() != null)
					{
						getActivity().runOnUiThread(new Runnable()
						{
							@Override
							public void run()
							{
								try
								{
									HAnalytics.instance()
									          .safeLog("onConfigSingletonSetupSuccess.runOnUiThread :: mConfigSingleton = [" + mConfigSingleton + "]");
								} catch (Exception e)
								{
									e.printStackTrace();
								}
								if (mConfigSingleton != null)
								{
									// If the bypass flag is unset (default false) and a remote
									// load has happened before, pass whether a remote URL override
									// exists. Otherwise, for example on the first launch, pass
									// true.
									if (!mConfigSingleton.getBypassLocalConfigValueFromPersist(getActivity(), false) && mConfigSingleton.haveLoadedRemoteAtLeastOnce(getActivity()))
									{
										mConfigSingleton.setupConfigSingleton(UString.stringExists(LauncherActivity.remoteUrlOverride));
									} else
									{
										mConfigSingleton.setupConfigSingleton(true);
									}
								}
							}
						});
					}
				}
				
				@Override
				public void onConfigSingletonSetupFailed(MConfigSingletonBase.ConfigErrorType error)
				{
					if (getActivity() != null)
					{
						getActivity().runOnUiThread(new Runnable()
						{
							@Override
							public void run()
							{
								// Sends asset failures through the fragment's own failure handler,
								// so the activity is notified and the overlay shown the same way.
								SplashscreenFragment.this.onConfigSingletonSetupFailed(error);
							}
						});
					}
				}
			});
		}
	}
	
	
}
