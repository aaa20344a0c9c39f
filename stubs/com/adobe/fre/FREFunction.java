// Stand-in for Adobe AIR's FREFunction (the AIR runtime can't run here): a function that
// ActionScript calls through an extension context.
package com.adobe.fre;

public interface FREFunction {

	FREObject call(FREContext context, FREObject[] args);
}
