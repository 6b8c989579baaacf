/*
 * Bridges the AIR runtime and the splash screen. createContext builds a context that maps three
 * function names to SetterFunctions, and each one forwards an int argument to the SplashActivity
 * setter of that name. dispatchStatusEventAsync sends events back through the most recent context.
 * The public static flags are shared state that other classes, including the tests, read and
 * write.
 */
package com.galralix.ane.entry;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

import java.util.HashMap;
import java.util.Map;

/**
 * The entry that the AIR runtime loads for this extension. Its context lets the AIR app call
 * SplashActivity's static setters and receives the status events.
 */
public class AirEntryExtension implements FREExtension {
    public static SplashActivity splashActivity;
    public static boolean canDismissSplash;
    public static boolean isSplashDismissed;
    /**
     * Replaced on each createContext call, so events go to the newest context; before the first
     * call it is null and events are dropped.
     */
    private static FREContext context;

    @Override
    public FREContext createContext(String contextType) {
        context = new FREContext() {
            @Override
            public Map<String, FREFunction> getFunctions() {
                Map<String, FREFunction> functions = new HashMap<String, FREFunction>();
                // Each key is also passed to its SetterFunction, because call picks the setter by
                // comparing this name.
                functions.put("setTimeout", new SetterFunction("setTimeout"));
                functions.put("setCanDismissSplash", new SetterFunction("setCanDismissSplash"));
                functions.put("setIsSplashADShowing", new SetterFunction("setIsSplashADShowing"));
                return functions;
            }
        };
        return context;
    }

    public static void dispatchStatusEventAsync(String code, String level) {
        if (context != null) {
            context.dispatchStatusEventAsync(code, level);
        }
    }

    /** Passes the int of its first argument to the SplashActivity setter of the same name. */
    private static class SetterFunction implements FREFunction {
        private final String name;

        SetterFunction(String name) {
            this.name = name;
        }

        @Override
        public FREObject call(FREContext context, FREObject[] args) {
            try {
                // With an empty args array this throws; the catch prints it, no setter runs and
                // null is still returned.
                int value = args[0].getAsInt();
                if (name.equals("setTimeout")) {
                    SplashActivity.setTimeout(value);
                } else if (name.equals("setCanDismissSplash")) {
                    SplashActivity.setCanDismissSplash(value);
                } else {
                    SplashActivity.setIsSplashADShowing(value);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }
    }
}
