package jp.peldeVan.android.ane.ltv;

import jp.peldeVan.android.AdManager;

/**
 * Holds the AdManager that LtvBridge builds on first use and its LtvManager is built from.
 */
final class AdManagerHolder {

	static AdManager adManager;

	private AdManagerHolder() {}
}
