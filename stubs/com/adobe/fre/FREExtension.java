// Stand-in for Adobe AIR's FREExtension (the AIR runtime can't run here): the class the runtime
// loads to start a native extension.
package com.adobe.fre;

public interface FREExtension {

	void initialize();

	FREContext createContext(String contextType);

	void dispose();
}
