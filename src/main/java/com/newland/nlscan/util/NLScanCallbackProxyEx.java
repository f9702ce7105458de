/*
 * Delivers barcode scan results from a scanner service into the app that has focus. Results arrive
 * either as IScanCallback binder calls or, when a system property enables it, as broadcasts to
 * mScanReceiver. Text results, clears and editor actions are posted to MyHandler, which applies
 * them through an INLSInputConnectionWrapper. Key events are posted to a view-root handler as IME
 * key messages. One of the two registerScanCallback overloads must run first: it sets clientType,
 * creates MyHandler once and stores the handler, view and connection that every later delivery
 * reads; unregistering nulls them, so later deliveries do nothing.
 */
package com.newland.nlscan.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Parcelable;
import android.os.RemoteException;
import android.os.SystemProperties;
import android.text.TextUtils;
import android.view.IScanCallback;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewRootImpl;
import android.view.inputmethod.InputMethodManager;

import com.newland.nlscan.NLScanCallbackManagerEx;
import com.newland.nlscan.common.MyLog;
import com.nlscan.android.inputmethod.INLSInputConnectionWrapper;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class NLScanCallbackProxyEx extends IScanCallback.Stub {

	private static final String TAG = "NLScanCallbackProxyEx";

	/**
	 * mHandler receives emulated key messages; mNewHandler is created once, on the looper of the
	 * first handler given to either overload, and is never reset.
	 */
	private Handler mHandler = null;
	private Handler mNewHandler = null;
	/**
	 * Shared by the binder and broadcast registration paths so a repeated register call does not
	 * register twice.
	 */
	private boolean callbackRegistered = false;
	private int clientType = 0; // 0 for emulate key, 1 for input connection
	
	private final static int MSG_CLEAR_SCAN_RESULT = 1;
	private final static int MSG_APPEND_SCAN_RESULT = 2;
	private final static int MSG_PERFORM_EDITOR_ACTION = 3;
	private INLSInputConnectionWrapper mInputConnectionWrapper = null;
	private View mView;
	/**
	 * Message id for emulated keys; the emulate-key overload replaces it with the ViewRootImpl
	 * field value when reflection succeeds, otherwise this preset stays.
	 */
	private int msgDispathKeyFromIme = 11;
	private ViewRootImpl viewRootImpl = null;
	private final static String ACTION_SEND_FILL_DATA = "com.nlscan.intent.action.ACTION_SEND_FILL_DATA";
	private final static String ACTION_SEND_EMULATE_KEY = "com.nlscan.intent.action.ACTION_SEND_EMULATE_KEY";
	private InputMethodManager mInputMethodManager;
	
	@Override
	public void clearPreResult() throws RemoteException {
		// Before any register call mNewHandler is null and the clear request is dropped.
		if (mNewHandler != null) {
			Message.obtain(mNewHandler, MSG_CLEAR_SCAN_RESULT, null)
			.sendToTarget();
		}
	}

	@Override
	public String getClientText() throws RemoteException {
		// Returns null when there is no wrapper or no editable; otherwise the whole editable text.
		if (mInputConnectionWrapper != null) {
			return mInputConnectionWrapper.getEditable() == null ? null
					: mInputConnectionWrapper.getEditable().toString();
		}
		return null;
	}

	@Override
	public boolean isClientAvail() throws RemoteException {
		return true;
	}

	@Override
	public int getClientType() throws RemoteException {
		return clientType;
	}

	@Override
	public void onScanResultAutoFill(String result_1, String result_2) throws RemoteException {
		MyLog.d(TAG, "onScanResultAutoFill  " + this);
		// Empty parts are skipped, so "AB" with null posts "AB", and two empty strings post
		// nothing.
		if (result_1 != null || result_2 != null) {
			try {
				StringBuffer sb = new StringBuffer();
				if(!TextUtils.isEmpty(result_1))
					sb.append(result_1);
				if(!TextUtils.isEmpty(result_2))
					sb.append(result_2);
				if(!TextUtils.isEmpty(sb.toString())){
					appendResult(sb.toString());
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public void onSendEmulateKeyByFill(KeyEvent[] events) throws RemoteException {
		
	}

	@Override
	public void onScanResultEmulateKey(KeyEvent[] events) throws RemoteException {
		MyLog.d(TAG, "onScanResultEmulateKey  " + this);
		onEmulateKey(events);
	}
	private void onEmulateKey(KeyEvent[] events){
		// Reads the field once so an unregister that nulls mHandler cannot change the handler
		// between the check and the loop.
		Handler handler = mHandler;
		if (handler != null && events != null) {
			// Keys are dispatched only when the handler runs on the main looper; otherwise every
			// event is dropped with a log, and null entries are always skipped.
			if (handler.getLooper() == Looper.getMainLooper()) {
				for (KeyEvent pEvent : events) {
					if (pEvent != null) {
						dispatchKeyFromIme(handler, pEvent);
					}
				}
			} else {
				MyLog.d(TAG,
						"not in the main thread,can not refresh UI");
			}
		}
	}
	private void dispatchKeyFromIme(Handler handler, KeyEvent event){
		Message msg = handler.obtainMessage(msgDispathKeyFromIme, event);
		// Asynchronous messages are not held back by message-queue sync barriers.
		msg.setAsynchronous(true);
		handler.sendMessage(msg);
	}
	
	public void registerScanCallback(InputMethodManager inputMethodManager,boolean regis,INLSInputConnectionWrapper connection,View view,Handler handler) {
		MyLog.d(TAG, regis ? this + "  autofill register callback..." : "autofill unregister callback...");
		// clientType is set even when unregistering.
		clientType = 1;
		// handler must be non-null here even on unregister while mNewHandler is unset, because its
		// looper is read.
		if (mNewHandler == null) {
			mNewHandler = new MyHandler(handler.getLooper());
		}
		if (regis) {
			mInputMethodManager = inputMethodManager;
			mHandler = handler;
			mInputConnectionWrapper = connection;
			mView = view;
			// Broadcast path: the receiver goes on the application context and accepts only
			// senders holding INJECT_EVENTS; the flag is set only when a view was given.
			if(supportBroadcastScanCallback()){
				if(callbackRegistered){
					return;
				}
				MyLog.d(TAG, "registerScanCallback auto fill by broadcast,view :" + view);
				try {
					if(view != null){
						final Context appContext = view.getContext().getApplicationContext();
						IntentFilter iFilter = new IntentFilter(ACTION_SEND_FILL_DATA);
						appContext.registerReceiver(mScanReceiver, iFilter, android.Manifest.permission.INJECT_EVENTS, null);
						callbackRegistered = true;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				registerCallback();
			}
		} else {
			mInputMethodManager = null;
			mHandler = null;
			mInputConnectionWrapper = null;
			mView = null;
			// Unregistration uses the view passed now; with a null view nothing is unregistered
			// and callbackRegistered stays true, and errors such as an unregistered receiver are
			// swallowed.
			if(supportBroadcastScanCallback()){
				MyLog.d(TAG, "unregisterScanCallback auto fill by broadcast,view :" + view);
				try {
					if(view != null){
						final Context appContext = view.getContext().getApplicationContext();
						appContext.unregisterReceiver(mScanReceiver);
						callbackRegistered = false;
					}
				} catch (Exception e) {
				}
			} else {
				unregisterCallback();
			}
		}
	}
	
	public void registerScanCallback(boolean regis,Handler viewHandler,ViewRootImpl viewRoot) {
		MyLog.d(TAG, regis ? this + "  emulatekey register callback..." : "emulate key unregister callback...");
		clientType = 0;
		if (mNewHandler == null) {
			mNewHandler = new MyHandler(viewHandler.getLooper());
		}
		if (regis) {
			viewRootImpl = viewRoot;
			mHandler = viewHandler;

			// This path neither checks nor sets callbackRegistered, so each register call
			// registers the receiver again on the view root's context.
			if(supportBroadcastScanCallback()){
				MyLog.d(TAG, "registerScanCallback emulate key by broadcast,mContext :" + getViewRootContext(viewRoot));
				if(null != getViewRootContext(viewRoot)){
					IntentFilter iFilter = new IntentFilter(ACTION_SEND_EMULATE_KEY);
					getViewRootContext(viewRoot).registerReceiver(mScanReceiver, iFilter, android.Manifest.permission.INJECT_EVENTS, null);
				}
			} else {
				registerCallback();
			}
			// Runs after registration; on failure the preset message id stays in use.
			if (viewRootImpl != null) {
				// read the message id ViewRootImpl uses for keys coming from the IME
				try {
					Field field = viewRootImpl.getClass().getDeclaredField("MSG_DISPATCH_KEY_FROM_IME");
					field.setAccessible(true);
					msgDispathKeyFromIme =field.getInt(viewRootImpl);
				} catch (IllegalArgumentException | NoSuchFieldException	| IllegalAccessException e) {
					e.printStackTrace();
				}
			}
		} else {
			// Fields are cleared first, but the viewRoot argument is still used to find the
			// context to unregister from.
			viewRootImpl = null;
			mHandler = null;
			if(supportBroadcastScanCallback()){
				MyLog.d(TAG, "unregisterScanCallback emulate key by broadcast,mContext :" + getViewRootContext(viewRoot));
				try {
					if(null != getViewRootContext(viewRoot)){
						getViewRootContext(viewRoot).unregisterReceiver(mScanReceiver);
					}
				} catch (Exception e) {
				}
			} else {
				unregisterCallback();
			}
		}
	}
	
	/**
	 * Reads the private mContext field by reflection; any failure returns null, which makes
	 * callers skip the receiver call.
	 */
	private Context getViewRootContext(ViewRootImpl viewRoot){
		try {
			Field field = viewRoot.getClass().getDeclaredField("mContext");
			field.setAccessible(true);
			return (Context)field.get(viewRoot);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * Reads the private mServedView field by reflection; any failure returns null, and callers
	 * then keep the previous mView.
	 */
	private View getServedView(Object inputMethodManager){
		try {
			Field field = inputMethodManager.getClass().getDeclaredField("mServedView");
			field.setAccessible(true);
			return (View)field.get(inputMethodManager);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
	
	// registers through the hidden android.view.ScanProxy class via reflection
	private boolean registerCallback() {
		// Returns true at once if either registration path already set the flag.
		if (callbackRegistered) {
			return true;
		}
		try {            
            // Calls the static ScanProxy method with a null receiver; a false result or any
            // exception leaves the flag false.
            Class<?> cls = Class.forName("android.view.ScanProxy");
            Method method = cls.getDeclaredMethod("registerScanCallback", IScanCallback.class);
            boolean regis = (Boolean)method.invoke(null, this);    
			if (regis) {
				callbackRegistered = true;
			} else {
				callbackRegistered = false;
				MyLog.e(TAG, "register scan callback failed");
			}
			return regis;
		} catch (Exception e) {
			e.printStackTrace();
			callbackRegistered = false;
			return false;
		}
	}

	private boolean unregisterCallback() {
		// No early check here; a false result marks the callback as still registered, and an
		// exception leaves the flag unchanged and returns false.
		try {
            Class<?> cls = Class.forName("android.view.ScanProxy");
            Method method = cls.getDeclaredMethod("unregisterScanCallback", IScanCallback.class);
            boolean unregis = (Boolean)method.invoke(null, this);
			if (unregis) {
				callbackRegistered = false;
				return true;
			} else {
				callbackRegistered = true;
				MyLog.e(TAG,"unregister autoFillCallback failed...");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	private void appendResult(final String result) {
		// Posting moves the commit onto MyHandler's looper, away from the binder or broadcast
		// thread.
		if (mNewHandler != null) {
			Message.obtain(mNewHandler, MSG_APPEND_SCAN_RESULT, result)
			.sendToTarget();
		}
	}

	@Override
	public void performEditorAction(int actionId) throws RemoteException {
		onEditorAction(actionId);
	}

	private void onEditorAction(int actionId){
		// Only input-connection clients handle editor actions; emulate-key clients ignore them.
		if (clientType == 1 && mNewHandler != null) {
			Message.obtain(mNewHandler, MSG_PERFORM_EDITOR_ACTION, actionId, 0)
					.sendToTarget();
		}
	}
	
	private boolean supportBroadcastScanCallback(){
    	// With the property unset or false, the binder path through ScanProxy is used.
    	return SystemProperties.getBoolean("persist.sys.br.support", false);
    }
	
	class MyHandler extends Handler {
		MyHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			MyLog.d(TAG, "handleMessage :" + msg.what);
			View view = null;
			// May swap in a fresh wrapper before each message so a dead input connection is not
			// used.
			checkConnectionWrapper();
			switch (msg.what) {
			case MSG_CLEAR_SCAN_RESULT:
				// Prefers the view the input method manager currently serves, keeping the last
				// known view when that lookup fails.
				if (mInputMethodManager != null) {
					view = getServedView(mInputMethodManager);
				}
				if (view != null) {
					mView = view;
				}
				// Moves the cursor to the start, then deletes up to Integer.MAX_VALUE / 2
				// characters after it, emptying the field; done only when the view has window
				// focus, and errors are ignored.
				if (mInputConnectionWrapper != null && (mView != null && mView.hasWindowFocus())) {
					try {
						mInputConnectionWrapper.setSelection(0, 0);
						MyLog.d(TAG, "on MSG_CLEAR_SCAN_RESULT");
						mInputConnectionWrapper.deleteSurroundingText(0, Integer.MAX_VALUE / 2);
					} catch (Exception e) {

					}
				}
				break;				
			case MSG_APPEND_SCAN_RESULT:
				String result = (String) msg.obj;
				if (mInputMethodManager != null) {
					view = getServedView(mInputMethodManager);
				}
				if (view != null) {
					mView = view;
				}
				MyLog.d(TAG, "Pre Commit result: " + result);
				MyLog.d(TAG, "mInputConnectionWrapper: " + mInputConnectionWrapper);
				MyLog.d(TAG, "mServedView: " + mView);
				MyLog.d(TAG, "packageName: " + ((mView==null) ? null : mView.getContext().getPackageName()));
				MyLog.d(TAG, "mServedView window focus: " + ((mView==null) ? false : mView.hasWindowFocus()));
				// A newCursorPosition of 1 leaves the cursor after the committed text; nothing is
				// committed into an unfocused or missing view.
				if (!TextUtils.isEmpty(result) && (mInputConnectionWrapper != null && (mView != null && mView.hasWindowFocus()))) {
					try {
						mInputConnectionWrapper.commitText(result, 1);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				break;
			case MSG_PERFORM_EDITOR_ACTION:
				// Unlike clear and append, the editor action runs without checking window focus.
				int actionId = msg.arg1;
				if (mInputConnectionWrapper != null) {
					try {
						mInputConnectionWrapper.performEditorAction(actionId);
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
			default:
				break;
			}
		}
	}
	
	private void checkConnectionWrapper(){
		try {
			// A live wrapper is kept; otherwise it is fetched again from NLScanCallbackManagerEx,
			// and a RemoteException leaves the current one in place.
			if (mInputConnectionWrapper != null && mInputConnectionWrapper.isConnectionAlive()) {
			} else {
				MyLog.d(TAG, "get InputConnectionWrapper again");
				mInputConnectionWrapper = (INLSInputConnectionWrapper) NLScanCallbackManagerEx.getNLSInputConnectionWrapper();
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * One receiver serves both modes, telling them apart by the intent action.
	 */
	private BroadcastReceiver mScanReceiver = new BroadcastReceiver() {    
		 @Override    
		 public void onReceive(Context context, Intent intent) {    
			 String action = intent.getAction();
			 MyLog.d(TAG, "mScanReceiver onReceive action:" + action);
			 if(ACTION_SEND_FILL_DATA.equals(action)){
				 String result_1 = intent.getStringExtra("EXTRA_FILL_DATA_1");
				 String result_2 = intent.getStringExtra("EXTRA_FILL_DATA_2");
				 if (result_1 != null || result_2 != null) {
						try {
							StringBuffer sb = new StringBuffer();
							if(!TextUtils.isEmpty(result_1))
								sb.append(result_1);
							if(!TextUtils.isEmpty(result_2))
								sb.append(result_2);
							if(!TextUtils.isEmpty(sb.toString())){
								appendResult(sb.toString());
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
				 }
				 // -1 marks the extra as absent; any id of 0 or more is forwarded even when the
				 // intent carries no text.
				 int actionId = intent.getIntExtra("EXTRA_ACTION_ID", -1);
				 if(actionId > -1){
					 onEditorAction(actionId);
				 }
			 } else if(ACTION_SEND_EMULATE_KEY.equals(action)){
				 Parcelable[] pEvents = intent.getParcelableArrayExtra("EXTRA_KEY_EVENT");
				 if(pEvents != null && pEvents.length > 0){
					 KeyEvent[] events = new KeyEvent[pEvents.length];
					 for (int i = 0; i < pEvents.length; i++) {
						 // Entries that are not KeyEvents become null and are skipped by
						 // onEmulateKey.
						 events[i] = pEvents[i] instanceof KeyEvent ? (KeyEvent) pEvents[i] : null;
					 }
					 onEmulateKey(events);
				 }
			 }
		 }
	};
	
}
