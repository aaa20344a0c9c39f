/*
 * Connects a Unity game to an in-app billing wrapper: the activity creates and connects the
 * wrapper in onCreate and releases it in onDestroy, and the static methods the game calls reach it
 * through the static instance field. Each purchased item is written to a local accounting
 * database, reported to the named Unity game object, then consumed, so restoreTransaction can
 * replay stored rows and clearTransaction can delete one by history id. Results and errors go to
 * Unity through UnitySendMessage, with fields joined by "##TF##". Each database use opens a
 * writable database and closes it in a finally block.
 */
package com.unity3d.player;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import java.util.List;

import jp.co.brisarex.android.billing.Consts;
import jp.co.brisarex.android.billing.IInAppBillingWrapper;
import jp.co.brisarex.android.billing.Purchase;
import jp.co.brisarex.android.billing.UtilsLog;
import jp.co.zenbevio.plugin.lib.AccountingDBHelper;

public class BillingUnityPlayerActivity extends UnityPlayerNativeActivity 
		implements IInAppBillingWrapper.IInAppBillingWrapperListener  {
	
	private static final String TAG = "Billing";
	
	// Unity側の OnPurchase, OnError などを受けるために使うゲームオブジェクト名
	public static String sListenerGameObject = null;
	/**
	 * Set in onCreate and cleared in onDestroy only if it still points to that activity, so a
	 * newer activity created before the old one is destroyed keeps its reference; while it is
	 * null, the static entry points report error 1000.
	 */
	private static BillingUnityPlayerActivity instance = null;
	
	/**
	 * Holds the order id from the most recent startBuy, and onCancel sends it back; a second
	 * startBuy overwrites it, so only one pending order is tracked.
	 */
	private static String LastOrderHistoryId = null;
	
	private IInAppBillingWrapper mWrapper;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The wrapper reports back through this activity's listener methods onPurchase, onCancel
		// and onError.
		mWrapper = new IInAppBillingWrapper(this, this);
		mWrapper.connect();
		
		instance = this;
		
		UtilsLog.printvLog(TAG, "BillingUnityPlayerActivity onCreate savedInstanceState:" + savedInstanceState + " mWrapper:" + mWrapper + " instance:" + instance);
	}
	
	@Override
	protected void onDestroy() {
		if (this == instance) {
			instance = null;
		}
		mWrapper.release();
		
		super.onDestroy();
	}
	
	public static void setListenerGameObject(String gameObject) {
		UtilsLog.printvLog(TAG, "BillingUnityPlayerActivity setListenerGameObject gameObject:" + gameObject);
		sListenerGameObject = gameObject;
	}
	
	/**
	 * Deletes the stored row for historyId; a database failure is reported as 1099 with the
	 * exception message. Unlike restoreTransaction it does not need a listener object, but without
	 * one any error is only logged.
	 */
	public static void clearTransaction(String historyId) {
		UtilsLog.printvLog(TAG, "BillingUnityPlayerActivity clearTransaction historyId:" + historyId);
		
		if (instance != null) {
			
			SQLiteDatabase accountingDB = null;
			
			AccountingDBHelper helper = new AccountingDBHelper(instance);
			
			try {
				accountingDB = helper.getWritableDatabase();
				
				helper.accountingTableDelete(accountingDB, historyId);
				
			} catch (Exception e) {
				sendUnityError(1099, e.getMessage());
				
			} finally {
				if (accountingDB != null && accountingDB.isOpen()) {
					accountingDB.close();
				}
			}
		} else {
			sendUnityError(1000);
		}
	}
	
	/**
	 * True as soon as at least one stored row exists, otherwise the answer comes from the wrapper;
	 * with no activity it returns false after reporting 1000.
	 */
	public static boolean checkTransaction() {
		
		UtilsLog.printvLog(TAG, "BillingUnityPlayerActivity checkTransaction");
		
		boolean checkResult = false;
		
		if (instance != null) {
			
			SQLiteDatabase accountingDB = null;
			
			AccountingDBHelper helper = new AccountingDBHelper(instance);
			
			try {
				accountingDB = helper.getWritableDatabase();
				
				List<AccountingDBHelper.AccountingTableBean> beanList = helper.accountingTableRead(accountingDB);
				if (beanList != null && beanList.size() > 0) {
					checkResult = true;
				}
				
			} catch (Exception e) {
				sendUnityError(1099, e.getMessage());
				
			} finally {
				if (accountingDB != null && accountingDB.isOpen()) {
					accountingDB.close();
				}
			}
			
			// No stored transaction (or the read failed): ask the billing service instead
			if (!checkResult) {
				checkResult = instance.mWrapper.getPurchasesCheck();
			}
		} else {
			sendUnityError(1000);
		}
		
		
		return checkResult;
	}
	
	/**
	 * Needs both the activity and a listener object. Each stored row is sent as OnCompletePurchase
	 * "historyId##TF##signedData##TF##signature", and the wrapper is then asked for purchases even
	 * if the read failed.
	 */
	public static void restoreTransaction() {
		UtilsLog.printvLog(TAG, "BillingUnityPlayerActivity restoreTransaction");
		
		if (instance != null && sListenerGameObject != null) {
			
			SQLiteDatabase accountingDB = null;
			
			AccountingDBHelper helper = new AccountingDBHelper(instance);
            List<AccountingDBHelper.AccountingTableBean> beanList = null;
            
			try {
				accountingDB = helper.getWritableDatabase();
				
				beanList = helper.accountingTableRead(accountingDB);
				
				UtilsLog.printvLog(TAG, "BillingUnityPlayerActivity restoreTransaction beans.size():" + (beanList != null ? beanList.size() : 0));
				
				if (beanList != null && beanList.size() > 0) {
					for (AccountingDBHelper.AccountingTableBean tableBean : beanList) {
						if (sListenerGameObject != null) {
							UnityPlayer.UnitySendMessage(sListenerGameObject, "OnCompletePurchase"
												, (tableBean.getAddHistoryId()
												+ "##TF##"
												+ tableBean.getSignedData()
												+ "##TF##"
												+ tableBean.getSigneture()));
						}
					}
				}
				
			} catch (Exception e) {
				sendUnityError(1099, e.getMessage());
				
			} finally {
				if (accountingDB != null && accountingDB.isOpen()) {
					accountingDB.close();
				}
			}
			
			instance.mWrapper.getPurchases();
			
		} else {
			sendUnityError(1000);
		}
	}
	
	/**
	 * Buying needs an activity, a listener and billing support: a missing activity or listener
	 * gives 1000, and missing billing support gives 1001.
	 */
	public static void startBuy(String product, String orderId) {
		UtilsLog.printvLog(TAG, "BillingUnityPlayerActivity startBuy productId:" + product + " historyId:" + orderId);
		
		if (instance != null && sListenerGameObject != null) {
			if (instance.mWrapper.mBillingSupported) {
				// Stored before buy so that a cancel reported during the purchase flow can name
				// this order.
				LastOrderHistoryId = orderId;
				instance.mWrapper.buy(product, orderId);	
			} else {
				UtilsLog.printvLog(TAG, "BillingUnityPlayerActivity instance.mWrapper.mBillingSupported:" + instance.mWrapper.mBillingSupported);
				sendUnityError(1001);
			}
		} else {
			UtilsLog.printvLog(TAG, "BillingUnityPlayerActivity instance:" + instance + " sListenerGameObject:" + sListenerGameObject);
			sendUnityError(1000);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		UtilsLog.printvLog(TAG, "BillingUnityPlayerActivity onActivityResult requestCode:" + requestCode + " resultCode:" + resultCode + " data:" + data);
		
		super.onActivityResult(requestCode, resultCode, data);
		
		if (mWrapper != null) {
			// Every activity result goes to the wrapper unfiltered; requestCode is not checked
			// here.
			mWrapper.setActivityResult(requestCode, resultCode, data);
		}
	}
	
	@Override
	public void onError(Exception e) {
		UtilsLog.printvLog(TAG, "BillingUnityPlayerActivity onError e.getMessage():" + e.getMessage());
		
		sendUnityError(1099, e.getMessage());
	}
	
	/**
	 * Error 1000 gets "No Initialize BillingWarraper", 1001 gets "No Supported In App Billing",
	 * and any other code gets an empty message.
	 */
	private static void sendUnityError(int errCode) {
		UtilsLog.printvLog(TAG, "BillingUnityPlayerActivity sendUnityError errorCode:" + errCode);
		
		sendUnityError(errCode, getErrorMessage(errCode));
	}
	
    private static void sendUnityError(int errCode, String errMessage) {
    	UtilsLog.printvLog(TAG, "BillingUnityPlayerActivity sendUnityError errorCode" + errCode + " errorMessage:" + errMessage);
    	
    	// With no listener object the error is dropped after logging.
    	if (sListenerGameObject != null) {
			UnityPlayer.UnitySendMessage(sListenerGameObject, "OnErrorPurchase"
				, (errCode
				+ "##TF##"
				+ errMessage));
		}
	}
    
    private static String getErrorMessage(int errCode) {
    	UtilsLog.printvLog(TAG, "BillingUnityPlayerActivity getErrorMessage errorCode:" + errCode);
    	
    	String errMessage="";
		
		switch (errCode) {
		case 1001:
			errMessage = "No Supported In App Billing";
			break;		
		case 1000:
			errMessage = "No Initialize BillingWarraper";
			break;
		default:
			break;
		}
		return errMessage;
    }

	/**
	 * A null list is ignored. Purchased items are stored, reported and consumed; items in any
	 * other state are consumed without being stored or reported. A failed database write is
	 * reported as 1099, but the item is still reported and consumed.
	 */
	@Override
	public void onPurchase(List<Purchase> purchases) {
		
		UtilsLog.printvLog(TAG, "BillingUnityPlayerActivity onPurchase purchases:" + purchases);
		
		if (purchases != null) {
			for (Purchase purchase : purchases) {
				// Compares the enum's ordinal with the integer state, so the order of
				// PurchaseState constants must match the state numbers.
				if (Consts.PurchaseState.PURCHASED.ordinal() == purchase.getPurchaseState()) {
					SQLiteDatabase accountingDB = null;
					
					AccountingDBHelper helper = new AccountingDBHelper(this);
					
					try {
						accountingDB = helper.getWritableDatabase();
						helper.accountingTableWrite(accountingDB,
								purchase.getDeveloperPayload() 
								,purchase.getPackageName()
								,purchase.getOriginalJson()
								,purchase.getSignature()
								);
						
					} catch (Exception e) {
						sendUnityError(1099, e.getMessage());
						
					} finally {
						if (accountingDB != null && accountingDB.isOpen()) {
							accountingDB.close();
						}
					}
					
					if (sListenerGameObject != null) {
                        UnityPlayer.UnitySendMessage(sListenerGameObject, "OnCompletePurchase"
										, (purchase.getDeveloperPayload()
										+ "##TF##"
										+ purchase.getOriginalJson()
										+ "##TF##"
										+ purchase.getSignature()
										));
			    	}
			    	
		        	// Consumed only after the row is written, so the local row stays until
		        	// clearTransaction deletes it.
		        	mWrapper.consumePurchase(purchase);
				} else {
					mWrapper.consumePurchase(purchase);
				}				
			}
		} 
	}

	@Override
	public void onCancel() {
		UtilsLog.printvLog(TAG, "BillingUnityPlayerActivity onCancel");
		
		// Unity側の OnCancelPurchase を呼び出す
    	if (sListenerGameObject != null) {
			// Sends null if no startBuy has run since the class was loaded.
			UnityPlayer.UnitySendMessage(sListenerGameObject, "OnCancelPurchase"
								, LastOrderHistoryId);
		}
	}
}
