package com.landaria.caching.checklist;

/**
 * Listens for the completion of the checklist
 */

public interface IChecklistListener {

    /**
     * Notification that the checklist was completed
     */
    void onChecklistCompleted();
}
