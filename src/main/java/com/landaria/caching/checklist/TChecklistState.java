package com.landaria.caching.checklist;

/** Various progress states for the items in a checklist */
public enum TChecklistState {
    /**
     * PROCESSING is the default state used by set(String).
     */
    PROCESSING,
    DONE_SUCCESS,
    DONE_FAIL,
}
