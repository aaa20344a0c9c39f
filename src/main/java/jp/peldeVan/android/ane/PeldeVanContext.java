/*
 * Builds the table the AIR runtime uses to route ActionScript calls by name. The three entries are
 * inner-class functions of one LtvBridge, so they all work on that single bridge instance.
 */
package jp.peldeVan.android.ane;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;

import java.util.HashMap;
import java.util.Map;

import jp.peldeVan.android.ane.ltv.LtvBridge;

/**
 * The extension's context: maps the function names that ActionScript calls to LtvBridge's
 * functions.
 */
public class PeldeVanContext extends FREContext {

	@Override
	public Map<String, FREFunction> getFunctions() {
		// Each getFunctions call makes a new bridge and a new map; bridge.new ties each function
		// to this instance.
		LtvBridge bridge = new LtvBridge();
		Map<String, FREFunction> functions = new HashMap<String, FREFunction>();
		functions.put("addParam", bridge.new AddParamFunction());
		functions.put("sendConversion", bridge.new SendConversionFunction());
		functions.put("sendConversionWithParam", bridge.new SendConversionWithParamFunction());
		return functions;
	}

	/**
	 * Nothing to release, because the context holds no fields.
	 */
	@Override
	public void dispose() {
	}
}
