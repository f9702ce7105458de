/*
 * Delivers scan results from a system scan service into the focused view. In fill mode (client
 * type 1), text is committed through an InputConnection; in emulate-key mode (client type 0), key
 * events are posted to the view root's handler. Results arrive through this IScanCallback stub
 * registered with ScanProxy, or through broadcasts handled by mScanReceiver when
 * persist.sys.br.support is true. Text, clear and editor-action requests go through MyHandler, so
 * InputConnection calls run on that handler's looper. Registering must come before results can be
 * delivered, and unregistering clears the stored state so later results are dropped.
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
import android.text.Editable;
import android.text.TextUtils;
import android.view.IScanCallback;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewRootImpl;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;

import com.newland.nlscan.common.MyLog;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class NLScanCallbackProxy extends IScanCallback.Stub  {
	private static final String TAG = "NLScanCallbackUtil";
	private Handler mHandler = null;
	/**
	 * Created once, on the looper of the first handler passed to either registerScanCallback, and
	 * never replaced.
	 */
	private Handler mNewHandler = null;
	private boolean callbackRegistered = false;
	/**
	 * Set to 1 by the fill registration and 0 by the emulate-key registration; it is returned by
	 * getClientType and limits editor actions to fill mode.
	 */
	private int clientType = 0;
	private static final int MSG_CLEAR_SCAN_RESULT = 1;
	private static final int MSG_APPEND_SCAN_RESULT = 2;
	private static final int MSG_PERFORM_EDITOR_ACTION = 3;
	private InputMethodManager mInputMethodManager;
	private InputConnection mInputConnection = null;
	private View mView;
	/**
	 * Used as the what code of each key message posted to mHandler in dispatchKeyFromIme.
	 */
	private int msgDispatchKeyFromIme = 11;//默认11，实际值通过反射从ViewRootImpl获取。
	@Override
	public void clearPreResult() throws RemoteException {
		// Dropped silently when neither registration has created mNewHandler yet.
		if(mNewHandler != null) {
			Message.obtain(mNewHandler,MSG_CLEAR_SCAN_RESULT , null).sendToTarget();
		}
	}

	@Override
	public String getClientText() throws RemoteException {

		// Runs on the calling binder thread rather than through the handler. It returns text only
		// when the connection is a BaseInputConnection with a non-null Editable.
		if (mInputConnection != null
				&& mInputConnection instanceof BaseInputConnection) {
			Editable content = ((BaseInputConnection) mInputConnection)
					.getEditable();
			if (content != null) {
				return content.toString();
			} else {
				return null;
			}
		} else {
			return null;
		}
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
	public void onScanResultAutoFill(String result_1, String result_2)
			throws RemoteException {
		MyLog.d(TAG, "onScanResultAutoFill  " + this);
		// Empty parts are skipped when joining. For example, ("12", null) commits "12", while ("",
		// "") builds an empty string and posts nothing.
		if(result_1 == null && result_2 == null) {
			return;
		}
		try{
			StringBuffer sb = new StringBuffer();
			if(!TextUtils.isEmpty(result_1)) {
				sb.append(result_1);
			}
			if(!TextUtils.isEmpty(result_2)) {
				sb.append(result_2);
			}
			if(!TextUtils.isEmpty(sb.toString()))
				appendResult(sb.toString());
		}catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void onSendEmulateKeyByFill(KeyEvent[] results)
	throws RemoteException{
	}

	@Override
	public void onScanResultEmulateKey(KeyEvent[] results)
			throws RemoteException {
		MyLog.d(TAG, "onScanResultEmulateKey  " + this);
		onEmulateKey(results);
	}


	private void onEmulateKey(KeyEvent[] results){
		Handler handler = mHandler;
		if(handler != null && results != null){
			// Events are posted only when the stored handler runs on the main looper; otherwise
			// the whole batch is dropped. Null entries are skipped.
			if(handler.getLooper() == Looper.getMainLooper()){
				for(KeyEvent pEvent : results){
					if(pEvent != null){
						dispatchKeyFromIme(handler, pEvent);
					}

				}
			}else{
				MyLog.d(TAG,"not in the main thread,can not refresh UI");
			}
		}
	}

	private void dispatchKeyFromIme(Handler handler, KeyEvent event){
		Message msg = handler.obtainMessage(msgDispatchKeyFromIme, event);
		// Asynchronous messages are not held back by sync barriers on the target looper.
		msg.setAsynchronous(true);
		handler.sendMessage(msg);
	}

	class MyHandler extends Handler{

		MyHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			MyLog.d(TAG, "handleMessage :" + msg.what);
			View defView = null;
			switch(msg.what) {
			case MSG_CLEAR_SCAN_RESULT:
				if(mInputMethodManager != null){
					// mView is refreshed from the IMM's served view, keeping the previous view
					// when reflection fails or returns null. Text is cleared only while that
					// view's window has focus.
					defView = getServedView(mInputMethodManager);
				}
				if(defView != null){
					mView = defView;
				}
				if(mInputConnection != null && mView != null
						&& mView.hasWindowFocus()){
					try {
						// Moving the cursor to 0 and then deleting everything after it empties the
						// field.
						mInputConnection.setSelection(0, 0);
						mInputConnection.deleteSurroundingText(0,
								Integer.MAX_VALUE / 2);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				break;
			case MSG_APPEND_SCAN_RESULT:
				String appendText = (String)msg.obj;
				if(mInputMethodManager != null){
					defView = getServedView(mInputMethodManager);
				}
				if(defView != null){
					mView = defView;
				}
				if (!TextUtils.isEmpty(appendText) && mInputConnection != null && mView != null
						&& mView.hasWindowFocus()) {
					try{
					    // A cursor position of 1 leaves the cursor after the inserted text.
					    mInputConnection.commitText(appendText, 1);
					}catch(Exception e){
					    e.printStackTrace();
					}
				}
				break;
			case MSG_PERFORM_EDITOR_ACTION:
                int actionId = msg.arg1;
                if (mInputConnection != null) {
                    // Unlike the other cases, this runs without checking the view or its window
                    // focus.
                    mInputConnection.performEditorAction(actionId);
                }
                break;
			default:
				break;

			}
		}

	}

	public void registerScanCallback(InputMethodManager inputMehodManager,boolean register,
			InputConnection inputConnection,
			View view,Handler handler){
		MyLog.d(TAG, register ?  this + "  autofill register callback..." : "autofill unregister callback...");
		clientType = 1; //fill
		// handler must be non-null here. A later call with a handler on a different looper still
		// uses the first looper.
		if(mNewHandler == null) {
			mNewHandler = new MyHandler(handler.getLooper());
		}
		if(register) {
			mInputMethodManager = inputMehodManager;
			mHandler = handler;
			mInputConnection = inputConnection;
			mView = view;
			// In broadcast mode, the receiver is registered on the view's context, and senders
			// must hold INJECT_EVENTS. With a null view, nothing is registered.
			if(supportBroadcastScanCallback()) {
				MyLog.d(TAG, "registerScanCallback auto fill by broadcast" + ",view :"
						+ view);
				try{
					if(view != null){
						Context context = view.getContext();
						IntentFilter iFilter = new IntentFilter(ACTION_SEND_FILL_DATA);	
						context.registerReceiver(mScanReceiver,iFilter,android.Manifest.permission.INJECT_EVENTS,null);
					}
				}catch (Exception e) {
					e.printStackTrace();
				}
			}else {
				registerCallback();
			}

		} else {
			// State is cleared before unregistering, so messages already queued on MyHandler find
			// a null connection and do nothing.
			mInputMethodManager = null;
			mHandler = null;
			mInputConnection = null;
			mView = null;
			if(supportBroadcastScanCallback()) {
				MyLog.d(TAG, "unregisterScanCallback auto fill by broadcast" + ",view :"
						+ view);
				try{
					if(view != null){
						Context context = view.getContext();
						context.unregisterReceiver(mScanReceiver);
					}
				}catch (Exception e) {					
				}
			}else {
				unregisterCallback();
			}
		}
	}

	public void registerScanCallback(boolean register,
			Handler handler,ViewRootImpl viewRootImpl){

		MyLog.d(TAG, register ?  this + "  emulatekey register callback..." : "emulate key unregister callback...");

		clientType = 0; //emulate key
		if(mNewHandler == null) {
			mNewHandler = new MyHandler(handler.getLooper());
		}
		if(register) {
			mHandler = handler;
			if(supportBroadcastScanCallback()) {
				MyLog.d(TAG, "registerScanCallback emulate key by broadcast" + ",mContext :"
						+ getViewRootContext(viewRootImpl));
				// Each call to getViewRootContext repeats the reflective read.
				if(null != getViewRootContext(viewRootImpl)){
					IntentFilter iFilter = new IntentFilter(ACTION_SEND_EMULATE_KEY);	
					getViewRootContext(viewRootImpl).registerReceiver(mScanReceiver,iFilter,android.Manifest.permission.INJECT_EVENTS,null);
				}
			} else {
				registerCallback();
			}
			if(viewRootImpl != null){
				try {
					// The dispatch code is read after the receiver or callback is registered; on
					// failure the previous value stays in use.
					Field msgField = viewRootImpl.getClass().getDeclaredField("MSG_DISPATCH_KEY_FROM_IME");
					msgField.setAccessible(true);
					msgDispatchKeyFromIme = msgField.getInt(viewRootImpl);//获取ViewRootImpl.MSG_DISPATCH_KEY_FROM_IME
				} catch (IllegalArgumentException | NoSuchFieldException | IllegalAccessException e) {
					e.printStackTrace();
				}
			}

		} else {
			mHandler = null;
			if(supportBroadcastScanCallback()) {
				MyLog.d(TAG, "unregisterScanCallback emulate key by broadcast" + ",mContext :"
						+ getViewRootContext(viewRootImpl));
				try{
					if(null != getViewRootContext(viewRootImpl)){
						getViewRootContext(viewRootImpl).unregisterReceiver(mScanReceiver);
					}
				}catch (Exception e) {					
				}
			} else {
				unregisterCallback();
			}
		}
	}

	private Context getViewRootContext(ViewRootImpl viewRootImpl){
		try {
			// A null viewRootImpl throws a NullPointerException here, which is caught, so null is
			// returned.
			Field ctxField = viewRootImpl.getClass().getDeclaredField("mContext");
			ctxField.setAccessible(true);
			return (Context) ctxField.get(viewRootImpl);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	private boolean registerCallback() {
		// A single flag is shared by both registration modes, so a second registration of either
		// kind does not register again.
		if(callbackRegistered){
			return true;
		}
		try {
			Class<?> scanProxyClass = Class
					.forName("android.view.ScanProxy");
			Method method = scanProxyClass.getDeclaredMethod("registerScanCallback",
					new Class[] {
							IScanCallback.class
					});		
			// The static ScanProxy method is invoked with a null target. Its Boolean result sets
			// the flag, and any reflective failure leaves the flag false.
			boolean resultCallback = (Boolean) method.invoke(null, this);
			if (resultCallback) {
				callbackRegistered = true;
			} else {
				callbackRegistered = false;
				MyLog.e(TAG, "register scan callback failed");
			}
			return resultCallback;
		} catch (ClassNotFoundException | NoSuchMethodException
				| IllegalAccessException | IllegalArgumentException
				| InvocationTargetException e) {
			e.printStackTrace();
		} 
		callbackRegistered = false;
		return false;
	}

	/**
	 * The flag is not checked here, so the call is always attempted. If unregistering fails, the
	 * flag is set true, and later registerCallback calls return early without registering.
	 */
	private boolean unregisterCallback() {
		try {
			Class<?> scanProxyClass = Class
					.forName("android.view.ScanProxy");
			Method method = scanProxyClass.getDeclaredMethod("unregisterScanCallback",
					new Class[] {
							IScanCallback.class
					});
			boolean resultCallback = (Boolean) method.invoke(null, this);
			if (resultCallback) {
				callbackRegistered = false;
				return true;
			} else {
				callbackRegistered = true;
				MyLog.e(TAG, "unregister autoFillCallback failed...");
			}
		} catch (ClassNotFoundException | NoSuchMethodException
				| IllegalAccessException | IllegalArgumentException
				| InvocationTargetException e) {
			e.printStackTrace();
		} 
		return false;
	}

	private void appendResult(String result){
		if(mNewHandler != null) {
			Message.obtain(mNewHandler,MSG_APPEND_SCAN_RESULT , result).sendToTarget();
		}
	}

	@Override
	public void performEditorAction(int actionId) throws RemoteException {
		onEditorAction(actionId);
	}

	private void onEditorAction(int actionId) {
		if (clientType == 1 && mNewHandler != null) {
			// The action id travels in arg1.
			Message.obtain(mNewHandler,MSG_PERFORM_EDITOR_ACTION , actionId, 0).sendToTarget();
		}
	}

	private View getServedView(Object inputMehodManager)
	{
		View servedView = null;
		try {
			Field filed = inputMehodManager.getClass().getDeclaredField(
					"mServedView");
			filed.setAccessible(true);
			// Returns null on any failure, which makes the handler keep its previous mView.
			servedView = (View) filed.get(inputMehodManager);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return servedView;
	}

	private static final String ACTION_SEND_FILL_DATA = "com.nlscan.intent.action.ACTION_SEND_FILL_DATA";
	private static final String ACTION_SEND_EMULATE_KEY = "com.nlscan.intent.action.ACTION_SEND_EMULATE_KEY";
	private static final String EXTRA_KEY_EVENT = "EXTRA_KEY_EVENT";
	private boolean supportBroadcastScanCallback(){
		// The property is read afresh on every registration and unregistration, and defaults to
		// false when unset.
		return SystemProperties.getBoolean("persist.sys.br.support", false);
	}
	private BroadcastReceiver mScanReceiver =  new BroadcastReceiver(){
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			MyLog.d(TAG, "mScanReceiver onReceive action:" + action);
			// Fill data is joined exactly as in onScanResultAutoFill.
			if (ACTION_SEND_FILL_DATA.equals(action)){
				String result_1 = intent.getStringExtra("EXTRA_FILL_DATA_1");
				String result_2 = intent.getStringExtra("EXTRA_FILL_DATA_2");
				if(result_1 != null || result_2 != null){
					try{
						StringBuffer sb = new StringBuffer();
						if(!TextUtils.isEmpty(result_1)) {
							sb.append(result_1);
						}
						if(!TextUtils.isEmpty(result_2)) {
							sb.append(result_2);
						}
						if(!TextUtils.isEmpty(sb.toString()))
							appendResult(sb.toString());
					}catch (Exception e) {
						e.printStackTrace();
					}
				}
				// -1 is the default when the extra is missing, so only ids of 0 and above are
				// forwarded.
				int actionId =  intent.getIntExtra("EXTRA_ACTION_ID", -1);//此处用IMEActionId区分
				if(actionId > -1){
					onEditorAction(actionId);
				}
			}else if (ACTION_SEND_EMULATE_KEY.equals(action)){
				Parcelable[] pEvents= intent.getParcelableArrayExtra(EXTRA_KEY_EVENT);
				if(pEvents != null && pEvents.length > 0){
					// Entries that are not KeyEvents become null and are skipped by onEmulateKey,
					// so the array keeps its length.
					KeyEvent[] myEvents = new KeyEvent[pEvents.length];
					for(int i = 0; i < pEvents.length; i++){
						myEvents[i] = pEvents[i] instanceof KeyEvent ? (KeyEvent) pEvents[i] : null;
					}
					onEmulateKey(myEvents);
				}
			}
		}
	};
}
