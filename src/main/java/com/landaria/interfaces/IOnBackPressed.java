package com.landaria.interfaces;

/**
 * This interface is used as a callback for onBackPressed so that fragments can
 * have their custom behaviour.
 */
public interface IOnBackPressed {
    /**
     * Return true when the back press was consumed, so the caller skips its default behaviour.
     */
    public boolean onBackPress();
}
