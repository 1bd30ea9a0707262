/*
 * Holds optional margins, size and paddings in pixels for a view, filled through chained setters
 * that each return this. A field that was never set keeps a sentinel value, and the getters that
 * take a fallback return the caller's value for such fields. For example, new
 * Dimensions().bottomPadding(52) leaves the other fields unset, so getLeftPadding(8) returns 8
 * while getBottomPadding(8) returns 52. reset puts every field back to unset so one instance can
 * be reused.
 */
package com.landaria.utils;

public class Dimensions {
	
	// Marker for unset values, unrealistic for any real size
	// >> can't use MATCH_PARENT or WRAP_CONTENT as values because they are equals to -1 and -2  
	private int DEFAULT = -351135135;
	
	/**
	 * Each field starts unset and holds the sentinel until its setter runs.
	 */
	private int leftMargin = DEFAULT;
	private int topMargin = DEFAULT;
	private int rightMargin = DEFAULT;
	private int bottomMargin = DEFAULT;
	
	private int width = DEFAULT;
	private int height = DEFAULT;
	
	private int leftPadding = DEFAULT;
	private int topPadding = DEFAULT;
	private int rightPadding = DEFAULT;
	private int bottomPadding = DEFAULT;

	//////////////////////////
	///    SETTERS		   ///
	//////////////////////////
	
	public Dimensions leftMargin( int leftMarginPx  ) { leftMargin = leftMarginPx; return this; }
	public Dimensions rightMargin( int rightMarginPx  ) { rightMargin = rightMarginPx; return this; }
	public Dimensions topMargin( int topMarginPx  ) { topMargin = topMarginPx; return this; }
	public Dimensions bottomMargin( int bottomMarginPx  ) { bottomMargin = bottomMarginPx; return this; }
	/**
	 * Combined setters overwrite both sides at once, replacing any value set earlier.
	 */
	public Dimensions horizontalMargins( int horizontalMarginsPx  ) { leftMargin = horizontalMarginsPx; rightMargin = horizontalMarginsPx; return this; }
	public Dimensions verticalMargins( int verticalMarginsPx  ) { topMargin = verticalMarginsPx; bottomMargin = verticalMarginsPx; return this; }
	/**
	 * Sets all four margins to the same value.
	 */
	public Dimensions margins( int marginsPx  ) { leftMargin = marginsPx;  topMargin = marginsPx;  rightMargin = marginsPx; bottomMargin = marginsPx; return this; }

	public Dimensions leftPadding( int leftPaddingPx  ) { leftPadding = leftPaddingPx; return this; }
	public Dimensions rightPadding( int rightPaddingPx  ) { rightPadding = rightPaddingPx; return this; }
	public Dimensions topPadding( int topPaddingPx  ) { topPadding = topPaddingPx; return this; }
	public Dimensions bottomPadding( int bottomPaddingPx  ) { bottomPadding = bottomPaddingPx; return this; }
	public Dimensions horizontalPaddings( int horizontalPaddingsPx  ) { leftPadding = horizontalPaddingsPx; rightPadding = horizontalPaddingsPx; return this; }
	public Dimensions verticalPaddings( int verticalPaddingsPx  ) { topPadding = verticalPaddingsPx; bottomPadding = verticalPaddingsPx; return this; }
	/**
	 * Sets all four paddings to the same value.
	 */
	public Dimensions paddings( int paddingsPx  ) { leftPadding = paddingsPx; topPadding = paddingsPx; rightPadding = paddingsPx; bottomPadding = paddingsPx; return this; }

	public Dimensions width( int widthPx  ) { width = widthPx; return this; }
	public Dimensions height( int heightPx  ) { height = heightPx; return this; }
	/**
	 * Sets width and height to the same value.
	 */
	public Dimensions square( int sizePx  ) { width = sizePx; height = sizePx; return this; }

	/**
	 * Returns every field to unset, so later getters again give their fallbacks.
	 */
	public Dimensions reset( ) { leftMargin = DEFAULT; topMargin = DEFAULT; rightMargin = DEFAULT; bottomMargin = DEFAULT; width = DEFAULT; height = DEFAULT; leftPadding = DEFAULT; topPadding = DEFAULT; rightPadding = DEFAULT; bottomPadding = DEFAULT; return this; }

	//////////////////////////
	///     GETTERS	   ///
	//////////////////////////
	
	public int getLeftMargin( int defaultIfNotSet ) { return leftMargin != DEFAULT ? leftMargin : defaultIfNotSet; }
	public int getRightMargin( int defaultIfNotSet ) { return rightMargin != DEFAULT ? rightMargin : defaultIfNotSet; }
	public int getTopMargin( int defaultIfNotSet ) { return topMargin != DEFAULT ? topMargin : defaultIfNotSet; }
	public int getBottomMargin( int defaultIfNotSet ) { return bottomMargin != DEFAULT ? bottomMargin : defaultIfNotSet; }
	
	public int getLeftPadding( int defaultIfNotSet ) { return leftPadding != DEFAULT ? leftPadding : defaultIfNotSet; }
	public int getRightPadding( int defaultIfNotSet ) { return rightPadding != DEFAULT ? rightPadding : defaultIfNotSet; }
	public int getTopPadding( int defaultIfNotSet ) { return topPadding != DEFAULT ? topPadding : defaultIfNotSet; }
	public int getBottomPadding( int defaultIfNotSet ) { return bottomPadding != DEFAULT ? bottomPadding : defaultIfNotSet; }
	
	public int getWidth( int defaultIfNotSet ) { return width != DEFAULT ? width : defaultIfNotSet; }
	/**
	 * Returns the raw field, which is the sentinel when unset, so check isWidthAvailable first.
	 */
	public int getWidth() { return width; }
	
	public int getHeight( int defaultIfNotSet ) { return height != DEFAULT ? height : defaultIfNotSet; }
	/**
	 * Same as getWidth: returns the sentinel when unset, so check isHeightAvailable first.
	 */
	public int getHeight() { return height; }

	//////////////////////////
	///      HELPERS	   ///
	//////////////////////////

	public boolean isWidthAvailable()  { return width != DEFAULT; }
	public boolean isHeightAvailable()  { return height != DEFAULT; }

		
	//////////////////////////
	///     OVERRIDES	   ///
	//////////////////////////
	
	@Override
	public String toString() {
		// Prints raw field values, so unset fields show the sentinel number.
		return "Dimensions{" + ", \n" +
				"leftMargin=" + leftMargin + ", \n" +
				"topMargin=" + topMargin + ", \n" +
				"rightMargin=" + rightMargin + ", \n" +
				"bottomMargin=" + bottomMargin + ", \n" +
				"width=" + width + ", \n" +
				"height=" + height + ", \n" +
				"leftPadding=" + leftPadding + ", \n" +
				"topPadding=" + topPadding + ", \n" +
				"rightPadding=" + rightPadding + ", \n" +
				"bottomPadding=" + bottomPadding + 
				'}';
	}
}
