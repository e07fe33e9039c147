/*
 * Bridges Google Play in-app billing to Lua callbacks: initWithKey sets up an IabHelper, pay opens
 * the purchase flow, and each successfully consumed purchase is reported to Lua on heartbeats
 * until payWebSuccess or payWebFailedWithOpt removes it. All state is static and shared: the
 * helper, integer Lua function handles where 0 means none, a SharedPreferences file named
 * purchases holding two indexed stores, and an in-memory list of HeatBeatItem entries guarded by
 * lock. One store keeps consumed but unconfirmed orders in slots purchasebeg up to purchasenum,
 * reloaded into the list at each successful setup. The other keeps orders whose consumption
 * failed, retried at each successful setup.
 */
package com.alsalin.games.worldship;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.util.Log;

import com.alsalin.games.worldship.util.Base64;
import com.alsalin.games.worldship.util.IabHelper;
import com.alsalin.games.worldship.util.IabResult;
import com.alsalin.games.worldship.util.Inventory;
import com.alsalin.games.worldship.util.Purchase;

import java.util.ArrayList;
import java.util.List;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.json.JSONException;
import org.json.JSONObject;

public class GooglePlayHelper {
	private final static String TAG = "GooglePlayHelper";
	private static boolean bDebug = true;
	/**
	 * Logs at error level and prints the stack trace unconditionally, unlike LogD, which depends
	 * on bDebug.
	 */
	protected static void LogE(String msg, Exception e) {
		Log.e(TAG, msg, e);
		e.printStackTrace();
	}
	
	protected static void LogD(String msg) {
		if (bDebug) {			
			Log.d(TAG, msg);
		}
	}
	/**
	 * Set by initWithKey; it must be an Activity, because getActivity casts it and both pay and
	 * the setup callback go through that cast.
	 */
	static private Context sContext = null;

	
	private static boolean sInit = false;
	
	/**
	 * Guards sPurchase in addPurchase, onHeatBeat and the in-memory removal of both payWeb
	 * methods.
	 */
	private static Object lock = new Object();
	// 此常量可以用于您发送至Google Play的购买请求中，以区分开来自不同来源的请求。
	public static final int RC_REQUEST = 10001; // arbitrary
	// 商品管理实例
	public static IabHelper sHelper = null;

	/**
	 * Lua function handles passed to initWithKey; 0 means no callback, and each call site checks
	 * for 0 before calling into Lua.
	 */
	private static int sLoadingShowFunc = 0;
	private static int sLoadingHideFunc = 0;
	private static int sPaySuccessCallBack = 0;
	private static int sPayHappyUniverseFunc = 0;

    /**
     * Opened only after billing setup succeeds; until then every method that reads or writes
     * purchase slots would throw NullPointerException.
     */
    private static SharedPreferences sPreferences;
    private static SharedPreferences.Editor sEditor;


	public static Context getContext(){
		return sContext;
	}

	public static Activity getActivity(){
		return (Activity)sContext;
	}

	/**
	 * Stores the context and Lua handles, replaces the pending list and starts asynchronous
	 * billing setup. In the setup callback the order matters: the preferences must exist before
	 * consumeDelayPurchase and requestPayDelay read them, and sInit lets heartbeats start
	 * reporting. If setup fails, sInit is not set and the preferences stay unopened, so heartbeats
	 * do nothing.
	 */
	public static void initWithKey(Context context,
								   String base64EncodedPublicKey,
								   int func,
								   int showfunc,
								   int hidefunc,
								   int payHappyUniversefunc ) {
		sContext = context;
		sPaySuccessCallBack = func;
		sLoadingShowFunc = showfunc;
		sLoadingHideFunc = hidefunc;
		sPayHappyUniverseFunc = payHappyUniversefunc;

		// A fresh list discards entries from an earlier call; requestPayDelay refills it from
		// storage once setup succeeds.
		sPurchase = new ArrayList<HeatBeatItem>();

		 Log.d(TAG, "Creating IAB helper. sPaySuccessCallBack=" + func + " sLoadingShowFunc=" + showfunc +" sLoadingHideFunc="+hidefunc );

		 
		 sHelper = new IabHelper(getContext(), base64EncodedPublicKey);
		 Log.d(TAG, "Starting setup.");
		 sHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
		 public void onIabSetupFinished(IabResult result) {
			 Log.d(TAG, "Setup finished.");
			 if (!result.isSuccess()) {
				 // 出错
				 Log.e(TAG, "Problem setting up in-app billing: " + result);
				 return;
			 }
			 sPreferences = getActivity().getSharedPreferences("purchases", Context.MODE_APPEND);
			 sEditor = sPreferences.edit();
			 //消耗游戏缓存中的商品
			 consumeDelayPurchase();
			 // 商品初始化成功
			 sInit = true;
			 sHelper.queryInventoryAsync(sGotInventoryListener);
			 // 恢复本地缓存中尚未确认的订单
             requestPayDelay();
			 Log.d(TAG, "Querying inventory. Setup successful. ");
			}
		});
	}

	/**
	 * Consumes every purchase Play still reports as owned, so an item bought but never consumed
	 * goes through sConsumeFinishedListener exactly like a fresh purchase.
	 */
	private static IabHelper.QueryInventoryFinishedListener sGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		public void onQueryInventoryFinished(IabResult result,
											 Inventory inventory) {
			Log.d(TAG, "Query inventory finished.");
			if (sHelper == null || result.isFailure()
					|| result == null) {
				return;
			}

			Log.d(TAG, "Query inventory was successful.");

			// 消耗所有未提交的商品
			List<Purchase> list = inventory.getAllPurchases();
			for (Purchase p : list) {

                Log.d(TAG, "Query inventory orderid = " + p.getOrderId());

				sHelper.consumeAsync(p, sConsumeFinishedListener);
			}
			Log.d(TAG, "Query inventory index = " + itemids.length );
		}
	};



	// 购买支付回调
	// 购买监听
	static private IabHelper.OnIabPurchaseFinishedListener sPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		// On failure nothing is consumed, and only response 7 shows a dialog; the dialog is built
		// through runOnUiThread because views must be created on the UI thread.
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			if (result.isFailure()) {
				Log.d(TAG, "Error purchasing: " + result);
				// 7: 商品已拥有
				if (result.getResponse() == 7) {
					Worldship.instance.runOnUiThread(new Runnable(){
						public void run(){
							new AlertDialog.Builder(sContext)
							.setTitle("")
							.setMessage("Item Already Owned")
							.setPositiveButton("OK", null)
							.show();					
						}
					});					
				}
				return;
			}
			Log.d(TAG, "Success!");
			// Shows the game's loading indicator while consumption runs; the handle is released
			// right after this call.
			if( sLoadingShowFunc != 0 ) {
				Cocos2dxLuaJavaBridge.callLuaFunctionWithString(sLoadingShowFunc, "");
				Cocos2dxLuaJavaBridge.releaseLuaFunction(sLoadingShowFunc);
			}

			//钱扣完，商品一定要被消耗掉 才会给用户商品，要不一次也购买不了
			sHelper.consumeAsync(purchase, sConsumeFinishedListener);

		}
	};

	//消耗
	private static IabHelper.OnConsumeFinishedListener sConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
		// On success the order is persisted with saveItem, queued for heartbeat reporting with
		// addPurchase, passed to sendHUMessage, and any consume-retry slot with the same order id
		// is cleared. On failure the loading indicator is hidden and the purchase is stored so
		// consumeDelayPurchase retries it at the next setup.
		public void onConsumeFinished(Purchase purchase, IabResult result) {
			Log.d(TAG, "Consumption finished. Purchase: " + purchase + ", result: " + result);
			// 如果消耗成功，就可以向用户提供内容
			if (result.isSuccess()) {
				Log.d(TAG, "Consumption successful. Provisioning.");
				//把当前购买的商品缓存到游戏中，游戏重新启动，直接从此处获取
				saveItem(purchase);
                addPurchase(purchase);
				//如果是happyuniverse给他们发送协议

				sendHUMessage(purchase);

				//将延迟消耗的商品从游戏缓存中删除
				removeconsumeDelayPurchase(purchase.getOrderId());
			} else {
				if (sLoadingHideFunc != 0) {
					Cocos2dxLuaJavaBridge.callLuaFunctionWithString(sLoadingHideFunc, "");
					Cocos2dxLuaJavaBridge.releaseLuaFunction(sLoadingHideFunc);
				}

				//把消耗失败的商品缓存到游戏中，游戏再次启动会再次消耗
				saveConsumeFailed(purchase);
				Log.e(TAG, "Error while consuming: " + result);
			}
			Log.d(TAG, "End consumption flow.");
		}
	};

	/**
	 * Called from Lua to buy a product. Play's purchase screen opens, and its result comes back
	 * through onActivityResult to sPurchaseFinishedListener.
	 */
	public static void pay(final String sku) {
		getActivity().runOnUiThread(new Runnable() {
			public void run() {
				sHelper.launchPurchaseFlow(getActivity(), sku, RC_REQUEST, sPurchaseFinishedListener);
			}
		});
	}

	/**
	 * Forwards the activity result to IabHelper, which completes a flow started by pay; false
	 * means IabHelper did not handle it, so the caller can process it itself.
	 */
	public static boolean onActivityResult(int requestCode, int resultCode,
			Intent data) {
		LogD("onActivityResult(" + requestCode + ", " + resultCode + ", data)");
		boolean handled=sHelper.handleActivityResult(requestCode, resultCode, data);
		if(handled)
		{
			LogD("handled = TRUE");	
		}else{
			
			LogD("handled = FALSE");
		}
		return handled;
		
		 
	}
	
	/**
	 * Appends the purchase to the unconfirmed store at slot purchasenum and then advances
	 * purchasenum; purchasebeg is written back unchanged. For example, with purchasenum 2 it
	 * writes orderid2, signature2, originals2 and type2, and purchasenum becomes 3. commit writes
	 * synchronously, so the slot is on disk before the method returns.
	 */
	private static void saveItem(Purchase purchase)
	{
		int purchasenum = sPreferences.getInt("purchasenum", 0);
		int purchasebeg = sPreferences.getInt("purchasebeg", 0);

		String strKey = "orderid" + purchasenum;
		sEditor.putString(strKey, purchase.getOrderId());
		strKey = "signature" + purchasenum;
		sEditor.putString(strKey, purchase.getSignature());
		strKey = "originals" + purchasenum;
		sEditor.putString(strKey, purchase.getOriginalJson());
		strKey = "type" + purchasenum;
		sEditor.putString(strKey, purchase.getItemType());

		sEditor.putInt("purchasenum", purchasenum + 1);
		sEditor.putInt("purchasebeg", purchasebeg);
		sEditor.commit();
		Log.d(TAG, "google play: OrderId=" + purchase.getOrderId() + "   purchasenum=" + purchasenum + "1");
	}

	private static List<HeatBeatItem> sPurchase;
    /**
     * Rebuilds a Purchase for each slot from purchasebeg to purchasenum - 1 and queues it with
     * addPurchase, so orders the server has not yet confirmed are reported again after a restart.
     * Slots missing an order id, signature or JSON are skipped; confirmed slots have their orderid
     * key removed, so they fall into this case. A slot whose Purchase construction throws is
     * logged and skipped.
     */
    public static void requestPayDelay(){

        Log.d(TAG, "requestPayDelay 3");

        int purchasenum = sPreferences.getInt("purchasenum", 0);
        int purchasebeg = sPreferences.getInt("purchasebeg", 0);

        if( purchasenum <= purchasebeg )
        {
            Log.d(TAG, "google play: purchasenum<=0");
            return;
        }
        Log.d(TAG, "requestPayDelay purchasenum=" + purchasenum + "purchasebeg="+purchasebeg);
        for( int i = purchasebeg; i < purchasenum; ++i )
        {
            String strKey = "orderid" + i;
            String strOrderId = sPreferences.getString(strKey, "");
            strKey = "signature" + i;
            String strSignature = sPreferences.getString(strKey, "");
            strKey = "originals" + i;
            String strOriginals = sPreferences.getString(strKey, "");
            strKey = "type" + i;
            String strType = sPreferences.getString(strKey, "");

            Log.d(TAG, "google play: orderId="+strOrderId+"signature="+strSignature);
            if(strOrderId.isEmpty() || strSignature.isEmpty() || strOriginals.isEmpty() ){

            }else {
                    try {
                        Purchase saveValue = new Purchase(strType, strOriginals, strSignature);
                        addPurchase(saveValue);
                    }catch (Exception e){

                        Log.d(TAG, "");
                    }

            }

        }
    }

	/**
	 * Server confirmed the order. Its stored keys are removed and purchasebeg moves only past slots
	 * that are empty or confirmed. The in-memory entry is dropped only when the stored range is
	 * non-empty.
	 */
	public static void payWebSuccess( String orderId ){

        Log.d(TAG, "google play: payWebSuccess");

		int purchasenum = sPreferences.getInt("purchasenum", 0);
		int purchasebeg = sPreferences.getInt("purchasebeg", 0);

		if( purchasenum > purchasebeg )
		{
            Log.d(TAG, "google play: purchasenum="+purchasenum);
			boolean unconfirmedBefore = false;
			// purchasebeg lands on the index of the last empty or matched slot before the first
			// other order, not past it. Example: beg 0, num 3, slot 0 empty, slot 1 matches, slot
			// 2 holds another order; beg becomes 1, and the now-empty slot 1 is passed over by the
			// empty checks on later scans.
			for( int i = purchasebeg; i < purchasenum; ++i )
			{
				String strKey = "orderid"+i;
				String strOrderId =  sPreferences.getString(strKey, "");
				//考虑清空后读取的情况
				if( strOrderId.isEmpty() ){
					if( !unconfirmedBefore )
						sEditor.putInt("purchasebeg", i );
				}else {
                    Log.d(TAG, "google play: strOrderId="+strOrderId);
                    Log.d(TAG, "google play: orderid="+orderId);
					if( strOrderId.equals( orderId ) ){
						strKey = "orderid"+i;
						sEditor.remove( strKey );
						strKey = "signature"+i;
						sEditor.remove( strKey );
						strKey = "originals"+i;
						sEditor.remove( strKey );

                        Log.d(TAG, "google play: orderid="+orderId);
						if( !unconfirmedBefore )
							sEditor.putInt("purchasebeg", i);
					}
					else
						unconfirmedBefore = true;
				}
			}
			sEditor.commit();

			// The in-memory list is searched separately from storage; only the first entry with
			// this order id is removed.
			synchronized (lock) {
				for (int i = 0; i < sPurchase.size(); ++i) {
					HeatBeatItem item = sPurchase.get(i);
					if (orderId.equals(item.purchase.getOrderId())) {
						sPurchase.remove(item);

                        Log.d(TAG, "google play: orderid="+orderId);
						break;
					}
				}
			}
		}
		else
		{

            Log.d(TAG, "google play: purchasenum<="+purchasebeg);

		}
	}
	/**
	 * Performs the same slot removal, purchasebeg update and in-memory removal as payWebSuccess,
	 * and differs only in logging. When stored slots exist, the order is therefore no longer
	 * reported by heartbeats after either call.
	 */
	public static void payWebFailedWithOpt( String orderId )
	{

        Log.d(TAG, "google play: payWebSuccess");

		int purchasenum = sPreferences.getInt("purchasenum", 0);
		int purchasebeg = sPreferences.getInt("purchasebeg", 0);

		if( purchasenum > purchasebeg )
		{
            Log.d(TAG, "google play: purchasenum="+purchasenum);

			boolean unconfirmedBefore = false;
			for( int i = purchasebeg; i < purchasenum; ++i )
			{
				String strKey = "orderid"+i;
				String strOrderId =  sPreferences.getString(strKey, "");
				//考虑清空后读取的情况
				if( strOrderId.isEmpty() ){
					if( !unconfirmedBefore )
						sEditor.putInt("purchasebeg", i );
				}else {
                    Log.d(TAG, "google play: strOrderId="+strOrderId);
                    Log.d(TAG, "google play: orderid="+orderId);
                    Log.d(TAG, "google play: sPayHappyUniverseFunc="+sPayHappyUniverseFunc);
					if( strOrderId.equals( orderId ) ){
						strKey = "orderid"+i;
						sEditor.remove( strKey );
						strKey = "signature"+i;
						sEditor.remove( strKey );
						strKey = "originals"+i;
						sEditor.remove( strKey );

                        Log.d(TAG, "google play: orderid="+orderId);

						if( !unconfirmedBefore )
							sEditor.putInt("purchasebeg", i);
					}
					else
						unconfirmedBefore = true;
				}
			}
			sEditor.commit();

			synchronized (lock) {
				for (int i = 0; i < sPurchase.size(); ++i) {
					HeatBeatItem item = sPurchase.get(i);
					if (orderId.equals(item.purchase.getOrderId())) {
						sPurchase.remove(item);
                        Log.d(TAG, "google play: orderid="+orderId);
						break;
					}
				}
			}
		}
		else
		{

			Log.d(TAG, "google play: purchasenum<="+purchasebeg);

		}
	}

	/**
	 * Releases the billing helper; this requires initWithKey to have created it first, otherwise
	 * it throws NullPointerException.
	 */
	public static void dispose() {
		sHelper.dispose();
	}
	
	boolean verifyDeveloperPayload(Purchase p) {
		p.getDeveloperPayload();
		return true;
	}
	
	/**
	 * Count 0 makes the next heartbeat report this purchase at once; duplicate order ids are not
	 * checked.
	 */
	public static void  addPurchase(Purchase purchase)
	{
		HeatBeatItem item = new HeatBeatItem();
		item.purchase = purchase;
		item.count = 0;
		synchronized (lock) {
			sPurchase.add(item);
		}
	}

	/**
	 * Heartbeat entry point. It does nothing until billing setup has succeeded, and it holds lock
	 * while succeedPurchase walks the list.
	 */
	public static void onHeatBeat()
	{
		Log.d(TAG, "ConsumeFinish!!!!!  onResume");
		synchronized (lock) {
			if (sInit)
				succeedPurchase();
		}
	}

	/**
	 * An entry is reported when its count is 0; its count is then set to 10 and decreases by one
	 * per call, so it is re-sent every 11 calls (sent on call 1, counts 9 down to 0 over calls 2
	 * to 11, sent again on call 12). Callers other than onHeatBeat must hold lock themselves.
	 */
	public static void succeedPurchase()
	{
		for( int i = 0; i < sPurchase.size(); ++i) {
			HeatBeatItem item = sPurchase.get(i);
			if( item.getCount() == 0 ) {
				new Handler(Worldship.instance.getMainLooper()).postDelayed(new Runnable() {
					@Override
					public void run() {
						succedPurchaseWithString(item.purchase.getSignature(),item.purchase.getOriginalJson());
					}

				}, (i%10)*10+200);
				item.setCount(10);
				Log.d(TAG, "ConsumeFinish SuccessdPurchase sigture:" + item.purchase.getSignature() + "sigture_data:" + item.purchase.getOriginalJson());
			}
			else
			{
				item.setCount(item.getCount()-1);
				Log.d(TAG, "ConsumeFinish SuccessdPurchase sigture:" + item.purchase.getSignature() + "sigture_data:" + item.purchase.getOriginalJson() + "count="+item.getCount());
			}
		}

	}

	/**
	 * Packs the Base64 of the signature's bytes (platform default charset) and the original
	 * receipt JSON into one JSON string for Lua. The handle is not released here, so later
	 * heartbeats can call it again.
	 */
	private static void succedPurchaseWithString(String signature,String originalJson)
	{
		if( sPaySuccessCallBack != 0 )
		{
			Log.d(TAG, "succedPurchaseWithString enter signature:" + signature + "signature_data:" + originalJson);

		JSONObject json = new JSONObject();
		
		try {
			json.put("signature", Base64.encode(signature.getBytes()));
			json.put("originals", originalJson);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		String str = json.toString();
		
		Log.d(TAG, "succedPurchaseWithString callback string:" + str);
		
		Cocos2dxLuaJavaBridge.callLuaFunctionWithString(sPaySuccessCallBack, str);
		}
	}
	/**
	 * Appends to the consume-retry store under the keys purchase<N>type, orderid, signature and
	 * jsoninfo, then increments purchase_consume_num. That counter is never decreased, so the
	 * index range only grows and removed slots remain as gaps.
	 */
	private static void saveConsumeFailed(Purchase purchase)
	{
		int purchase_consume_num = sPreferences.getInt("purchase_consume_num", 0);
		if( purchase_consume_num < 0 )
			return;
		String strkey = "purchase" + purchase_consume_num + "type";
		sEditor.putString(strkey, purchase.getItemType());
		strkey = "purchase" + purchase_consume_num + "orderid";
		sEditor.putString(strkey, purchase.getOrderId());
		strkey = "purchase" + purchase_consume_num + "signature";
		sEditor.putString(strkey, purchase.getSignature());
		strkey = "purchase" + purchase_consume_num + "jsoninfo";
		sEditor.putString(strkey, purchase.getOriginalJson());
		sEditor.putInt("purchase_consume_num", purchase_consume_num+1);
		sEditor.commit();
	}

	/**
	 * Retries consumption for each retry slot that still holds JSON; gaps left by
	 * removeconsumeDelayPurchase fail the empty check and are skipped. Each retry reports to
	 * sConsumeFinishedListener, so success clears the slot and failure appends a new slot for the
	 * same order.
	 */
	private static void consumeDelayPurchase()
	{
		int purchase_consume_num = sPreferences.getInt("purchase_consume_num", 0);
		for( int i = 0; i < purchase_consume_num; ++i )
		{
			String strkey = "purchase" + i + "type";
			String strType = sPreferences.getString(strkey, "");
			strkey = "purchase" + i + "signature";
			String strSignature = sPreferences.getString(strkey, "");
			strkey = "purchase" + i + "jsoninfo";
			String strJsonInfo = sPreferences.getString(strkey, "");
			if( !strJsonInfo.isEmpty() )
			{
				try {
					Purchase saveValue = new Purchase(strType, strJsonInfo, strSignature);
					sHelper.consumeAsync(saveValue, sConsumeFinishedListener);
				}catch (Exception pe){

					Log.d(TAG, "Error consume again: id" + i + "message"+pe.getMessage());
				}

			}
		}
	}

	/**
	 * Removes the four keys of every retry slot with this order id and leaves purchase_consume_num
	 * unchanged; it commits even when nothing matched.
	 */
	private static void removeconsumeDelayPurchase( String strOrderID )
	{
		int purchase_consume_num = sPreferences.getInt("purchase_consume_num", 0);
		for( int i = 0; i < purchase_consume_num; ++i )
		{
			String strkey = "purchase" + i + "orderid";
			String strOrderId = sPreferences.getString(strkey, "");
			if( !strOrderId.isEmpty() &&  strOrderId.equals( strOrderID ) )
			{
				sEditor.remove(strkey);
				strkey = "purchase" + i + "type";
				sEditor.remove(strkey);
				strkey = "purchase" + i + "signature";
				sEditor.remove(strkey);
				strkey = "purchase" + i + "jsoninfo";
				sEditor.remove(strkey);
			}
		}
		sEditor.commit();
	}

	/**
	 * Reads productId from the receipt JSON and sends orderid and productid to Lua; if the receipt
	 * lacks productId, getString throws and no call is made.
	 */
	private static void sendHUMessage( Purchase purchase ){
		if( sPayHappyUniverseFunc == 0 )
			return;
		try {
			JSONObject pass = new JSONObject( purchase.getOriginalJson() );
			String productId = pass.getString("productId");
			String orderId = purchase.getOrderId();

			JSONObject in = new JSONObject();
			in.put("orderid",orderId);
			in.put("productid",productId);

            Log.d(TAG, "google play: orderId="+orderId + " productid=" + productId);

			Cocos2dxLuaJavaBridge.callLuaFunctionWithString(sPayHappyUniverseFunc, in.toString());

		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Read only for its length in the inventory log line.
	 */
	private static String[] itemids = new String[] {
		Config.SKU_MIN,
		Config.SKU_IT1,
		Config.SKU_IT2,
		Config.SKU_IT3,
		Config.SKU_IT4,
		Config.SKU_IT5,
		Config.SKU_MAX,
	};


}
