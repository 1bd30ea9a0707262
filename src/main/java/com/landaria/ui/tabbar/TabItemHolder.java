/*
 * Wraps one tab of a tab bar: its button (icon and label) and its content container, both inflated
 * from view stubs passed to the constructor. When tab info is present, setup inflates both stubs,
 * asks the callback to fill the content for this tab type, then configures icon, label, click
 * forwarding and ripple, in that order. Clicks are handed to the callback along with the holder
 * itself. Selection sets the button's activated state and shows or hides the content, while the
 * content's bottom padding follows the measured tab bar height.
 */
package com.landaria.ui.tabbar;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.RippleDrawable;
import android.util.Log;
import android.view.View;
import android.view.ViewStub;
import android.widget.TextView;

import com.landaria.R;
import com.landaria.cache.HRemoteImageCache;
import com.landaria.config.entities.AppConfig;
import com.landaria.config.entities.ConfStyling;
import com.landaria.config.entities.ConfTabItem;
import com.landaria.ui.customviews.TintableImageView;
import com.landaria.ui.fonts.Font;
import com.landaria.ui.fonts.HFonts;
import com.landaria.utils.Dimensions;
import com.landaria.utils.UMisc;
import com.landaria.utils.UString;
import com.landaria.utils.UViews;
import com.squareup.picasso.Picasso;

import java.io.File;

public class TabItemHolder implements View.OnClickListener {
	
	private final String TAG = UString.makeTag( TabItemHolder.class );

	private Context mCtx;
	private ITabItemsClickListener mCallback;

	private ConfTabItem mTabInfo;

	private TextView tab_item_icon_tv;
	private TintableImageView tab_item_icon_iv;
	private TextView tab_item_label;

	/**
	 * Null when the holder was built without tab info, because setup then inflates nothing.
	 */
	public View tab_item;
	/**
	 * Container shown or hidden by setSelection and padded by setContentHeight.
	 */
	private View tab_content;

	/**
	 * Passed to the callback when content is set, and gives the content frame id.
	 */
	private TabItemType mCurTabItemType;
	private ViewStub tabItemViewStub;
	private ViewStub tabContentViewStub;
	/**
	 * Shared tint applied to the image icon, the font icon text and the label.
	 */
	private ColorStateList mColorStateList;

	private  TabItemHolder() {}

	public TabItemHolder( Context ctx, ITabItemsClickListener callback, ViewStub tabItemViewStub, ViewStub tabContentViewStub,
						  ConfTabItem tabInfo, ColorStateList colorStateList, TabItemType tabType ) {
		mCtx = ctx;
		mCallback = callback;
		this.tabItemViewStub = tabItemViewStub;
		this.tabContentViewStub = tabContentViewStub;
		mTabInfo = tabInfo;
		mColorStateList = colorStateList;
		mCurTabItemType = tabType;

		// Setup runs inside the constructor, so both stubs must still be uninflated; an Android
		// ViewStub can be inflated only once.
		setup();
	}

	//////////////////////////
	///       CALLBACK	   ///
	//////////////////////////

	@Override
	public void onClick(View v) {
		// The callback is optional; without it a click does nothing beyond the view's own
		// behaviour.
		if( mCallback != null )
			mCallback.onTabItemClicked( this );
	}

	public ConfTabItem getTabInfo() {
		return mTabInfo;
	}


	//////////////////////////
	///      GETTERS	   ///
	//////////////////////////
	
	public TabItemType getTabType() {
		return mCurTabItemType;
	}

	public void setSelection( boolean isSelected )
	{
		if( tab_item != null ) {
			tab_item.setActivated( isSelected );
		}

		// A holder built without tabInfo has no content to show or hide.
		if( isSelected && tab_content != null ) {
			// bringToFront moves the content to the top of its parent's drawing order, so it draws
			// above that parent's other children.
			tab_content.bringToFront();
			tab_content.setVisibility(View.VISIBLE);
		}
		else if( tab_content != null ) {
			// INVISIBLE hides the content but keeps its layout space.
			tab_content.setVisibility( View.INVISIBLE );
		}
	}
	
	public boolean getIsSelected() {
		// Returns false when no button was inflated.
		return tab_item != null && tab_item.isActivated();
	}

	public void onTabBarHeightMeasured( int tabBarHeight  )
	{
		// With an auto-hiding tab menu, the content padding is left as it is.
		if( !AppConfig.instance().tab.autoHideTabMenu ) {		
			final boolean addShadowHeight 	= true;
			setContentHeight( tabBarHeight, addShadowHeight );
		}
		
	}
	
	/**
	 * Marks the tab as activated, optionally simulating a user click on it first.
	 * @param performClick <b>true</b> - to simulate a click on the tab item before activating it <br><b>false</b> - to only activate the tab item
	 */
	public void selectTab( boolean performClick ) {
		if( performClick ) {
			System.out.println( "TAB ITEM CLICKED :: selectTab()" +  getTabType() );		
			UViews.simulateClick( tab_item );
		}
		// Activation happens whether or not a click was simulated.
		tab_item.setActivated( true );
		
	}
	
	public void deselectTab() {
		tab_item.setActivated( false );
	}

	
	public void setContentHeight( int tabBarHeight, boolean addShadowHeight ) {
		if( addShadowHeight ) {
			// Padding leaves room for the bar minus its shadow, e.g. a 56 px bar with a 4 px
			// shadow gives 52 px; the result is negative if the shadow dimension exceeds the bar
			// height.
			int tabContentMinPaddingBottom = tabBarHeight - mCtx.getResources().getDimensionPixelSize( R.dimen.tab_bar_shadow_height );
			UViews.setDimensions( tab_content, new Dimensions().bottomPadding( tabContentMinPaddingBottom) );
		}
		else {
			UViews.setDimensions( tab_content, new Dimensions().bottomPadding( 0 ) );
		}
	}
	
	
	//////////////////////////
	///        SETUP	   ///
	//////////////////////////

	private void setup() {
		// Views must be inflated before the other steps, since each of them uses the inflated
		// views.
		if( mTabInfo != null ) {
			inflateViewStub();
			setTabContent();
			setIcon();
			setLabel();
			setClickListener();
			setBackgroundRipple();
		}
	}

	private void inflateViewStub() {
		// Tab item (icon font, icon image & label)  
		tab_item = tabItemViewStub.inflate();
		tab_item_icon_tv = tab_item.findViewById( R.id.tab_bar_item_icon_tv );
		tab_item_icon_iv = tab_item.findViewById( R.id.tab_bar_item_icon_iv );
		tab_item_label = tab_item.findViewById( R.id.tab_bar_item_label );

		// Tab container
		tab_content = tabContentViewStub.inflate();
		tabContentViewStub.setId( mCurTabItemType.tabContentFrameLayoutId );
	}
	
	private void setTabContent(){
		if( mCallback != null )
			mCallback.setTabContentForTabType( mCurTabItemType, mTabInfo );
	}

	private void setIcon() {
		// 1. Icon URL (highest priority)
		if( UString.stringExists( mTabInfo.iconURL ) ) {

			// The URL case still fills the text view with a default font icon, and its measured
			// size later sizes the image.
			HFonts.setFont( tab_item_icon_tv, Font.ICON_FONT_AWESOME_OLD );
			setIconFontToTV( tab_item_icon_tv, "fahome" ); // default FontAwesome icon
			tab_item_icon_iv.setVisibility( View.VISIBLE );
			tab_item_icon_iv.setColorFilter( mColorStateList );

			// Waits for the pre-draw pass so the text view has a measured width and height to
			// resize the image to.
			UViews.waitForOnPreDraw( tab_item_icon_tv, new UViews.IOnPreDrawListener() {

				@Override
				public void onPreDraw( View view ) {
					// try to load image from cache first
					String iconMD5 = UMisc.md5( mTabInfo.iconURL );
					File iconFile = HRemoteImageCache.getIconFilePath( mCtx, iconMD5 );
					if( iconFile != null && iconFile.exists() ) {
						Log.d( TAG, "Loaded icon from CACHE :: " + iconFile.getAbsolutePath() );
						int width = tab_item_icon_tv.getWidth();
						int height = tab_item_icon_tv.getHeight();
						// Fixed fallback dimensions are used when the view has no positive size
						// yet.
						if( width <= 0 ) { width = 338; }
						if( height <= 0 ) { height = 91; }

						// centerInside fits the image inside the box while keeping its aspect
						// ratio; noFade shows it without a fade-in.
						Picasso.with(mCtx).load(iconFile).resize(width, height).centerInside().noFade().into(tab_item_icon_iv);
					}
					// otherwise load from the URL, only if the tab menu is shown
					else if( AppConfig.instance().tab.showTabMenu ) {
						int width = tab_item_icon_tv.getWidth();
						int height = tab_item_icon_tv.getHeight();
						if( width <= 0 ) { width = 338; }
						if( height <= 0 ) { height = 91; }

						Picasso.with(mCtx).load(mTabInfo.iconURL).resize(width, height).centerInside().noFade().into(tab_item_icon_iv);
					}
				}
			});
		}
		// 2. icon font name (second priority)
		else if( UString.stringExists( mTabInfo.iconFontName ) ) {
			// Normalises the name in place on the config object, so later readers see the trimmed
			// lower-case form.
			mTabInfo.iconFontName = mTabInfo.iconFontName.trim().toLowerCase();
			HFonts.setFont( tab_item_icon_tv, mTabInfo.iconFontName );
			// The icon is made visible and tinted only when a matching string resource exists.
			if( setIconFontToTV( tab_item_icon_tv, mTabInfo.iconFontName) ) {
				tab_item_icon_tv.setVisibility( View.VISIBLE );
				tab_item_icon_tv.setTextColor( mColorStateList );
			}
		}
		// 3. iconFont (third priority)
		else if( UString.stringExists( mTabInfo.iconFont ) ) {
			if( mTabInfo.iconFontName != null )
				mTabInfo.iconFontName = mTabInfo.iconFontName.trim().toLowerCase();
			// The raw iconFont text is shown as it is, without a resource lookup.
			tab_item_icon_tv.setText( mTabInfo.iconFont );
			tab_item_icon_tv.setVisibility( View.VISIBLE );
			tab_item_icon_tv.setTextColor( mColorStateList );
		}
	}

	private void setLabel() {
		// The label config must be non-null, since it is dereferenced directly.
		tab_item_label.setText( mTabInfo.label.getLocalizedLabel() );
		tab_item_label.setTextColor( mColorStateList );
		// Null ellipsize means long labels are not shortened with an ellipsis.
		tab_item_label.setEllipsize( null );
	}

	private void setBackgroundRipple() {
		ConfStyling conf_styling = AppConfig.instance().styling;
		
		// With the click effect disabled, the whole background is removed, not just the ripple.
		if( !conf_styling.isTabBarClickEffectEnabled )
			tab_item.setBackground( null );
		else {
			int[][] states = {
				    new int[] { android.R.attr.state_enabled},
			};
			// Color.parseColor throws IllegalArgumentException on an unparseable colour string.
			int[] colors = { Color.parseColor( conf_styling.tabBarBtnAnimationColor ) };
			// The single enabled state gives the ripple one colour whenever the view is enabled.
			ColorStateList rippleColor = new ColorStateList( states, colors );
			((RippleDrawable) tab_item.getBackground()).setColor( rippleColor );
		}
	}
	
	private void setClickListener() {
		if( tab_item != null )
			tab_item.setOnClickListener( this );
	}

	//////////////////////////
	///    GENERIC UTILS	   ///
	//////////////////////////

	private boolean setIconFontToTV( TextView tv, String iconFontName ) {
		// Looks the normalised name up as a string resource; getIdentifier returns 0 when none
		// exists, and then the text is left untouched and false is returned.
		String normIconName = Font.Companion.normalizePrefix( iconFontName );
		int iconFontId = mCtx.getResources().getIdentifier( normIconName, "string" , mCtx.getPackageName() );
		if( iconFontId != 0 ) {
			tv.setText(iconFontId);
			return true;
		}
		else {
			return false;
		}
	}

}
