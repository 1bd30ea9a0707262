/*
 * Tracks which startup steps were registered and which have reported ready with an Intent, and
 * merges the extras of those Intents into one.
 */
package com.landaria.helpers;

import android.content.Intent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HContinueFlow {

    public enum ContinueInitialization{
        CONFIG_CONTINUE
    }

    private List<ContinueInitialization> registeredInitializations = new ArrayList<>();
    private Map<ContinueInitialization, Intent> readyInitializations = new HashMap<>();

    public void addInitialization(ContinueInitialization init){
        registeredInitializations.add(init);
    }

    public void setReadyInitialization(ContinueInitialization init, Intent intent){
        readyInitializations.put(init, intent);
    }

    public boolean isAllInitializationsReady(){
        // The two containsAll checks compare the steps in both directions. Duplicates in the list
        // therefore do not matter, and a step marked ready without being registered keeps the
        // result false. With nothing registered and nothing ready, the result is true.
        return registeredInitializations.containsAll(readyInitializations.keySet()) &&
                readyInitializations.keySet().containsAll(registeredInitializations);
    }

    public Intent fullIntent(){
        Intent fullIntent = new Intent();
        for(Intent intent : readyInitializations.values()){
            if(intent != null) fullIntent.putExtras(intent);
        }

        return fullIntent;
    }

}
