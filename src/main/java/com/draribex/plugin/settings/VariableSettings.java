/*
 * Holds settings that change while a session runs, together with the moment the session started.
 * getFromGreenScore combines the rFromGreenScore switch with the time elapsed since startDate.
 */
package com.draribex.plugin.settings;

import com.draribex.plugin.utils.CoreFactory;

import java.util.Date;

public class VariableSettings {
    public CoreFactory coreFactory;
    public Date startDate = new Date();

    public int fuzzPercent = 0;
    public int fuzzErrorPercent = 0;
    public boolean serverSupportRangeRequests = true;
    public boolean rangeSupported = true;

    public boolean selectAbonnementFromBroadcast = true;
    public boolean rFromGreenScore = false;
    /**
     * changeFactorP2P always sets this back to 1.00, its starting value.
     */
    public double factorP2P = 1.00;
    public double factorHighSeeder = 2.10;
    public double factorLowSeeder  = 1.60;
    public boolean isSeeder = false;

    public float rFromGSTime = 30.0f;  // seconds after startDate before the green score applies

    public VariableSettings(CoreFactory coreFactory) {
        this.coreFactory = coreFactory;
    }

    public void changeFactorP2P() { this.factorP2P = 1.00; }

    /**
     * True only when rFromGreenScore is set and at least rFromGSTime seconds have passed since
     * startDate. Example: started 45 s ago with the 30 s threshold gives true; at 29.5 s it gives
     * false.
     */
    public boolean getFromGreenScore() {
        boolean rv = false;
        if( rFromGreenScore ) {
            float diffs = (new Date().getTime() - startDate.getTime()) / 1000.0f;
            rv = (diffs >= rFromGSTime);
        }
        return rv;
    }
}
