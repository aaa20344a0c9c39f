// Stand-in for Adobe AIR's FREObject (the AIR runtime can't run here): an ActionScript value
// handed to a native function. Reading it as the wrong type fails, as in AIR.
package com.adobe.fre;

public class FREObject {

	private final Object mValue;

	private FREObject(Object value) {
		mValue = value;
	}

	public static FREObject newObject(String value) {
		return new FREObject(value);
	}

	public static FREObject newObject(int value) {
		return new FREObject(value);
	}

	public String getAsString() {
		if (!(mValue instanceof String)) {
			throw new IllegalStateException("FREObject is not a String: " + mValue);
		}
		return (String) mValue;
	}

	public int getAsInt() {
		if (!(mValue instanceof Integer)) {
			throw new IllegalStateException("FREObject is not an int: " + mValue);
		}
		return (Integer) mValue;
	}

	@Override
	public String toString() {
		return String.valueOf(mValue);
	}
}
