package jp.peldeVan.android.ane;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;

/**
 * The extension's start: the AIR runtime loads this class and asks it for the context.
 */
public class PeldeVanExtension implements FREExtension {

	@Override
	public void initialize() {
	}

	@Override
	public FREContext createContext(String contextType) {
		return new PeldeVanContext();
	}

	@Override
	public void dispose() {
	}
}
