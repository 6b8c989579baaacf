// Stand-in for the Adobe AIR runtime's FREContext (no registry serves it): only the members called here.
package com.adobe.fre;

import android.util.Log;

import java.util.Map;

public abstract class FREContext {
    public abstract Map<String, FREFunction> getFunctions();

    /** The runtime hands the event to the AIR app; here it is logged under the tag "FREContext". */
    public void dispatchStatusEventAsync(String code, String level) {
        Log.i("FREContext", code + " " + level);
    }
}
