/*
 * Exposes LTV conversion calls to an AIR native extension as FREFunction classes. The AdManager
 * (kept in AdManagerHolder) and the LtvManager are built lazily on first use and shared through
 * static fields. Parameters added through AddParamFunction build up on the shared LtvManager until
 * a conversion is sent, and clearParam then empties them. Each function prints any exception and
 * returns null to ActionScript.
 */
package jp.peldeVan.android.ane.ltv;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

import jp.peldeVan.android.AdManager;
import jp.peldeVan.android.LtvManager;
import jp.peldeVan.android.ane.PeldeVanContext;

public final class LtvBridge {

	public static LtvManager ltvManager;
	
	/**
	 * Dropping both references makes the next initManagers build fresh managers from the context's
	 * activity.
	 */
	private static void clearManagers() {
		AdManagerHolder.adManager = null;
		LtvBridge.ltvManager = null;
	}
	
	/**
	 * The context must be an PeldeVanContext, or the cast throws and the caller only prints it.
	 * AdManager is built first because LtvManager is built from it.
	 */
	private static void initManagers(FREContext context) {
		if(AdManagerHolder.adManager == null) {
			AdManagerHolder.adManager = new AdManager(((PeldeVanContext) context).getActivity());
		}
		if(LtvBridge.ltvManager == null) {
			LtvBridge.ltvManager = new LtvManager(AdManagerHolder.adManager);
		}
	}
	
	/**
	 * A null identifier picks the one-argument overload: (3, null) calls sendLtvConversion(3),
	 * while (3, "item") calls sendLtvConversion(3, "item"). Parameters are cleared after each
	 * send, so added ones apply only to the next conversion.
	 */
	private static void sendConversion(final FREContext context, final int saleNum, final String identifier) {
		initManagers(context);
        if(identifier == null) {
        	LtvBridge.ltvManager.sendLtvConversion(saleNum);
        } else {
        	LtvBridge.ltvManager.sendLtvConversion(saleNum, identifier);
        }
        LtvBridge.ltvManager.clearParam();
	}
	
	
	public final class AddParamFunction implements FREFunction {
		
		@Override
		public final FREObject call(FREContext context, FREObject[] args) {
			
			try {
				LtvBridge.initManagers(context);

				// With fewer than two arguments the array access throws, the exception is printed
				// and no parameter is added.
				final String key   = args[0].getAsString();
				final String value = args[1].getAsString();

				LtvBridge.ltvManager.addParam(key,value);

			} catch (Exception e) {
				e.printStackTrace();
				if (e.getCause() != null) {
					e.getCause().printStackTrace();
				}
			}

			return null;
		}

	}
	
	public final class SendConversionFunction implements FREFunction {
		
		@Override
		public final FREObject call(FREContext context, FREObject[] args) {
			
			try {
				final int saleNum = args[0].getAsInt();
				
				LtvBridge.sendConversion(context, saleNum, null);
				
			} catch (Exception e) {
				e.printStackTrace();
				if (e.getCause() != null) {
					e.getCause().printStackTrace();
				}
			}
			
			return null;
		}

	}
	
	public final class SendConversionWithParamFunction implements FREFunction {
		
		@Override
		public final FREObject call(FREContext context, FREObject[] args) {
			
			try {
				final int saleNum      = args[0].getAsInt();
				// The product id becomes the conversion identifier.
				final String productId = args[1].getAsString();
				
				LtvBridge.sendConversion(context, saleNum, productId);
				
			} catch (Exception e) {
				e.printStackTrace();
				if (e.getCause() != null) {
					e.getCause().printStackTrace();
				}
			}
			
			return null;
		}

	}

}
