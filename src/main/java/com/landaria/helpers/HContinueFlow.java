package com.landaria.helpers;

import android.content.Intent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Waits until every registered initialization has reported ready, then merges their intents'
 * extras.
 */
public class HContinueFlow {

    public enum ContinueInitialization{
        CONFIG_CONTINUE
    }

    private List<ContinueInitialization> completeInitializations = new ArrayList<>();
    private Map<ContinueInitialization, Intent> currentInitializations = new HashMap<>();

    public void addInitialization(ContinueInitialization init){
        completeInitializations.add(init);
    }

    public void setReadyInitialization(ContinueInitialization init, Intent intent){
        currentInitializations.put(init, intent);
    }

    /**
     * Both key sets must match exactly; with nothing registered and nothing ready this is true.
     */
    public boolean isAllInitializationsReady(){
        return completeInitializations.containsAll(currentInitializations.keySet()) &&
                currentInitializations.keySet().containsAll(completeInitializations);
    }

    public Intent fullIntent(){
        Intent fullIntent = new Intent();
        // Extras from later intents overwrite equal keys; null intents are skipped. HashMap order
        // is unspecified.
        for(Intent intent : currentInitializations.values()){
            if(intent != null) fullIntent.putExtras(intent);
        }

        return fullIntent;
    }

}
