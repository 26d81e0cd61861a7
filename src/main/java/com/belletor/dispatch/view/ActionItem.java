package com.belletor.dispatch.view;

import android.content.Context;
import android.graphics.drawable.Drawable;

/**
 * Holds the icon and title for one action entry. Both fields are public and stay null if null is
 * passed to the first constructor.
 */
public class ActionItem {
    public Drawable mDrawable;
    public CharSequence mTitle;

	public ActionItem (Drawable drawable, CharSequence title) {
        mDrawable = drawable;
        mTitle = title;
    }

    /**
     * Constructor
     * 
     * @param context       Context
     * @param titleResId    Action item title resource id
     * @param drawableResId Drawable's resource id
     */
    public ActionItem(Context context, int titleResId, int drawableResId) {
        // The title and drawable are resolved once, here. An unknown resource id throws
        // Resources.NotFoundException.
        mTitle        = context.getResources().getText(titleResId);
        
        mDrawable     = context.getResources().getDrawable(drawableResId);
    }
    
    /**
     * Constructor
     * 
     * @param context       Context
     * @param title         Action item title string
     * @param drawableResId Drawable's resource id
     */
    public ActionItem(Context context, CharSequence title, int drawableResId) {
        mTitle        = title;
        
        mDrawable     = context.getResources().getDrawable(drawableResId);
    }
}
