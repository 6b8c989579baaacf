// Stand-in for the Adobe AIR runtime's FREExtension (no registry serves it): only the member called here.
package com.adobe.fre;

public interface FREExtension {
    FREContext createContext(String contextType);
}
