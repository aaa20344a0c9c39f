/*
 * Drives the LTV extension's functions by name through a context from PeldeVanExtension, as AIR
 * would, and checks the conversions that appear in the log under the LtvManager tag. Each test
 * adds params and sends conversions, then compares the logged lines in order. The base class
 * clears LtvBridge's manager before each test, so params never carry over between tests.
 */
package jp.jalbevia.tomorrowisland;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.peldeVan.android.ane.PeldeVanExtension;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

/** The ANE's functions, called through its context as ActionScript's ExtensionContext.call does. */
public class LtvBridgeTest extends UnityHostTestBase {

	private FREContext context;

	@Before
	public void createContext() {
		context = new PeldeVanExtension().createContext("");
		// The context is given the launcher activity before any function runs, as the runtime
		// would hand it over.
		context.setActivity(activity);
	}

	/**
	 * Wraps each Integer argument as an int FREObject and any other argument as a String one, so
	 * sendConversion "one" reaches the function as a String. Every function called must return
	 * null.
	 */
	private void call(String function, Object... args) {
		FREObject[] objects = new FREObject[args.length];
		for (int i = 0; i < args.length; i++) {
			objects[i] = args[i] instanceof Integer ? FREObject.newObject((Integer) args[i]) : FREObject.newObject((String) args[i]);
		}
		assertNull(context.getFunctions().get(function).call(context, objects));
	}

	private static List<String> conversions() {
		List<String> sent = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("LtvManager")) {
			// Strips the package suffix that each logged conversion ends with, so expected strings
			// hold only the conversion itself.
			sent.add(item.msg.replace(" package:jp.jalbevia.tomorrowisland", ""));
		}
		return sent;
	}

	@Test
	public void sendConversionSendsTheAddedParams() {
		call("addParam", "campaign", "spring");
		call("addParam", "user", "42");
		call("sendConversion", 1);
		assertEquals(Arrays.asList("conversion 1 identifier:null params:{campaign=spring, user=42}"), conversions());
	}

	@Test
	public void sendConversionWithParamSendsTheProductIdAsIdentifier() {
		call("sendConversionWithParam", 2, "coin_100");
		assertEquals(Arrays.asList("conversion 2 identifier:coin_100 params:{}"), conversions());
	}

	@Test
	public void paramsApplyToOneConversionOnly() {
		call("addParam", "campaign", "spring");
		call("sendConversionWithParam", 2, "coin_100");
		call("sendConversion", 3);
		// Index 1 is the third call's line, because the second call logged first; the param added
		// before conversion 2 is gone by conversion 3.
		assertEquals("conversion 3 identifier:null params:{}", conversions().get(1));
	}

	@Test
	public void missingOrWrongArgumentsNeitherThrowNorSend() {
		// Each of the first four calls lacks an argument or has one of the wrong type. Only
		// conversion 4 may be logged, and the test passes only if none of them throws.
		call("addParam", "campaign");
		call("sendConversionWithParam", 2);
		call("sendConversion", "one");
		call("sendConversion");
		call("sendConversion", 4);
		assertEquals(Arrays.asList("conversion 4 identifier:null params:{}"), conversions());
	}
}
