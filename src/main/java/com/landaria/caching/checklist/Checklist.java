package com.landaria.caching.checklist;

import android.util.Log;

import com.landaria.preloading.FPreloadingWebview;
import com.landaria.utils.UString;
import com.landaria.utils.UUrl;

import java.util.ArrayList;

/**
 * Tracks the progress of a processing with various steps
 */

public class Checklist {

    /** ===================================================================
     * Private Variables
     * ==================================================================*/
    private final String TAG = UString.makeTag(Checklist.class);

    /**
     * Items are matched by name or by URL path and query. This makes each entry one tracked step.
     */
    private ArrayList<ChecklistItem> items = new ArrayList<>();
    private IChecklistListener mCallback;
    private boolean mChecklistCompleted;


    /** ===================================================================
     *  Public Methods
     * ==================================================================*/
    public void resetChecklist() {
        items = new ArrayList<>();
        mChecklistCompleted = false;
    }

    public void setListener(IChecklistListener callback) {
        mCallback = callback;
    }

    public int getCount() {
        // The null check is defensive. The list is never set to null by the code shown.
        return items == null ? 0 : items.size();
    }

    /**
     * Updates the state of the specified item of the checklist.
     * @param item item name
     * @param state progress state
     * @param percentage progress percentage
     * @return overall completion percentage
     */
    public int set(String item, TChecklistState state, int percentage) {
        Log.d(TAG, "Checklist item update :: " + percentage + " :: " + state + " :: " + item);

        // If already the list of items is completed, no need to set items
        if (mChecklistCompleted) {
            // Once the checklist is complete it stays locked at 100 until resetChecklist. Later
            // updates are ignored and the callback fires only once.
            return 100;
        }

        if (item != null && state != null) {

            // An existing item only gets its progress changed; the state passed in is not stored.
            // A null item or state still recomputes the total.
            ChecklistItem existingItem = getChecklistItemFromItemName(item);

            if (existingItem == null) {
                ChecklistItem newItem = new ChecklistItem(item, state, percentage);
                items.add(newItem);
            } else {
                existingItem.progress = percentage;
            }
        }

        float checklistCompletion = getChecklistCompletion();

        // Check the checklist was completed: every item full, up to float rounding
        if (checklistCompletion > 99.999f) {
            mChecklistCompleted = true;
            // Trigger completion of checklist
            if (mCallback != null) {
                mCallback.onChecklistCompleted();
            }
        }

        Log.d(TAG, "\nChecklist items ===============(start)" +
                "\nOverall progress = " + checklistCompletion +
                "\n" + items.toString() +
                "\nChecklist items ===============(end)");

        return (int) Math.ceil(checklistCompletion);
    }

    public int set(String item) {
        return set(item, TChecklistState.PROCESSING, 0);
    }

    /**
     * Checks if a certain item exists in the checklist list.
     */
    public boolean contains(String item) {
        if (UString.stringExists(item) && itemsExist()) {
            // Check if any of the checklist items has it
            for (ChecklistItem i : items) {
                if (item.equals(i.item) || UUrl.urlsMatchOnPathAndQuery(i.item, item)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** ===================================================================
     *  Private Methods
     * ==================================================================*/
    private float getChecklistCompletion() {
        if (itemsExist()) {
            float overallProgress = 0f;
            // Each item carries an equal share. With 4 items, one at 50% adds 25 * 50 / 100 = 12.5
            // to the total.
            float singleStep = 100F / items.size();

            for (ChecklistItem item : items) {
                if (item != null) {
                    overallProgress += singleStep * item.progress / 100F;
                } else {
                    overallProgress += singleStep;
                }
            }

            return overallProgress;
        }

        // An empty checklist counts as 100%, so the first set with a null item completes it.
        return 100F;
    }

    private ChecklistItem getChecklistItemFromItemName(String itemName) {

        ChecklistItem returnItem = null;

        if (itemsExist() && itemName != null) {
            for (ChecklistItem itemFromList : items) {
                // The preloading item only matches by exact name. It is never matched by URL
                // comparison.
                if (!itemFromList.item.equals(FPreloadingWebview.PRELOADING_KEY) && !itemName.equals(FPreloadingWebview.PRELOADING_KEY)) {
                    if (itemName.equals(itemFromList.item) || UUrl.urlsMatchOnPathAndQuery(itemFromList.item, itemName)) {
                        returnItem = itemFromList;
                        break;
                    }
                } else {
                    // Trying to compare preloading items
                    if (itemFromList.item.equals(itemName)) {
                        returnItem = itemFromList;
                        break;

                    }
                }
            }
        }

        return returnItem;
    }


    /** ===================================================================
     *  Private Classes
     * ==================================================================*/
    private class ChecklistItem {
        public String item;
        public TChecklistState state;
        public int progress;

        public ChecklistItem(String item, TChecklistState state, int percentage) {
            this.item = item;
            this.state = state;
            this.progress = percentage;
        }

        @Override
        public String toString() {
            return "Checklist item: [" + progress + "] [" + state + "] [" + item + "]\n";
        }
    }

    private boolean itemsExist() {
        return !(items == null || items.size() == 0);
    }
}
