/*
 * Declares the setters a loading layout must provide, so callers can change its indicator
 * drawable, its pull, release, refreshing and last-updated labels, and its text typeface.
 */
package com.selrorel.qixin.listview;

import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

public interface ILoadingLayout {
	public void setLoadingDrawable(Drawable drawable);

	public void setPullLabel(CharSequence pullLabel);

	public void setRefreshingLabel(CharSequence refreshingLabel);

	public void setReleaseLabel(CharSequence releaseLabel);

	public void setLastUpdatedLabel(CharSequence lastUpdatedLabel);

	public void setTextTypeface(Typeface tf);

}
