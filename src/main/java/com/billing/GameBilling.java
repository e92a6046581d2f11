/*
 * Connects Google Play in-app billing, through IabHelper, to the game's script side via JSCall,
 * and reports every outcome as a JSON string. One lazily created instance holds the helper, a
 * setup flag, the configured product IDs and a queue of purchases awaiting consumption.
 * initBilling parses the IDs and starts setup on the UI thread, then onIabSetupFinished queries
 * inventory. onQueryInventoryFinished reports product details and any owned purchases. A purchase
 * result returns through onActivityResult to onIabPurchaseFinished, and consumes run one at a time
 * through the queue.
 */
package com.billing;

import android.content.Intent;
import android.os.RemoteException;
import android.util.Log;

import classic.gbaemu.games.App;
import classic.gbaemu.games.JSCall;
import classic.gbaemu.games.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

// ---- Support Async ----
public class GameBilling implements IabHelper.QueryInventoryFinishedListener, IabHelper.OnIabPurchaseFinishedListener,
		     IabHelper.OnConsumeFinishedListener,IabHelper.OnIabSetupFinishedListener { 
	/**
	 * Created by instance() on first use; every listener argument passes instance(), so all
	 * billing callbacks reach this one object.
	 */
	static GameBilling _inst	 		= null;
	static final int IAP_REQUEST_CODE 	= 26112014;
	static final String TAG 			= "GoogleBilling";  
	static final String CLIENT_REQUEST_PURCHASE = "iap_purchase_state";
	static final String IAP_PRODUCT_DETAILS = "iap_products_detail";
	/**
	 * Values sent in the "result" JSON key; the error path in onIabPurchaseFinished uses the
	 * literals 3 and 4 instead.
	 */
	static final int RESULT_PURCHASE_SUCCESS = 1;
	static final int RESULT_PURCHASE_WAITING = 2;
	static final int RESULT_PURCHASE_ERROR = 3;
	
	IabHelper mHelper;
	boolean hasInit		 = false;
	/**
	 * Index 0 is the purchase whose consume is in flight; later entries wait until
	 * onConsumeFinished reaches them.
	 */
	List<Purchase> queueConsume = null;
	/**
	 * Repeated initBilling calls append, so duplicate IDs are kept.
	 */
	List<String> productIds 	= null;

	public GameBilling(){
		hasInit			= false;
		queueConsume 	= new ArrayList<Purchase>();
		productIds		= new ArrayList<String>();
		// Requires App.instance to exist before the first instance() call.
		iapBaseCode = App.instance.getResources().getString(R.string.google_iap_basecode);
		 Log.i(TAG,"Google IAP Base64 : "+iapBaseCode);
	}
	
	public static GameBilling instance(){
		if(_inst == null){
			_inst = new GameBilling();
		}
		return _inst;
	}
	
	public void initBilling(String pIds) { 
		Log.i(TAG,"Request Product Info "+pIds);
		if(pIds.equalsIgnoreCase("")){ return; }
		// Add List
		String[] array 		= pIds.split(",", -1);
		for(int a = 0;a<=array.length-1;a++){
			if (!array[a].equalsIgnoreCase("")) {
				productIds.add(array[a]);
			}
		}
		// Create Instance Iap
		App.instance.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					mHelper = new IabHelper(App.instance, iapBaseCode);
					mHelper.enableDebugLogging(true);
					mHelper.startSetup(instance());
					hasInit = false;
				} catch (Exception e) {
					Log.i(TAG,"initBilling error "+e.getMessage());
				}
			}
		});
	}
	
	public void onDestroy() {
		try {
			if (mHelper != null) {
				mHelper.dispose();
				mHelper = null;
				Log.d(TAG, "IAP destroy");
			}
		} catch (Exception e) {
			Log.i(TAG, "Destroy Billing Error "+e.getMessage());
		}
	}
	
	@Override
	public void onIabSetupFinished(IabResult result) {
		// On failure hasInit stays false, so onPurchaseItem will not launch a purchase flow.
		if (mHelper == null || result == null || !result.isSuccess()){
			hasInit = false;
			return;
		}
		hasInit = true;
		try { 
			mHelper.queryInventoryAsync(this);
		} catch (Exception e) {
			Log.i(TAG,"queryInventoryAsync error "+e.getMessage());
		}
	}
	@Override
	public void onIabPurchaseFinished(IabResult result, Purchase info) {
		if (mHelper == null || !result.isSuccess()) {
			// Failures report 3, or 4 when the response code is -1005, with no other keys.
			int r = 3;
			if(result.getResponse() == -1005)
				r = 4;
			JSONObject obj = new JSONObject();
			try {
				obj.put("result", r);
				JSCall.purchaseSuccess(obj.toString());
			} catch (Exception e) {
			}
		} else {   
			Log.i(TAG,"Purchase "+info.getOriginalJson()+" \n ##Sig: "+info.getSignature()+"\n ## OrderId : "+info.getOrderId()+"\n ## Payload : "+info.getDeveloperPayload());
			callbackPurchaseSuccess(info);   
		}
	}

	@Override
	public void onConsumeFinished(final Purchase purchase, IabResult result) {
		// Matches by identity, not equals, and scans backwards so a removal does not shift entries
		// not yet visited.
		int sz = queueConsume.size();
		for(int a=sz - 1;a>=0;a--){
			if(queueConsume.get(a)==purchase){
				queueConsume.remove(a);
				continue;
			}
		}
		// The new head is consumed next, chaining consumes strictly one after another.
		if(queueConsume.size()>0){
			 final Purchase p = queueConsume.get(0);
			 App.instance.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
						mHelper.consumeAsync(p, instance());
					} catch (Exception e) {
						Log.i(TAG,"consume item "+p.getSku()+" error "+e.getMessage());
					}
				}
			 });
		}
	}

	@Override
	public void onQueryInventoryFinished(IabResult result, Inventory inv) {
		if (mHelper == null || 
				result == null || 
				inv==null || 
				!result.isSuccess()) {
			return;
		} 
		try {
			// Loads "inapp" SKU details for productIds into inv; only response 0 sends product
			// info, while owned purchases are reported either way.
			int resp = mHelper.querySkuDetails("inapp",inv, productIds);
			if (resp == 0) {
				callbackProductsDetail(inv);
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Every owned purchase goes in one response; two purchases give num 2 with keys
		// productId0, data0, signature0, productId1 and so on.
		List<Purchase> p = inv.getAllPurchases();
		if(p.size() > 0){
			callbackPurchaseWaitSuccess(inv.getAllPurchases());
		}
	}
	 
	
	public void onActivityResult(int requestCode, int resultCode, Intent data){
		try {
			if (mHelper != null) {
				// The activity must forward its results here, or purchase flows never reach
				// onIabPurchaseFinished.
				mHelper.handleActivityResult(requestCode, resultCode, data);
			}
		} catch (Exception e) {
		}
	}
	
	public void onPurchaseItem(final String id){
		if(hasInit){
			// While any consume is pending, a new purchase is refused with RESULT_PURCHASE_WAITING
			// instead of starting a flow.
			int s = queueConsume.size();
			if(s > 0){ 
				JSONObject obj = new JSONObject();
				try {
					obj.put("result",RESULT_PURCHASE_WAITING);
					JSCall.purchaseSuccess(obj.toString());
				} catch (Exception e) {
				}
				return;
			}
			App.instance.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
						// The developer payload is empty, and the result arrives in
						// onIabPurchaseFinished.
						mHelper.launchPurchaseFlow(App.instance, id, IAP_REQUEST_CODE, instance(),"");
					} catch (Exception e) {
						Log.e(TAG,"purchase item error "+id);
					}
				}
			});
		}
		else{
			initBilling("");
		}
	}
	
	public void onOpenBilling(){
		App.instance.runOnUiThread(new Runnable() {
			@Override
			public void run() { 
				if(!hasInit)
					initBilling("");
				else{
					try {
						// Once setup has finished, a re-query reports product details and owned
						// purchases again.
						mHelper.queryInventoryAsync(instance()); 
					} catch (Exception e) {
						Log.i(TAG,"queryInventoryAsync error "+e.getMessage());
					} 
				}
			}
		});
	}
	
	public void onConsumeItem(final Purchase p){
		queueConsume.add(p);
		// Only a purchase that lands in an empty queue starts consuming here; any other waits for
		// onConsumeFinished.
		if(queueConsume.size() > 1){
			Log.i(TAG,"Queue consume "+p.getSku());
		}
		else{
			App.instance.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
						mHelper.consumeAsync(p, instance());
					} catch (Exception e) {
						Log.i(TAG,"consumeAsync "+p.getSku()+" error "+e.getMessage());
					}
				}
			});
		}
	}
	
	String iapBaseCode = "";
	
	public void callbackPurchaseSuccess(Purchase p){
		JSONObject obj = new JSONObject();
		try {
			obj.put("result",RESULT_PURCHASE_SUCCESS);
			// Uses the same indexed key layout as callbackPurchaseWaitSuccess, with num set to 1.
			obj.put("num", 1);
			obj.put("productId0", p.getSku());
			obj.put("data0", p.getOriginalJson());
			obj.put("signature0", p.getSignature());
			JSCall.purchaseSuccess(obj.toString());
		} catch (Exception e) {
			Log.e(TAG,"generate purchase response error "+e.toString());
		}
	}
 
	public void callbackPurchaseWaitSuccess(List<Purchase> list){
		JSONObject obj = new JSONObject();
		try {
			obj.put("result",RESULT_PURCHASE_SUCCESS);
			obj.put("num", list.size());
			for(int a=0;a<list.size();a++){
				obj.put("productId"+a, list.get(a).getSku());
				obj.put("data"+a, list.get(a).getOriginalJson());
				obj.put("signature"+a, list.get(a).getSignature());
			}
			JSCall.purchaseSuccess(obj.toString());
		} catch (Exception e) {
			Log.e(TAG,"callbackPurchaseWaitSuccess "+e.toString());
		}
	}
	
	public void callbackProductsDetail(Inventory inv){
		try {
			JSONObject obj = new JSONObject();
			// Adds one entry per configured ID, holding the raw JSON of its SKU details; any
			// exception drops the whole response and is only logged.
			for(int a=0;a<productIds.size();a++){
				SkuDetails sku = inv.getSkuDetails(productIds.get(a));
				obj.put(productIds.get(a), sku.mJson);
			}
			JSCall.responseProductInfo(obj.toString());
		} catch (Exception e) {
			Log.e(TAG,"callbackProductsDetail "+e.toString());
		}
	}
}
