/*
 * Wraps the Play billing service (API version 3, in-app items) for one Activity and reports every
 * outcome through the listener. connect binds the service asynchronously; its ServiceConnection
 * stores the binder in mService and checks support, which sets mBillingSupported or calls onError.
 * The query, buy and consume methods need the connection: all but consumePurchase and
 * getSkuDetails go through getConnectedService, which throws RemoteException while mService is
 * null, and their catch blocks call onError. buy first looks for an existing purchase of the item
 * and launches the purchase screen only if none is found. The Activity must pass its results to
 * setActivityResult, which turns the returned bundle into a Purchase, and must call release to
 * unbind.
 */
package jp.co.brisarex.android.billing;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public class IInAppBillingWrapper {

	/**
	 * Passed to startIntentSenderForResult in buy and matched in setActivityResult, so the
	 * Activity must forward results that carry this code.
	 */
	public static final int REQUEST_BUY_INTENT = 5000;

	/**
	 * Billing API version sent with every service call.
	 */
	public static final int VERSION = 3;

	private static final String TAG = "Billing";

	/**
	 * Item type sent with every service call.
	 */
	public static final String TYPE = "inapp";

	/**
	 * Set to true only when isBillingSupported returns 0, and never reset, even after the service
	 * disconnects.
	 */
	public boolean mBillingSupported = false;

	private final Activity mActivity;
	/**
	 * Null until onServiceConnected runs and again after onServiceDisconnected.
	 */
	private IInAppBillingService mService;
	private ServiceConnection mServiceConn;

	private IInAppBillingWrapperListener mListener;
	private String mPackageName;

	/**
	 * onPurchase gets lists from getPurchases, from the ownership check in buy and from
	 * setActivityResult; onCancel comes only from a canceled purchase screen.
	 */
	public interface IInAppBillingWrapperListener {
		void onPurchase(List<Purchase> purchaseList);
		void onCancel();
		void onError(Exception exception);
	}

	public IInAppBillingWrapper(Activity activity, IInAppBillingWrapperListener listener) {
		UtilsLog.printvLog(TAG, "IInAppBillingWrapper activity:" + activity + " listener:" + listener);
		mActivity = activity;
		mListener = listener;
		// Cached because every service call takes the package name.
		mPackageName = activity.getPackageName();
		
		UtilsLog.printdLog("hogehoge","mActivity" + mActivity);
		UtilsLog.printdLog("hogehoge","mListener" + mListener);
		UtilsLog.printdLog("hogehoge","mPackageName" + mPackageName);
	}

	/**
	 * bindService returns before onServiceConnected runs, so a query made right after connect
	 * still finds mService null and ends in onError.
	 */
	public void connect() {
		UtilsLog.printvLog(TAG, "IInAppBillingWrapper connect");
		mServiceConn = new ServiceConnection() {
			@Override
			public void onServiceDisconnected(ComponentName name) {
				UtilsLog.printvLog(TAG, "IInAppBillingWrapper connect onServiceDisconnected name:" + name);
				mService = null;
				// Clearing this makes release skip unbindService once the service has dropped.
				mServiceConn = null;
			}
			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				mService = IInAppBillingService.Stub.asInterface(service);
				UtilsLog.printvLog(TAG, "IInAppBillingWrapper connect onServiceConnected name:" + name + " service:" + service);
				try {
					int response = mService.isBillingSupported(VERSION, mPackageName, TYPE);
					UtilsLog.printdLog("hogehoge","mPackageName = " + mPackageName);
					UtilsLog.printdLog("hogehoge","response = " + response);
					
					// Only code 0 counts as supported; any other code goes to onError as an
					// exception.
					if(response == 0){
						mBillingSupported = true;
					}else{
						mListener.onError(new Exception("BillingUnSupported!"));
					}
				} catch (RemoteException e) {
					UtilsLog.printvLog(TAG, "IInAppBillingWrapper ");
					e.printStackTrace();
					mListener.onError(e);
				} 
			}
		};

		Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		// Setting the package makes the intent explicit, so only the billing service of the
		// com.android.vending app is bound.
		intent.setPackage("com.android.vending");
		UtilsLog.printdLog("hogehoge","mServiceConn" + mServiceConn);
		UtilsLog.printdLog("hogehoge","mActivity" + mActivity);
		UtilsLog.printdLog("hogehoge","intent" + intent);
		mActivity.bindService(intent, mServiceConn, Context.BIND_AUTO_CREATE);
	}

	public void release() {
		UtilsLog.printvLog(TAG, "IInAppBillingWrapper release");
		if (mServiceConn != null) {
			UtilsLog.printvLog(TAG, "IInAppBillingWrapper release mServiceConn:" + mServiceConn);
			try{
				// Throws IllegalArgumentException if the connection is not registered, for example
				// on a second release, since mServiceConn is not cleared here; the exception is
				// only logged.
				mActivity.unbindService(mServiceConn);
			}catch ( IllegalArgumentException e ){
				UtilsLog.printvLog(TAG, "IInAppBillingWrapper release e.getMessage:" + e.getMessage());
			}

		}
	}

	/**
	 * Runs on the caller's thread and passes a null continuation token, so only the first page of
	 * purchases is read; the parsed list, which may be empty, goes to onPurchase.
	 */
	public void getPurchases(){
		UtilsLog.printvLog(TAG, "IInAppBillingWrapper getPurchases");
		try {
			UtilsLog.printvLog(TAG, "IInAppBillingWrapper getPurchases VERSION:" + VERSION + " mPackageName:" + mPackageName);
			Bundle b = getConnectedService().getPurchases(VERSION, mPackageName, TYPE, null);
			System.out.println("getPurchases " + b.keySet());
			mListener.onPurchase(parsePurchases(b));
		} catch (RemoteException e) {
			e.printStackTrace();
			mListener.onError(e);
			UtilsLog.printvLog(TAG, "IInAppBillingWrapper getPurchases e.getMessage():" + e.getMessage());
		}
	}
	
	/**
	 * Returns true only if the service lists at least one purchase; a missing list, an empty list
	 * or a failure gives false, and a failure also calls onError.
	 */
	public boolean getPurchasesCheck(){
		boolean result = false;
		UtilsLog.printvLog(TAG, "IInAppBillingWrapper getPurchasesCheck");
		try {
			Bundle b = getConnectedService().getPurchases(VERSION, mPackageName, TYPE, null);
			ArrayList<String> itemlist = b.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
			UtilsLog.printvLog(TAG, "IInAppBillingWrapper getPurchasesCheck dataList.size():" + (itemlist == null ? 0 : itemlist.size()));
			if( itemlist != null && itemlist.size() > 0 ){
				result = true;
			}
		} catch (RemoteException e) {
			UtilsLog.printvLog(TAG, "IInAppBillingWrapper getPurchasesCheck e.getMessage():" + e.getMessage());
			e.printStackTrace();
			mListener.onError(e);
		}

		return result;
	}

	public void getSkuDetails(final String itemId){
		UtilsLog.printvLog(TAG, "IInAppBillingWrapper getSkuDetails itemId:" + itemId);
		// The query runs on a new thread; any exception, including one from a null mService, is
		// only printed and no listener method is called.
		new Thread() {
			public void run() {
				try {
					Bundle querySkus = new Bundle();
					ArrayList<String> skuList = new ArrayList<String>();
					skuList.add(itemId);
					querySkus.putStringArrayList("ITEM_ID_LIST", skuList);
					mService.getSkuDetails(VERSION, mPackageName, TYPE, querySkus);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
	}

	/**
	 * startIntentSenderForResult needs API level 5.
	 */
	@TargetApi(5)
	public void buy(String itemId, String historyId){
		UtilsLog.printvLog(TAG, "IInAppBillingWrapper buy itemId:" + itemId + " historyId:" + historyId + " mPackageName:" + mPackageName);
		
		// If the item is already owned, checkAlreadyOwn has already sent that purchase to
		// onPurchase and no purchase screen opens.
		if( !checkAlreadyOwn(itemId) ){
			try {
				// historyId is sent as the developer payload of the purchase.
				Bundle b = getConnectedService().getBuyIntent(VERSION, mPackageName, itemId, TYPE, historyId);
				PendingIntent pIntent = b.getParcelable("BUY_INTENT");
				int responseCode  = b.getInt("RESPONSE_CODE");
				
				if( responseCode == 0 ){
					// The result arrives in the Activity's onActivityResult with
					// REQUEST_BUY_INTENT.
					mActivity.startIntentSenderForResult(pIntent.getIntentSender(), REQUEST_BUY_INTENT, new Intent(), 0, 0, 0);
				}else{
					mListener.onError( new Exception("getBuyIntent() RESPONSE_CODE:" + b));
				}
				
			} catch (Exception e) {
				e.printStackTrace();
				mListener.onError(e);
			}
		}
	}

	/**
	 * When not connected, the RemoteException is swallowed and false is returned, so buy goes on
	 * to getBuyIntent, which throws the same exception and reports it through onError.
	 */
	private boolean checkAlreadyOwn(String itemId){
		boolean resultFlg = false;
		try {
			UtilsLog.printvLog(TAG, "IInAppBillingWrapper getPurchases VERSION:" + VERSION + " mPackageName:" + mPackageName);
			Bundle b = getConnectedService().getPurchases(VERSION, mPackageName, TYPE, null);
			List<Purchase> plist = parsePurchases(b);

			if(plist == null){
				return resultFlg;
			}

			if(plist.size() == 0){
				return resultFlg;
			}

			List<Purchase> tempPlist = new ArrayList<Purchase>();
			for( Purchase temp : plist ){
				if( temp.getSku().equals(itemId) ){
					tempPlist.add(temp);
					// Stops at the first SKU match, so at most one purchase is reported.
					break;
				}
			}
			
			if( tempPlist == null ){
				return resultFlg;
			}
			
			if( tempPlist.size() == 0 ){
				return resultFlg;
			}
			
			mListener.onPurchase(tempPlist);
			resultFlg = true;
			
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		
		return resultFlg;
	}
	
	/**
	 * When mService is null this only starts connect and nothing is consumed, so the caller must
	 * call again after the connection is made; the result code is only logged.
	 */
	public void consumePurchase(Purchase purchase){
		UtilsLog.printvLog(TAG, "IInAppBillingWrapper consumePurchase purchase:" + purchase);
		try {
			if(mService == null){
				connect();
			}else {
				int res = mService.consumePurchase(VERSION, mPackageName, purchase.getToken());
				UtilsLog.printvLog(TAG, "IInAppBillingWrapper consumePurchase res:" + res);
			}
		} catch (RemoteException e) {
			mListener.onError(e);
		}
	}

	/**
	 * Ignores other request codes and result codes other than OK and CANCELED; on OK with a bad
	 * bundle, parsePurchase has already called onError or printed the JSON error.
	 */
	public void setActivityResult(int requestCode, int resultCode, Intent data) {
		UtilsLog.printvLog(TAG, "IInAppBillingWrapper setActivityResult requestCode:" + requestCode + " resultCode:" + resultCode  + " data:" + data);
		if(IInAppBillingWrapper.REQUEST_BUY_INTENT == requestCode){
			if(Activity.RESULT_OK == resultCode){
				Purchase purchase = parsePurchase(data.getExtras());
				UtilsLog.printvLog(TAG, "IInAppBillingWrapper setActivityResult purchase:" + purchase);
				if(purchase != null){
					List<Purchase> plist = new ArrayList<Purchase>();
					plist.add(purchase);
					mListener.onPurchase(plist);
				}
			}else if (Activity.RESULT_CANCELED == resultCode) {
				mListener.onCancel();
			}
		}
	}

	/** mService is null before the service connects and after it disconnects. */
	private IInAppBillingService getConnectedService() throws RemoteException {
		if (mService == null) {
			// A RemoteException lets each caller's existing catch block handle the missing
			// connection.
			throw new RemoteException("IInAppBillingService is not connected");
		}
		return mService;
	}

	/**
	 * Pairs the i-th purchase JSON with the i-th signature; entries whose JSON fails to parse are
	 * skipped, so the list can be shorter than the input, and it is never null.
	 */
	private List<Purchase> parsePurchases(Bundle bu) {
		UtilsLog.printvLog(TAG, "IInAppBillingWrapper parsePurchases bundle:" + bu);
		List<Purchase> plist = new ArrayList<Purchase>();
		ArrayList<String> itemlist = bu.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
		ArrayList<String> signlist = bu.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
		// A non-zero RESPONSE_CODE comes without the lists: no purchases.
		for (int i = 0; itemlist != null && i < itemlist.size(); i++) {
			String jsonString = itemlist.get(i);
			String sign = signlist.get(i);			
			try {
				plist.add(new Purchase(jsonString, sign));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		return plist;
	}
	
	
	/**
	 * Returns null after onError for a non-zero code, or with no callback when the JSON fails to
	 * parse.
	 */
	private Purchase parsePurchase(Bundle bu){
		UtilsLog.printvLog(TAG, "IInAppBillingWrapper parsePurchase bundle:" + bu);
		int responseCode  = bu.getInt("RESPONSE_CODE");
		if( responseCode == 0 ){
			String data = bu.getString("INAPP_PURCHASE_DATA");
			String sign = bu.getString("INAPP_DATA_SIGNATURE");
			try {
				return new Purchase(data, sign);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}else{
			
			String str = null;
			// A code outside 1 to 8 leaves str null, so the message ends in "null".
			switch(responseCode){
			case 1:
				str = responseCode + ":User Canceled";
				break;
			case 2:
				str = responseCode + ":Unknown";
				break;
			case 3:
				str = responseCode + ":Billing Unavailable";
				break;
			case 4:
				str = responseCode + ":Item unavailable";
				break;
			case 5:
				str = responseCode + ":Developer Error";
				break;
			case 6:
				str = responseCode + ":Error";
				break;
			case 7:
				str = responseCode + ":Item Already Owned";
				break;
			case 8:
				str = responseCode + ":Item not owned";
				break;
			}
			
			mListener.onError(new Exception(" parsePurchase() RESPONSE_CODE:" + responseCode + " " + str));
		}

		return null;
	}
}
