/*
 * Wraps one Play Billing BillingClient behind a process-wide singleton that connects to the
 * service, queries products and purchases, launches purchase flows, and consumes and acknowledges
 * purchases. clientConnection must run first: it builds the static client once, stores the
 * listener and activity, and after a successful connection notifies the listener and queries owned
 * in-app purchases. Most request methods wrap their work in a Runnable for executeServiceRequest,
 * which runs it now when connected or reconnects first. Results return through
 * BillingUpdatesListener, and two in-memory lists track incomplete and pending purchases by order
 * id.
 */
package com.elvalio.xcyyiaphelper;

import android.app.Activity;
import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class BillingUtil implements PurchasesUpdatedListener {
	private static final String TAG = "GoogleIapHelper";
	/**
	 * Eager singleton; getInstance always returns this one instance.
	 */
	private static BillingUtil billingUtil = new BillingUtil();
	/**
	 * Static and created lazily by clientConnection, then reset to null by destroy or
	 * closeBillingServer; the methods that dereference it directly need clientConnection to have
	 * run first.
	 */
	private static BillingClient mBillingClient = null;
	private BillingUpdatesListener mBillingUpdatesListener;
	private Activity mActivity;

	/**
	 * Purchase tokens already passed to consumeAsync, created on first use; entries are never
	 * removed here, so a repeat call for a token is skipped even after its earlier consume has
	 * finished.
	 */
	private Set<String> mTokensToBeConsumed;
	/**
	 * Incomplete purchases, unique by order id through pushUmconleteTransaction; each
	 * queryPurchases request clears it before querying.
	 */
	private final List<Purchase> mPurchases = new ArrayList();
	/**
	 * Pending purchases, unique by order id through pushPendingTransaction; checkRemovePendingList
	 * takes entries out.
	 */
	private final List<Purchase> mPendingPurchases = new ArrayList<>();
	/**
	 * Set to true by checkRemovePendingList when it removes a pending entry; it is cleared only
	 * through setPendingChangeState.
	 */
	private Boolean mIsRemoveFromPending =  false;  

	public interface BillingUpdatesListener {
		void onBillingClientSetupFinished();
		void onPurchasesUpdated(List<Purchase> purchases);
		/**
		 * Receives every non-OK response code from onPurchasesUpdated, together with the full
		 * BillingResult.
		 */
		void onPurchasesFaild(int responseCode,BillingResult billingResult);
		void onConsumeFinished(String token, int result);
	}

	public static BillingUtil getInstance() 
	{
		return billingUtil;
	}
	/**
	 * A later call reuses the existing client, whose purchase listener is this singleton, but it
	 * replaces the stored listener and activity and starts the connection again.
	 */
	public void clientConnection(Activity activity, BillingUpdatesListener updatesListener) 
	{
		if( mBillingClient == null)
		{
			mBillingClient = BillingClient.newBuilder(activity).enablePendingPurchases().setListener(this).build();
		}

		mBillingUpdatesListener = updatesListener;
		mActivity = activity;

		XcyyIapHelper.runPurchasingLog("clientConnection Start",null);
		startServiceConnection(() -> {
			clientConnectionCallBack();
		});
	}
	/**
	 * The listener hears that setup finished before the purchase query is issued.
	 */
	private void clientConnectionCallBack()
	{
		mBillingUpdatesListener.onBillingClientSetupFinished();
		queryPurchases();
	}
	/**
	 * executeOnSuccess runs only when setup returns OK; any other code is reported and the
	 * runnable is dropped, and a disconnect is reported without retrying here.
	 */
	private void startServiceConnection(final Runnable executeOnSuccess) 
	{
		XcyyIapHelper.runPurchasingLog("BillingUtil startServiceConnection onenter",null);
		mBillingClient.startConnection(new BillingClientStateListener() {
			@Override
			public void onBillingSetupFinished(BillingResult billingResult) {
				if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK ) 
				{
					XcyyIapHelper.runPurchasingLog("BillingUtil->startServiceConnection->onBillingSetupFinished OK!!",null);
					executeOnSuccess.run();
				} 
				else
				{
					XcyyIapHelper.runOnBillingGLErrorMsg("BillingUtil->startServiceConnection->startConnection->onBillingSetupFinished",billingResult);
				}
			}
			@Override
			public void onBillingServiceDisconnected() {
				XcyyIapHelper.runOnBillingGLErrorMsg("BillingUtil->startServiceConnection->startConnection->onBillingServiceDisconnected",null);
				XcyyIapHelper.onBillingServiceDisconnected();
			}
		});
	}
	/**
	 * Both the client's purchase updates and queryPurchases results arrive here; response code 0
	 * is BillingResponseCode.OK, and every other code goes to onPurchasesFaild.
	 */
	@Override
	public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> list) 
	{
		int responseCode = billingResult.getResponseCode();
		if( responseCode == 0 ) 
		{
			Log.v(TAG,"onPurchasesUpdated() - ok  size = "+list.size());
			mBillingUpdatesListener.onPurchasesUpdated(list);
		} 
		else 
		{
			mBillingUpdatesListener.onPurchasesFaild(responseCode,billingResult);
		}
	} 
	/**
	 * Clears mPurchases and then asks for owned INAPP purchases; an OK result is routed through
	 * onPurchasesUpdated to the listener, and a failure is only reported.
	 */
	public void queryPurchases() 
	{
		Runnable queryToExecute = () ->
		{
			mPurchases.clear();
			final PurchasesResponseListener listener = new PurchasesResponseListener()
			{
				@Override
				public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases) {
					if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) 
					{
						Log.d(TAG, "queryPurchasesAsync BillingResponseCode OK go onPurchasesUpdated ");
						onPurchasesUpdated(billingResult, purchases);
					} 
					else 
					{
						Log.d(TAG, "queryPurchasesAsync BillingResponseCode Failed code :" + billingResult.getResponseCode());

						XcyyIapHelper.runOnBillingGLErrorMsg("BillingUtil->queryPurchasesAsync->Failed",billingResult);
					}
				}
			};

			// The result of isFeatureSupported selects which queryPurchasesAsync overload is used;
			// both ask for INAPP purchases with the same listener.
			if (isFeatureSupported()) 
			{
				Log.v(TAG,"----csc queryPurchasesAsync new ");
				mBillingClient.queryPurchasesAsync(
						QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build(),listener);
			}
			else 
			{
				Log.v(TAG,"----csc queryPurchasesAsync old");
				mBillingClient.queryPurchasesAsync(BillingClient.ProductType.INAPP, listener);
			}
		};

		executeServiceRequest(queryToExecute);
	} 
	/**
	 * Dispatches on the client's connection state: CONNECTED runs the request at once, while
	 * CLOSED and DISCONNECTED reconnect and run it only if setup succeeds. CONNECTING logs and
	 * neither runs nor queues it.
	 */
	private void executeServiceRequest(Runnable runnable)
	{
		int status = mBillingClient.getConnectionState();
		switch (status) {
			case BillingClient.ConnectionState.CLOSED:
				XcyyIapHelper.runOnBillingGLErrorMsg("BillingUtil->getConnectionState->CLOSED->startServiceConnection",null);
				startServiceConnection(runnable);
				break;
			case BillingClient.ConnectionState.CONNECTED:
				Log.d(TAG,"executeServiceRequest connectStatus = "+"CONNECTED");
				runnable.run();
				break;
			case BillingClient.ConnectionState.CONNECTING:
				XcyyIapHelper.runOnBillingGLErrorMsg("BillingUtil->getConnectionState->CONNECTING->waiting......",null);
				break;
			case BillingClient.ConnectionState.DISCONNECTED:
				XcyyIapHelper.runOnBillingGLErrorMsg("BillingUtil->getConnectionState->DISCONNECTED->startServiceConnection",null);
				startServiceConnection(runnable);
				break;
		}
	}
	/**
	 * True only when the client answers OK for the SUBSCRIPTIONS feature; other codes are logged
	 * and give false.
	 */
	public boolean areSubscriptionsSupported() 
	{
		BillingResult billingResult = mBillingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS);
		if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK)
		{
			Log.w(TAG, "areSubscriptionsSupported() got an error response: " + billingResult.getResponseCode());
		}
		boolean succeeded = billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK;
		return succeeded;
	}
	/**
	 * Ends and clears the client only when it reports ready; otherwise the client, listener and
	 * activity are all kept.
	 */
	public void destroy() 
	{
		Log.d(TAG, "Destroying the manager.");
		if (mBillingClient != null && mBillingClient.isReady())
		{
			mBillingClient.endConnection();
			mBillingClient = null;
		}
	}
	public void initiatePurchaseFlow(final SkuDetails skuDetails
			, final String oldPurchaseToken , final String obfuscatedProfileId) 
	{
		Runnable purchaseFlowRequest = () -> {
			final BillingFlowParams purchaseParams = BillingFlowParams.newBuilder()
					.setObfuscatedAccountId(oldPurchaseToken)
					.setObfuscatedProfileId(obfuscatedProfileId)
					.setSkuDetails(skuDetails)
					.build();
			BillingResult resultCode = mBillingClient.launchBillingFlow(mActivity, purchaseParams);
			if (resultCode.getResponseCode() == BillingClient.BillingResponseCode.OK) 
			{
				XcyyIapHelper.runOnBillingGLErrorMsg("BillingUtil 4.0->launchBillingFlow->success",null);
				Log.d(TAG,"----csc launchBillingFlow success!");
			} 
			else 
			{
				XcyyIapHelper.runOnGLErrorMsg(resultCode.getResponseCode(),"initiatePurchaseFlow failed");
				XcyyIapHelper.runOnBillingGLErrorMsg("BillingUtil->startServiceConnection->startConnection->onBillingSetupFinished",resultCode);
			}
		};

		executeServiceRequest(purchaseFlowRequest);
	}

	/**
	 * Builds a one-product ProductDetails flow and launches it directly instead of through
	 * executeServiceRequest, so the client must already be connected and mActivity set.
	 */
	public void initiatePurchaseFlowV5(final ProductDetails productDetails, final String oldPurchaseToken,
	final String obfuscatedProfileId)
	{
		ImmutableList productDetailsParamsList =ImmutableList.of(
		BillingFlowParams.ProductDetailsParams.newBuilder()
		.setProductDetails(productDetails)
		.build()
		);
		BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
		.setProductDetailsParamsList(productDetailsParamsList)
		.setObfuscatedAccountId(oldPurchaseToken)
		.setObfuscatedProfileId(obfuscatedProfileId)
		.build();
		// Launch the billing flow
		BillingResult resultCode = mBillingClient.launchBillingFlow(mActivity, billingFlowParams);
		if (resultCode.getResponseCode() == BillingClient.BillingResponseCode.OK) 
		{
			XcyyIapHelper.runPurchasingLog("BillingUtil 5.0->launchBillingFlow->success",null);
			Log.d(TAG,"----csc initiatePurchaseFlowV5 success!");
		} 
		else 
		{
			XcyyIapHelper.runOnGLErrorMsg(resultCode.getResponseCode(),"initiatePurchaseFlow failed");
			XcyyIapHelper.runOnBillingGLErrorMsg("BillingUtil->startServiceConnection->startConnection->onBillingSetupFinished",resultCode);
		}
	}
	/**
	 * Every id in skuList is queried as INAPP, and the caller's listener receives the result.
	 */
	public void querySkuDetailsAsync(final List<String> skuList 
			, final SkuDetailsResponseListener listener) 
	{
		Runnable queryRequest = () -> {
			SkuDetailsParams.Builder skuDetailsParams = SkuDetailsParams.newBuilder();
			
			skuDetailsParams.setType(BillingClient.ProductType.INAPP);
			
			skuDetailsParams.setSkusList(skuList);
			mBillingClient.querySkuDetailsAsync(skuDetailsParams.build(), listener);
		};
		executeServiceRequest(queryRequest);
	}

	/**
	 * Queries one INAPP product id, and the caller's listener receives the ProductDetails result.
	 */
	public void queryProductDetailsAsync(final String productId
	, final ProductDetailsResponseListener listener)
	{
		Runnable queryRequest = () -> 
		{
			ImmutableList productList = ImmutableList.of(
			QueryProductDetailsParams.Product.newBuilder()
			.setProductId(productId)
			.setProductType(BillingClient.ProductType.INAPP)
			.build());
			QueryProductDetailsParams queryProductDetailsParams =
			QueryProductDetailsParams.newBuilder()
			.setProductList(productList)
			.build();
			mBillingClient.queryProductDetailsAsync(queryProductDetailsParams, listener);
		};
		executeServiceRequest(queryRequest);
	}

	public void queryPurchaseHistoryAsync(final PurchaseHistoryResponseListener listener)
	{
		Runnable queryToExecute = () -> {
			mBillingClient.queryPurchaseHistoryAsync(BillingClient.ProductType.INAPP, listener);
		};

		executeServiceRequest(queryToExecute);
	}
	/**
	 * Skips a token already recorded in mTokensToBeConsumed. The token is recorded before the
	 * request is issued, and the listener later gets onConsumeFinished with the token and response
	 * code.
	 */
	public void consumeAsync(final ConsumeParams consumeParams) 
	{
		if (mTokensToBeConsumed == null) {
			mTokensToBeConsumed = new HashSet<>();
		} else if (mTokensToBeConsumed.contains(consumeParams.getPurchaseToken())) {
			Log.i(TAG, "Token was already scheduled to be consumed - skipping...");
			return;
		}
		mTokensToBeConsumed.add(consumeParams.getPurchaseToken());

		Runnable consumeRequest = () -> mBillingClient.consumeAsync(consumeParams, (billingResult, token) -> {
			mBillingUpdatesListener.onConsumeFinished(token, billingResult.getResponseCode());
		});
		executeServiceRequest(consumeRequest);
	}
	/**
	 * Calls the client directly without executeServiceRequest; the outcome is only logged and is
	 * not passed to the listener.
	 */
	public void acknowledgePurchase(Purchase purchase)
	{
		AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams
		.newBuilder()
		.setPurchaseToken(purchase.getPurchaseToken())
		.build();

		AcknowledgePurchaseResponseListener listener = billingResult -> {
			if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK)
			{
				Log.i(TAG, "Acknowledge purchase success");
			}
			else 
			{
				Log.i(TAG, "Acknowledge purchase failed,code="+billingResult.getResponseCode()+",\nerrorMsg="+billingResult.getDebugMessage());
			}
		};
		
		mBillingClient.acknowledgePurchase(acknowledgePurchaseParams,listener);
	}

	/**
	 * Returns the internal list itself, so changes made by callers change mPurchases.
	 */
	public List<Purchase> checkUncompleteTransactions()
	{
		return mPurchases;
	}
	/**
	 * First drops any pending entry with the same order id without consuming it, then adds the
	 * purchase unless mPurchases already holds that order id.
	 */
	public void pushUmconleteTransaction(Purchase purchase)
	{
		checkRemovePendingList(purchase.getOrderId(),false);
		boolean bNeedAdd = true;
		for (Purchase oldPurchase : mPurchases) {
			if( oldPurchase.getOrderId().equals(purchase.getOrderId()) )
			{
				bNeedAdd = false;
				break;
			}
		}
		if(bNeedAdd) {
			mPurchases.add(purchase);
		}
	}
	public List<Purchase> checkPendingTransactions()
	{
		return mPendingPurchases;
	}
	public void pushPendingTransaction(Purchase purchase)
	{
		boolean bCheckRet = checkPurchaseInList(purchase);
		if(!bCheckRet){
			mPendingPurchases.add(purchase);
		}
	}
	/**
	 * Removes every pending purchase whose order id matches and keeps the token of the last one
	 * removed; only when bRemoveThis is true and a match was found is that token consumed. For
	 * example, if the pending list holds order A with token tA, passing "A" and true removes it,
	 * sets the change flag and consumes tA, while passing false only removes it.
	 */
	public void checkRemovePendingList(String orderId,boolean bRemoveThis)
	{
		String purchaseToken = null;
		if(!mPendingPurchases.isEmpty()){
			try{
				Iterator<Purchase> iterator =  mPendingPurchases.iterator();
				while (iterator.hasNext()) {
					Purchase tempPurchase = iterator.next();
					// orderId must be non-null here, and any exception inside the loop is caught
					// and reported rather than thrown.
					if (orderId.equals(tempPurchase.getOrderId())) 
					{
						Log.v(TAG,"----csc \u5f53\u524d\u5b8c\u6210\u7684\u8fd9\u4e00\u7b14\u8ba2\u5355\u4fe1\u606f , \u4e4b\u524d\u5b58\u5728\u4e8ePending \u961f\u5217\u4e2d! \u9700\u8981\u4ecePending \u961f\u5217\u4e2d\u5220\u9664 orderID : " +orderId);
						purchaseToken = tempPurchase.getPurchaseToken();
						iterator.remove();
						setPendingChangeState(true);
					}
				}
			}catch (Exception e) {
				e.printStackTrace();
				XcyyIapHelper.runOnBillingGLErrorMsg("BillingUtil->checkRemovePendingList->exception = "+e.getMessage(),null);
			}
		}
		if(bRemoveThis && purchaseToken!=null)
		{
			Log.d(TAG,"----csc \u5f53\u524d\u662f pending \u961f\u5217\u4e2d, \u9700\u8981\u628a\u8fd9\u6b21\u7684\u5931\u8d25\u7684\u8ba2\u5355\u6d88\u8017\u6389 orderID  = "+orderId);
			Log.d(TAG,"----csc \u5f53\u524d\u662f pending \u961f\u5217\u4e2d, \u9700\u8981\u628a\u8fd9\u6b21\u7684\u5931\u8d25\u7684\u8ba2\u5355\u6d88\u8017\u6389 token  = "+purchaseToken);
			ConsumeParams consumeParams = ConsumeParams.newBuilder()
			.setPurchaseToken(purchaseToken)
			.build();
			consumeAsync(consumeParams);
		}
	}

	/**
	 * Matches on order id only, within the pending list.
	 */
	public boolean checkPurchaseInList(Purchase purchase) {
		for (Purchase tempPurchase : mPendingPurchases) {
			if(tempPurchase.getOrderId().equals(purchase.getOrderId())){
				return true;
			}
		}
		return false;
	}
	
	public boolean getPendingChangeState()
	{
		return mIsRemoveFromPending;
	}
	
	public void setPendingChangeState(boolean newState)
	{
		mIsRemoveFromPending = newState;
	}
	/**
	 * True only when the client exists, reports ready and is in the CONNECTED state.
	 */
	public boolean getServiceConnected() 
	{
		return mBillingClient != null && mBillingClient.isReady()
				&& mBillingClient.getConnectionState()== BillingClient.ConnectionState.CONNECTED;
	}
	/**
	 * Passes a fixed feature string to the client and returns true only for an OK response;
	 * queryPurchases uses this to choose an overload.
	 */
	public boolean isFeatureSupported()
	{
		BillingResult billingResult = mBillingClient.isFeatureSupported("fff");
		return billingResult.getResponseCode()== BillingClient.BillingResponseCode.OK;
	}
	/**
	 * Unlike destroy, ends the connection whether or not the client is ready, and also clears the
	 * listener and activity, so clientConnection must run again before further requests.
	 */
	public void closeBillingServer()
	{
		if( mBillingClient != null )
		{
			mBillingClient.endConnection();
			mBillingUpdatesListener = null;
			mActivity = null;
			mBillingClient = null;
			Log.d(TAG,"----csc closeBillingServer ok");
			XcyyIapHelper.runOnBillingGLErrorMsg("BillingUtil->closeBillingServer->ok",null);
		}
	}
	public boolean getReadyStatus()
	{
		if(mBillingClient!= null)
		{
			return mBillingClient.isReady();
		}
		else
		{
			return false;
		}
	}
	/**
	 * Reports DISCONNECTED when no client exists.
	 */
	public int getConnectionState()
	{
		if( mBillingClient!= null)
		{
			return mBillingClient.getConnectionState();
		}
		else
		{
			return BillingClient.ConnectionState.DISCONNECTED;
		}
	}
}
