// Stand-in for the Adobe AIR runtime's FREObject (no registry serves it): an int argument only.
package com.adobe.fre;

public class FREObject {
    private final int value;

    private FREObject(int value) {
        this.value = value;
    }

    public static FREObject newObject(int value) {
        return new FREObject(value);
    }

    public int getAsInt() {
        return value;
    }
}
