/*
 * Hosts a native library inside an Android NativeActivity and gives it a set of public helpers:
 * device and storage facts, full-screen control, in-app billing through a bound service, HTTPS
 * version and serial-code requests, simple file helpers, and video playback into GL textures. Long
 * work such as billing queries, HTTP requests and window polling runs on fresh threads that
 * publish into plain fields. Callers start an operation and then poll a getter, where -1,
 * VERSION_RUN or DOWNLOADING means the work is still pending. Billing needs onCreate to have bound
 * the service and onServiceConnected to have set mService. versionCheck stores the cookie and data
 * list that later requests and getters rely on.
 */
package jp.gr.light;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.NativeActivity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.StatFs;
import android.provider.MediaStore.Images.Media;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import jp.co.rakuten.appmarket.billing.IInAppBillingService;
import jp.co.rakuten.appmarket.billing.util.Security;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MalieActivity extends NativeActivity {
	

	static {
		// Runs once when the class is initialised, before any activity instance is created, so the
		// native code is loaded by the time NativeActivity starts it.
		System.loadLibrary("malie");
	}

	// Debug output is disabled.
	public static void print(String msg) {
	}
	private void log(String msg) {
	}
	
	/**
	 * Multiplies the available block count by the block size in long arithmetic. For example,
	 * 1,000,000 blocks of 4096 bytes gives 4,096,000,000 bytes, which would overflow an int.
	 */
	public long getFreeDiskSpace(String path) {
		StatFs fs = new StatFs(path);
		long blocks = fs.getAvailableBlocks();
		long bsize = fs.getBlockSize();
		return blocks * bsize;
	}
	
	public int getAPILevel() {
		return android.os.Build.VERSION.SDK_INT;
	}
	
	/**
	 * Joins key=value pairs with '&', for example "BRAND=x&CPU_ABI=y&...". The Build values are
	 * inserted as they are, with no encoding.
	 */
	public String getInfo() {
    	return "BRAND=" + android.os.Build.BRAND + 
    		   "&CPU_ABI=" + android.os.Build.CPU_ABI +
    		   "&MANUFACTURER=" + android.os.Build.MANUFACTURER +
    		   "&MODEL=" + android.os.Build.MODEL +
    		   "&VERSION.RELEASE=" + android.os.Build.VERSION.RELEASE
    		   ;
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// A portrait configuration returns without reaching NativeActivity; every other
		// orientation is passed on to the default handling.
		switch (newConfig.orientation) {
		case Configuration.ORIENTATION_PORTRAIT:
			break;
		default:
			super.onConfigurationChanged(newConfig);
			break;
		}
	}
	
	/**
	 * Written by the polling thread from the decor view flags: true while the hide-navigation bit
	 * is clear.
	 */
	private boolean _bShowNavigationBar = false;
	public boolean isShowNavigationBar(){
		return _bShowNavigationBar;
	}
	


	/**
	 * From KitKat on, uses sticky immersive flags, so swiping shows the bars only briefly, and the
	 * LAYOUT_* flags keep the layout from moving. Older versions only get FLAG_FULLSCREEN, which
	 * hides the status bar but not the navigation bar. Must run on the UI thread.
	 */
	private static void hideSystemUI(Window window) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            window.getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        } else{
            window.setFlags(
            		WindowManager.LayoutParams.FLAG_FULLSCREEN
            		,
            		WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

	}
	/**
	 * Posts hideSystemUI to the UI thread, so this can be called from any thread. The decor view
	 * may only be touched on the UI thread.
	 */
	private void hideNavigationBar(){
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				hideSystemUI(getWindow());
			}
        });
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus){
		super.onWindowFocusChanged(hasFocus);
		// Reapplies the flags each time focus returns, for example after a dialog closes, because
		// the system can clear immersive flags while the window lacks focus.
		if (hasFocus){
			hideSystemUI(getWindow());
        }
	}
	
	@Override
    protected void onResume() {
        super.onResume();
        // Sets a smaller flag set than hideSystemUI, without the LAYOUT_* flags. The full set
        // comes back on the next focus gain.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
        	getWindow().getDecorView().setSystemUiVisibility(
        			View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        			| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION 
        			| View.SYSTEM_UI_FLAG_FULLSCREEN);
        }
    }
	
	/**
	 * Created in onCreate before the poller starts. It is written on the UI thread, and
	 * getWindowRect copies its edges without locking.
	 */
	private Rect _windowVisibleDisplayFrame;
	/**
	 * volatile so the polling thread sees the write made in onDestroy and leaves its loop.
	 */
	private volatile boolean _destroyed = false;
	// Polls the navigation bar state and the visible frame once per second.
	private void updateWindowRect(){
		log("updateWindowRect: ");
		(new Thread(new Runnable() {
			public void run(){
				// Each pass posts the read to the UI thread and then sleeps one second. The values
				// can therefore lag by up to a second, and the thread ends within about a second
				// after onDestroy.
				while(!_destroyed){
					runOnUiThread(new Runnable() {
						public void run() {
							int visibility = getWindow().getDecorView().getSystemUiVisibility();
							// Example: flags of 0 give true; any value containing
							// SYSTEM_UI_FLAG_HIDE_NAVIGATION gives false.
							_bShowNavigationBar = (visibility & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0;
							getWindow().getDecorView().getWindowVisibleDisplayFrame(_windowVisibleDisplayFrame);
						}
					});
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
					}
				}
			}
		}
		)).start();
	}
	/**
	 * Copies the four edges into the caller's Rect rather than handing out the shared field, so
	 * the caller cannot alter what the poller writes.
	 */
	public void getWindowRect(Rect out_rect){
		out_rect.left   = _windowVisibleDisplayFrame.left;
		out_rect.top    = _windowVisibleDisplayFrame.top;
		out_rect.right  = _windowVisibleDisplayFrame.right;
		out_rect.bottom = _windowVisibleDisplayFrame.bottom;
	}

	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
	/**
	 * Bundle and Intent keys used to read billing service replies and purchase results.
	 */
	private static final String RESPONSE_CODE = "RESPONSE_CODE";
	private static final String INAPP_PURCHASE_ITEM_LIST = "INAPP_PURCHASE_ITEM_LIST";
	private static final String BUY_INTENT = "BUY_INTENT";
	private static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
	private static final String RESPONSE_INAPP_DATA_SIGNATURE = "INAPP_DATA_SIGNATURE";
	/**
	 * Request code for the purchase flow that buyItem starts; onActivityResult matches on it.
	 */
	private static final int REQUEST_CODE = 1234;
	private static final String BILLING_SERVICE_ACTION = "jp.co.rakuten.appmarket.billing.InAppBillingService.BIND";
	private static final String BILLING_SERVICE_PACKAGE = "jp.co.rakuten.appmarket";
	/**
	 * Further request codes that onActivityResult maps into _response, each with its own result
	 * rules.
	 */
	private static final int REQUEST_CODE_DMM = 8726;
	private static final int REQUEST_CODE_DLSITE = 5398;
	private static Boolean dlsite = false;
	/**
	 * Gates onServiceConnected: while this is false, mService stays null and isBillingConnected
	 * reports false.
	 */
	private boolean _enableCheckout = true;
	private final String publicKey = "";
	/**
	 * Billing API version passed to every service call.
	 */
	private final int apiVersion = 3;
	private IInAppBillingService mService;
	private boolean mServiceBound;
	/**
	 * Turns the binder into the service interface on connect. A disconnect clears mService, so
	 * isBillingConnected is false until the service reconnects.
	 */
	private ServiceConnection mServiceConn = new ServiceConnection() {
		public void onServiceDisconnected(ComponentName name) {
			mService = null;
		}

		public void onServiceConnected(ComponentName name, IBinder service) {
			if(_enableCheckout){
				mService = IInAppBillingService.Stub.asInterface(service);
			}

			log("enableCheckout:"+_enableCheckout);
		}
	};

	public boolean isEnableCheckout() {
		return _enableCheckout;
	}

	public boolean isBillingConnected() {
		return mService != null;
	}

    /**
     * Endpoints for versionCheck and downloadSerial; downloadSerial appends "?code=" and the
     * serial to the second one.
     */
    private final String VERSION_APIURL = "https://www.studio.example/app/version6.php";
    private final String SERIAL_APIURL = "https://www.studio.example/app/serial2.php";
	/**
	 * Launches another package's launcher activity in a new task. It swaps the DEFAULT category
	 * for LAUNCHER so the explicit component is started as a launcher entry.
	 */
	private static void startActivity(Activity activity, String packageName, String className) {
		Intent i = new Intent(Intent.ACTION_MAIN);
		i.setComponent(new ComponentName(packageName, className));
		i.removeCategory(Intent.CATEGORY_DEFAULT);
		i.addCategory(Intent.CATEGORY_LAUNCHER);
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		activity.startActivity(i);
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		log("MalieActivity.onCreate");
		super.onCreate(savedInstanceState);
        // The Rect must exist before updateWindowRect starts, because the poller writes into it
        // and getWindowRect reads from it.
        _windowVisibleDisplayFrame = new Rect();
        getWindow().getDecorView().getWindowVisibleDisplayFrame(_windowVisibleDisplayFrame);
        updateWindowRect();
        

		log("MalieActivity.onCreate - bindService");
		// setPackage makes the service intent explicit, which bindService requires on newer
		// Android versions. The boolean result is kept so that onDestroy unbinds only a binding
		// that was actually made.
		Intent serviceIntent = new Intent(BILLING_SERVICE_ACTION);
		serviceIntent.setPackage(BILLING_SERVICE_PACKAGE);
		mServiceBound = bindService(serviceIntent, mServiceConn, BIND_AUTO_CREATE);
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Stops the window poller. Unbinding is guarded because unbinding a connection that was
		// never registered throws IllegalArgumentException.
		_destroyed = true;
		if (mServiceBound) {
			unbindService(mServiceConn);
		}
	}
    /**
     * 0 means items were never requested, 1 a query is running, 2 details are loaded and -1 the
     * query failed.
     */
    private int _getItemsState = 0;
    /**
     * Shared by getItems, getOwnedItems, buyItem and onActivityResult. It holds -1 while pending,
     * otherwise a response code, so only one of these operations should be outstanding at a time.
     */
    private int _response;
    private ArrayList<JSONObject> _detailsList = null;
    /**
     * Filled from server JSON by versionCheck or downloadSerial, and returned by getOwnedItem(-1).
     */
    private String supporter = "";
    /**
     * Marks _response as pending without starting any work.
     */
    public void check() {
    	_response = -1;
    }
    public int getResponse(){
    	return _response;
    }
    public int getItemsState(){
    	return _getItemsState;
    }
    
    public int getItemCount(){
    	return (_detailsList == null) ? 0 : _detailsList.size();
    }
    
    /**
     * Scans the details in order and returns the price of the first entry whose productId matches.
     * It returns "" when nothing is loaded, when no id matches, or when an entry lacks a key,
     * because the JSONException ends the scan.
     */
    public String getItemPrice(String productId){
    	log("getItemPrice: "+productId);
    	if(_detailsList != null){
        	try {
            	for(JSONObject detail : _detailsList){
        			String pid = detail.getString("productId");
                	log("getItemPrice2: "+pid);
        			if(pid.equals(productId)){
                    	log("getItemPrice3: "+detail.getString("price"));
        				return detail.getString("price");
        			}
            	}
            } catch (JSONException e) {
                e.printStackTrace();
            }
    	}
    	return "";
    }
    
    public void getItems(){
    	// Resets the state before the thread starts so a poller never sees the results of an
    	// earlier run. With _detailsList null, getItemCount stays 0.
    	_response = -1;
    	_getItemsState = 1;
    	_detailsList = null;
    	log("getItems - 1");
    	(new Thread(new Runnable() {
            public void run(){
                try{
                    // The fixed set of product ids whose details are requested.
                    ArrayList<String> skuList = new ArrayList<String>();
                    skuList.add("complete");
                    skuList.add("marie");
                    skuList.add("kasumi");
                    skuList.add("kei");
                    skuList.add("rea");
                    
                	Bundle querySkus = new Bundle();
                    querySkus.putStringArrayList("ITEM_ID_LIST", skuList);
                    
                    // The service call blocks, which is why it runs on this worker thread rather
                    // than the caller's thread.
                    Bundle skuDetails = mService.getSkuDetails(apiVersion, getPackageName(), "inapp", querySkus);
                    int response = skuDetails.getInt(RESPONSE_CODE);
                    if( response == 0) {
                    	String msg = "";
                        // The list is published before it is filled, so getItemCount can report a
                        // partial count during the loop. Read items only once getItemsState
                        // returns 2.
                        _detailsList = new ArrayList<JSONObject>();
                        
                        List<String> detailsList = skuDetails.getStringArrayList("DETAILS_LIST");
                        for (String thisResponse : detailsList){
                            JSONObject object = new JSONObject(thisResponse);
                            _detailsList.add(object);
                            String itemId = object.getString("productId");
                            String price = object.getString("price");
                            msg += itemId+":"+price+"\n";
                        }
                        _getItemsState = 2;
                        log("getItems - OK");
                        log(msg);
                    }
                    else{
                    	_getItemsState = -1;
                        log("getItems - ERR 1 ("+response+")");
                    }
                    // _response is set after _getItemsState, so a poller that sees a value other
                    // than -1 also sees the final state.
                    _response = response;
                }
                catch (JSONException e) {
                	_getItemsState = -1;
                    e.printStackTrace();
                    log("getItems - ERR 3");
                	// A JSON parse failure is reported as response 9 with state -1. A
                	// RemoteException sets state -1 but leaves _response at -1.
                	_response = 9;
                }
                catch (RemoteException e) {
                	_getItemsState = -1;
                    e.printStackTrace();
                }
            }
        })).start();
    }
    private List<String> _ownedItems;
    public int getOwnedItemCount(){
    	return (_ownedItems == null) ? 0 : _ownedItems.size();
    }
    
    /**
     * Index -1 returns supporter, but only once an owned list exists. Example: with owned
     * ["a","b"], 0 gives "a", 1 gives "b" and -1 gives supporter; with no list, every index gives
     * "".
     */
    public String getOwnedItem(int i){
    	return (_ownedItems == null) ? "" : 
    		((i == -1) ? supporter : _ownedItems.get(i));
    }
    
    public void getOwnedItems(){
    	_response = -1;
    	_ownedItems = null;
    	(new Thread(new Runnable() {
            public void run(){
                try {
                    // A null continuation token requests only the first page of purchases. Any
                    // exception is swallowed, leaving _ownedItems null and _response at -1.
                    Bundle ownedItems = mService.getPurchases(apiVersion, getPackageName(), "inapp", null);
                    int response = ownedItems.getInt(RESPONSE_CODE);
                    
                    if( response == 0 ) {
                        log("getOwnedItems:1");
                        List<String> owned = ownedItems.getStringArrayList(INAPP_PURCHASE_ITEM_LIST);
                        log("getOwnedItems:2");
                        _ownedItems = owned;
                        log("getOwnedItems:3");
                        
                        String msg = "";
                        int len = owned.size();
                        for ( int i = 0 ; i < len; ++i ) {
                        	msg += (i+1)+"/"+len+") "+owned.get(i)+"\n";
                        }
                        log(msg);
                    }
                    
                    _response = response;
                } catch (Exception e) {
                }
            }
        })).start();
    }
	/**
	 * Runs on the caller's thread and opens the purchase screen; the result arrives later in
	 * onActivityResult under REQUEST_CODE. Failing to get or send the intent, including a null
	 * service or a missing BUY_INTENT, sets _response to 1.
	 */
	public void buyItem(String item){
		_response = -1;
		log("MalieActivity - buyItem: "+item);
		
        try {
            // The last argument is an empty developer payload string.
            Bundle buyIntentBundle = mService.getBuyIntent(apiVersion, getPackageName(), item, "inapp", "");
            PendingIntent pendingIntent = buyIntentBundle.getParcelable(BUY_INTENT);
            startIntentSenderForResult(pendingIntent.getIntentSender(),
                    REQUEST_CODE, new Intent(), 0, 0, 0);
        } catch (IntentSender.SendIntentException e) {
        	_response = 1;
            e.printStackTrace();
        } catch (NullPointerException e) {
        	_response = 1;
        	e.printStackTrace();
        } catch (RemoteException e) {
        	_response = 1;
        	e.printStackTrace();
        }
	}
	/**
	 * Maps activity results into _response. For REQUEST_CODE_DMM with RESULT_OK, a "result" extra
	 * of 4590 gives 1 and anything else gives 2; other result codes leave _response unchanged.
	 * REQUEST_CODE_DLSITE works the same, except that a cancel gives 0.
	 */
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {

		log("MalieActivity - buyItem: requestCode: "+requestCode+
				" resultCode: "+resultCode);
		
		if(requestCode == REQUEST_CODE_DMM) {
			if (resultCode == RESULT_OK) {
				_response = data.getExtras().getInt("result") == 4590 ? 1 : 2;
			}
		}
		else
        if(requestCode == REQUEST_CODE_DLSITE) {
			if (resultCode == RESULT_OK) {
				_response = data.getExtras().getInt("result") == 4590 ? 1 : 2;
			} 
			else if (resultCode == RESULT_CANCELED) {
				_response = 0;
			}
        }
        else
		if(requestCode == REQUEST_CODE) {
            
			// For the purchase flow, a cancel becomes 1. An OK result takes the RESPONSE_CODE
			// extra, which defaults to 0 when the extra is absent.
			if (resultCode == RESULT_CANCELED) {
    			_response = 1;
		    }
		    else
		    if (resultCode == RESULT_OK) {
		    	int response = data.getIntExtra(RESPONSE_CODE, 0);
		    	_response = response;
                
		    	log("MalieActivity - buyItem: response: "+response);
        		
		         if (response == 0) {
		            String purchaseData = data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA);
		            String signature = data.getStringExtra(RESPONSE_INAPP_DATA_SIGNATURE);
                    
        			if(Security.verifyPurchase(publicKey, purchaseData, signature)){
        				_response = 0;
        			}
                    
        			try {
                      log("MalieActivity - buyItem: purchaseDatta: "+purchaseData);
    					// Parses productId from the purchase JSON. A malformed payload is ignored
    					// and leaves _response as already set.
    					JSONObject jo = new JSONObject(purchaseData);
    					
    					String sku = jo.getString("productId");
                      log("MalieActivity - buyItem: productId = "+sku);
						if(sku.equals("complete")){
    						
						}
					} catch (JSONException e) {
					}
		         }
		         
		     }
		}
	}
	/**
	 * Both branches post to the UI thread because window flags must be changed there. While set,
	 * the keep-screen-on flag keeps the display awake whenever this window is visible.
	 */
	public void setKeepScreen(boolean b){
		if (b){
			runOnUiThread(new Runnable() {
		        public void run() {
		        	getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		        }
		    });
		}
		else{
			runOnUiThread(new Runnable() {
		        public void run() {
		        	getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		        }
		    });
		}
	}
	
	/**
	 * Joins the owned item ids with commas, for example ["a","b"] gives "a,b". It gives "" when
	 * getOwnedItems has not succeeded, and httpConnect then omits the InApp header.
	 */
	private String makeInApp(){
		String inapp = "";
		int len = getOwnedItemCount();
		for(int i = 0;i < len;++i){
			String item = getOwnedItem(i);
			if(i > 0){
				inapp += ",";
			}
			inapp += item;
		}
		return inapp;
	}
	
	/**
	 * Opens a GET request with From and User-Agent headers, plus Cookie and InApp only when those
	 * strings are non-empty. cookie and inapp must not be null, since equals is called on them.
	 * The connect timeout is 10 s; the 60 s read timeout is set after connect but before any
	 * response is read. It returns the connected object or throws, disconnecting first. A
	 * non-https URL fails the cast and is rethrown the same way.
	 */
	private static HttpsURLConnection httpConnect(
			String from,String cookie,String inapp,String path)throws Exception{
		HttpsURLConnection c = null;
		try{
			URL url = new URL(path);
			c = (HttpsURLConnection)url.openConnection();
			c.setRequestProperty("From",from);
			c.setRequestProperty("User-Agent",android.os.Build.MODEL);
			
			if(!cookie.equals("")){
				c.setRequestProperty("Cookie",cookie);
			}
			
			if(!inapp.equals("")){
				c.setRequestProperty("InApp",inapp);
			}
			
			c.setRequestMethod("GET");
			c.setConnectTimeout(10000);
			c.connect();
			c.setReadTimeout(60000);
			
			print("connectTimeout: "+c.getConnectTimeout());
			print("readTimeout: "+c.getReadTimeout());
			
			return c;
		}
		catch(Exception e){
			if(c != null){
				c.disconnect();
				c = null;
			}
			throw e;
		}
	}
	
	/**
	 * Reads the whole body into memory in 1 KB chunks until read returns -1, then returns the
	 * bytes. On failure it closes the streams quietly and rethrows the original exception. It
	 * never disconnects c; that is left to the caller.
	 */
	private static byte[] http2data(HttpsURLConnection c)throws Exception{
		byte[] buffer = new byte[1024];
		
		InputStream istream = null;
		ByteArrayOutputStream ostream = null;
		try{
			istream = c.getInputStream();
			ostream = new ByteArrayOutputStream();
			for(;;){
				int size = istream.read(buffer);
				if(size <= 0)break;
				
				ostream.write(buffer,0,size);
			}
			ostream.close();
			istream.close();istream = null;
			byte[] result = ostream.toByteArray();
			ostream = null;
			return result;
		}
		catch(Exception e){
			try{
				if(istream != null){
					istream.close();
					istream = null;
				}
				if(ostream != null){
					ostream.close();
					ostream = null;
				}
			}
			catch(Exception e2){
				;
			}
			throw e;
		}
	}
	
	/**
	 * Inserts a MediaStore image row with a JPEG MIME type and the current time, then copies the
	 * file's bytes into the new content URI. The nested finally blocks close the input even if
	 * opening the output fails.
	 */
	public void insertImage(File file) throws IOException {
		ContentResolver cr = getContentResolver();

		ContentValues values = new ContentValues();
		values.put(Media.TITLE, "壁紙");
		values.put(Media.DISPLAY_NAME, "壁紙");
		values.put(Media.MIME_TYPE, "image/jpeg");
		values.put(Media.DATE_TAKEN, System.currentTimeMillis());

		Uri uri = cr.insert(Media.EXTERNAL_CONTENT_URI, values);
		InputStream istream = new FileInputStream(file);
		try {
			OutputStream ostream = cr.openOutputStream(uri);
			try {
				byte[] buffer = new byte[1024];
				for(int size; (size = istream.read(buffer)) > 0;){
					ostream.write(buffer,0,size);
				}
			} finally {
				ostream.close();
			}
		} finally {
			istream.close();
		}
	}
	/**
	 * Holds one "name=value" string taken from versionCheck's Set-Cookie headers and sent by
	 * httpConnect on later requests.
	 */
	private String cookie = "";
	private String _errorMessage = "";
	public void setCookie(String c){
		cookie = c;
		log(cookie);
	}
	public String getCookie(){
		return cookie;
	}
	
	public String getErrorMessage(){
		return _errorMessage;
	}
	/**
	 * Serial-flow states returned by getSerialStatus. INPUT means the dialog is open and
	 * DOWNLOADING means a request is running. INPUT_ERROR means HTTP 403 and CANCEL means the
	 * dialog was dismissed. SUCCESS means an image was saved and SUPPORTER_SUCCESS a JSON "ok"
	 * with a supporter. ERROR_MESSAGE means a JSON result other than "ok", with its text in
	 * getErrorMessage; ERROR covers everything else.
	 */
	private static final int NONE = 0;
	private static final int INPUT = 1;
	private static final int DOWNLOADING = 2;
	private static final int INPUT_ERROR = 3;
	private static final int CANCEL = 4;
	private static final int SUCCESS = 5;
	private static final int ERROR = 6;
	private static final int SUPPORTER_SUCCESS = 7;
	private static final int ERROR_MESSAGE = 8;
	private int downloadStatus = NONE;
	public int getSerialStatus() {
		return downloadStatus;
	}
	public void setSerialStatus(int n) {
		print("status: "+n);
		downloadStatus = n;
	}
	/**
	 * Set by the dialog's send button just before downloadSerial runs, and appended to the query
	 * string as typed.
	 */
	public String serialCode;

	/**
	 * The dialog's buttons move the status on: send leads to DOWNLOADING, cancel to CANCEL.
	 */
	public void inputSerial(){
		setSerialStatus(INPUT);
		
		SerialInputDialog.show(this, 
				"シリアルコード入力","お手持ちのシリアルコードを入力して下さい。");	
	}
	public void downloadSerial(){
		log("download");
		setSerialStatus(DOWNLOADING);
		
		(new Thread(new Runnable() {
            public void run() {
            	print("Thread: "+serialCode);
            	print("Cookie: "+getCookie());
                try {
                	final String url = SERIAL_APIURL+"?code=" + serialCode;
    				HttpsURLConnection c = httpConnect("jp.gr.light.dcs.appichiba",getCookie(),"",url);
    				if(c != null){
    					int response = c.getResponseCode();
    					print("response: "+response);
    					if(response == HttpURLConnection.HTTP_OK){
    						String contentType = c.getHeaderField("Content-type");
    						print("contentType = "+contentType);
    						// The content type must equal this exact string to be treated as JSON;
    						// any other type is handled as a file download. A missing header
    						// leaves contentType null, and the outer catch then reports ERROR.
    						if(contentType.equals("application/json; charset=utf-8")){
    		 					byte[] data = http2data(c);
    		 					print(new String(data,"UTF-8"));
    		 					JSONObject jo = new JSONObject(new String(data,"UTF-8"));
    		 					if(jo.has("message")){
    		 						_errorMessage = jo.getString("message");
    		 						print("message = "+_errorMessage);
    		 					}
    		 					
    		 					// "ok" with a supporter gives SUPPORTER_SUCCESS, and "ok" without
    		 					// one gives ERROR. Any other result gives ERROR_MESSAGE. A missing
    		 					// "result" key throws and ends in ERROR.
    		 					if(jo.getString("result").equals("ok")){
    		 						if(jo.has("supporter")){
    		 							supporter = jo.getString("supporter");
    		 							print(">>> suppoter = "+supporter);
    		 							setSerialStatus(SUPPORTER_SUCCESS);
    		 						}
    		 						else{
    		 	    					setSerialStatus(ERROR);
    		 						}
    		 					}
    		 					else{
    		 						setSerialStatus(ERROR_MESSAGE);
    		 					}
    			    		}
    		 				else{
	    						// The filename is the text after "attachment; filename=" up to the
	    						// end of the header. For example, "attachment; filename=a.jpg"
	    						// gives "a.jpg", with any quotes kept as written. A missing header
	    						// throws and leads to ERROR.
	    						String filename = "";
	    						final String attachment = "attachment; filename=";
	    						String s = c.getHeaderField("Content-disposition");
	    		                int i = s.indexOf(attachment);
	    		                if(i != -1){
	    		                	filename = s.substring(attachment.length()+i,s.length());
	    		                }
	    		                
			 					byte[] data = http2data(c);
	    		                print("filename: '"+filename+"'");
	    		                print("disposition: "+c.getHeaderField("Content-disposition"));
	    		                print("download: "+data.length);
			     			    if(filename.length() > 0){
		    		    	    	try {
		    		    	    		// getExternalFilesDir can return null when external
		    		    	    		// storage is unavailable; that also ends in the outer
		    		    	    		// catch and ERROR.
		    		    	    		File destDirectory = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
		    		    	            destDirectory.mkdirs();
		    		    	            
		    		    	            File file = new File(destDirectory, filename);
		    		    	            String destPath = destDirectory.getCanonicalPath() + File.separator;
		    		    	            // Rejects names whose canonical path leaves destDirectory.
		    		    	            // For example, "../x.jpg" raises IOException, and the
		    		    	            // status becomes ERROR.
		    		    	            if(!file.getCanonicalPath().startsWith(destPath)){
		    		    	            	throw new IOException();
		    		    	            }
		    		    	            OutputStream os = new FileOutputStream(file);
		    		    	            try {
		    		    	            	os.write(data);
		    		    	            } finally {
		    		    	            	os.close();
		    		    	            }
		    		    	            print("save: "+file.getAbsolutePath());
		    		    				// The file is registered with the media store and kept for
		    		    				// openDownloadFile before SUCCESS is set, so a poller that
		    		    				// sees SUCCESS can open it.
		    		    				insertImage(file);
		    		    				downloadFile = file;
		    		    				setSerialStatus(SUCCESS);
		    		    				
		    		    	        } catch (IOException e) {
		    		    	        	print("error: ioexception");
		    		    	        	setSerialStatus(ERROR);
		    		    	        }
		    		     		}
				     		else{
			     		    	print("error: file size");
		    	    			setSerialStatus(ERROR);
				     		}
			 			}
					}
    				else
    				if(response == HttpURLConnection.HTTP_FORBIDDEN){
						setSerialStatus(INPUT_ERROR);
    				}
    				else{
    					setSerialStatus(ERROR);
    				}
    				
    				// Disconnects only on the normal path; an exception skips this call.
    				c.disconnect();
    			}
                } catch (Exception e) {
                	print("error: exception");
                	setSerialStatus(ERROR);
                }
            }
        })).start();
		
		
	}
	private File downloadFile = null;
    /**
     * Opens the saved image with a file Uri and then clears downloadFile, so a second call does
     * nothing until the next successful download.
     */
    public void openDownloadFile(){
 	   if(downloadFile != null){
 		   Uri uri = Uri.fromFile(downloadFile);
 		   Intent i = new Intent();
 		   i.setAction(Intent.ACTION_VIEW);
 		   i.setDataAndType(uri,"image/*");
 		   startActivity(i);
 		   downloadFile = null;
 	   }
    }
    private final int VERSION_NONE = -1;
    private final int VERSION_RUN = 0;
    private final int VERSION_SUCCESS = 1;
    private final int VERSION_ERROR = 2;
    private int versionStatus = VERSION_NONE;
    public int getVersionStatus() {
		return versionStatus;
	}
    private int versionCode = 0;
    private String versionName = "";
    private String appURL = "";
    /**
     * The "data" array from the version response. The getters below expect each entry to carry
     * size, URL and MD5. An index out of range or a missing key returns -1 or "" through the
     * caught JSONException.
     */
    private JSONArray _dataList = null;
    public int getDataCount(){
    	return _dataList != null ? _dataList.length() : 0;
    }
	public int getDataSize(int i){
		int size = -1;
		try {
			size = _dataList.getJSONObject(i).getInt("size");
		} catch (JSONException e) {
		}
		return size;
	}
	public String getDataURL(int i){
		String url = "";
		try {
			url = _dataList.getJSONObject(i).getString("URL");
		} catch (JSONException e) {
		}
		return url;
	}
	public String getDataMD5(int i){
		String md5 = "";
		try {
			md5 = _dataList.getJSONObject(i).getString("MD5");
		} catch (JSONException e) {
		}
		return md5;
	}
    
	/**
	 * The local variable shadows the versionName field. This returns the installed package's
	 * version name, or "1.0" if the package lookup fails.
	 */
	public String getVersionName(){
		String versionName = "1.0";
		PackageManager pm = getPackageManager();
		try {
			PackageInfo packageInfo = pm.getPackageInfo(getPackageName(), PackageManager.GET_ACTIVITIES);
			versionName = packageInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}
		return versionName;
	}
    /**
     * Compares the server's versionCode, which is 0 until versionCheck succeeds, with the
     * installed one. For example, server 12 against installed 11 gives true, and equal codes give
     * false.
     */
    public boolean isAppVersionUp(){
    	PackageManager pm = getPackageManager();
    	try {
			PackageInfo packageInfo = pm.getPackageInfo(getPackageName(), PackageManager.GET_ACTIVITIES);
			return versionCode > packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
		}
    	
    	return false;
    }
    public String getUpdateVersionName(){
    	return versionName;
    }
    public void versionCheck(){
		versionStatus = VERSION_RUN;
		(new Thread(new Runnable() {
			 public void run() {
		        try {
		        	// Sends the owned item list as the InApp header, so getOwnedItems should have
		        	// finished before this runs.
		        	String inapp = makeInApp();
                    
                    HttpsURLConnection c = httpConnect(getPackageName(),getCookie(),inapp,VERSION_APIURL);
                    
                    if(c != null){
                    	int response = c.getResponseCode();
                    	
                    	print("versionCheck response: "+response);
                    	
                    	if(response == HttpURLConnection.HTTP_OK){
                    		Map<String,List<String>> headers = c.getHeaderFields();
                    		Iterator<String> it = headers.keySet().iterator();
                    		print("headers : "+headers.size());
                    		while(it.hasNext()){
                    			String key = it.next();
                    			// The header map includes a null key for the status line, which is
                    			// skipped.
                    			if(key != null){
                    				final int size = headers.get(key).size();
                    				for(int i = 0;i < size;++i){
                    					String value = headers.get(key).get(i);
                    					// Each Set-Cookie value is split at its first '=' and
                    					// joined again, which rebuilds the same text. "sid=abc;
                    					// path=/" stays "sid=abc; path=/", attributes included.
                    					// Values without '=' are skipped, and each later header
                    					// replaces the earlier one, so only the last is kept.
                    					if(key.equals("Set-Cookie")){
                    						int index = value.indexOf("=");
                    						if(index != -1){
                    							String cookieName = value.substring(0,index);
                    							String cookieValue = value.substring(index+1);
                    							print(">>> "+cookieName+"="+cookieValue);
                    							setCookie(cookieName+"="+cookieValue);
                    						}
                    					}
                    					print("header "+key+"("+i+") "+value);
                    				}
                    			}
                    		}
                    		byte[] data = http2data(c);
                    		print(new String(data));
                    		
                    		// versionName, versionCode, appURL and data are required. A missing
                    		// key throws and sets VERSION_ERROR, but any fields assigned before
                    		// the failure keep their new values.
                    		JSONObject jo = new JSONObject(new String(data,"UTF-8"));
                    		versionName = jo.getString("versionName");
                    		versionCode = jo.getInt("versionCode");
                    		appURL = jo.getString("appURL");
                    		print("versionCode: "+versionCode);
                    		print("versionName: "+versionName);
                    		print("appURL: "+appURL);

                    		if(jo.has("supporter")){
                    			supporter = jo.getString("supporter");
                    			print("supporter: "+supporter);
                    		}

                    		JSONArray dataList = jo.getJSONArray("data");
                    		for(int i = 0;i < dataList.length();++i){
                    			JSONObject entry = dataList.getJSONObject(i);
                    			print(i+") "+entry.getString("URL")+" : "+entry.getInt("size"));
                    		}
                    		// Published only after every entry was read, so the getters never see
                    		// a half-checked array. The status is set last.
                    		_dataList = dataList;
                    		
                    		print("version:1");
                    		versionStatus = VERSION_SUCCESS;
                    	}
                    	else{
                    		print("version:2");
                    		versionStatus = VERSION_ERROR;
                    	}
                    	
                    	c.disconnect();
                    }
                }
                catch (SocketTimeoutException e) {
                	print("version:5");
                	versionStatus = VERSION_ERROR;
                }catch(IOException e){
                	print("version:3");
                	versionStatus = VERSION_ERROR;
                }
                catch(Exception e){
                	print("version:4");
                	versionStatus = VERSION_ERROR;
                }
            }
		})).start();
	}
	public void openURL(String url){
		Uri uri = Uri.parse(url);
		Intent i = new Intent(Intent.ACTION_VIEW,uri);
		startActivity(i);
	}
	/**
	 * appURL is "" until versionCheck succeeds.
	 */
	public void openAppURL(){
		openURL(appURL);
	}
	// Returns the app directory on the secondary external storage, if there is one.
	public String getExternalDir(){
		// Below KitKat this always returns "". Index 0 is the primary storage and index 1 the
		// first secondary one; an entry is null while its storage is unavailable.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
			File[] extDirs = getExternalFilesDirs(null);
			final int len = extDirs.length;
			print("externalFilesDirs count: "+len);
			for(int i = 0;i < len;++i){
			    File f = extDirs[i];
			    if(f != null){
			    	print(i+") "+f.getPath()+"\n");
			    }
			}
			if( len >= 2 ) {
				if(extDirs[1] != null){
					return extDirs[1].getPath();
				}
			}
		}
		
		return "";
	}
	
	public boolean exists(String path){
		File file = new File(path);
		return file.exists();
	}
	
	/**
	 * Reports failure through the boolean result, not through an exception.
	 */
	public boolean renameTo(String path0, String path1){
		File file0 = new File(path0);
		File file1 = new File(path1);
		return file0.renameTo(file1);
	}
	
	/**
	 * Returns the path of the primary app-specific external directory.
	 */
	public String getExternalFilesDir(){
		File outputDirectory = getExternalFilesDir(null);
		return outputDirectory.getPath();
	}
	
	/**
	 * Movies are keyed by GL texture id. _movieLock guards the map and the frame flags that
	 * Movie's callback writes.
	 */
	private HashMap<Integer,Movie> _movies = new HashMap<Integer,Movie>();
	private Object _movieLock = new Object();
	
	/**
	 * The SurfaceTexture constructor attaches to the GL context that is current on the calling
	 * thread, so this must run on the rendering thread, with an external OES texture name.
	 */
	public void createMovie(int tex){
		Movie m = new Movie(tex);
		synchronized (_movieLock) {
			_movies.put(tex, m);
			print("movies:"+_movies.size());
		}
	}
	
	/**
	 * updateTexImage must run on the thread that owns the texture's GL context. A tex of 0 is
	 * ignored.
	 */
	public void updateMovie(int tex){
		if(tex != 0){
			synchronized (_movieLock) {
				Movie m = _movies.get(tex);
				m.update();
			}
		}
	}
	
	/**
	 * Preparing blocks the calling thread while it holds _movieLock. Ids of 0 are ignored.
	 */
	public void openMovie(int tex,String url,boolean loop){
		if(tex != 0){
			synchronized (_movieLock) {
				Movie m = _movies.get(tex);
				m.open(url,loop);
			}
		}
	}
	public void playMovie(int tex){
		if(tex != 0){
			synchronized (_movieLock) {
				Movie m = _movies.get(tex);
				m.play();
			}
		}
	}
	/**
	 * After MediaPlayer.stop, the player must be prepared again before playMovie can start it.
	 */
	public void stopMovie(int tex){
		synchronized (_movieLock) {
			Movie m = _movies.get(tex);
			m.stop();
		}
	}
	/**
	 * Releases the player and textures before removing the entry, so no Movie is left unreleased.
	 */
	public void releaseMovie(int tex){
		if(tex != 0){
			synchronized (_movieLock) {
				Movie m = _movies.get(tex);
				m.clear();
				_movies.remove(tex);
				print("movies:"+_movies.size());
			}
		}
	}
	
	public boolean isPlayingMovie(int tex){
		boolean bPlay = false;
		if(tex != 0){
			synchronized (_movieLock) {
				Movie m = _movies.get(tex);
				bPlay = m.isPlaying();
			}
		}
		return bPlay;
	}
	/**
	 * Writes into mtx, which must have 16 floats, only after the first frame has arrived.
	 */
	public void getTransformMatrixMovie(int tex,float []mtx){
		if(tex != 0){
			synchronized (_movieLock) {
				Movie m = _movies.get(tex);
				m.getTransformMatrix(mtx);
			}
		}
	}
	/**
	 * Applies the same volume to the left and right channels; MediaPlayer takes values from 0.0 to
	 * 1.0.
	 */
	public void setVolumeMovie(int tex,float volume){
		if(tex != 0){
			synchronized (_movieLock) {
				Movie m = _movies.get(tex);
				m.setVolume(volume);
			}
		}
		
	}
	
	/**
	 * A non-cancelable dialog that asks for a serial code. Send stores the text in the activity's
	 * serialCode and starts downloadSerial; cancel sets CANCEL. Typed text survives recreation
	 * through the saved state.
	 */
	public static class SerialInputDialog extends DialogFragment {

		private Activity activity;
		private EditText editText;
		private String text;

		  /**
		   * Passes title and text as arguments so they are still there when the fragment is
		   * recreated.
		   */
		  public static void show(Activity activity, String title, String text) {
		    SerialInputDialog f = new SerialInputDialog();

		    Bundle args = new Bundle();
		    args.putString("title", title);
		    args.putString("text", text);
		    f.setArguments(args);

		    f.show(activity.getFragmentManager(), "serialInputDlg");
		  }
		  
			private void onPositive(){
				print("送信 : "+editText.getText().toString());
				((MalieActivity)activity).serialCode = editText.getText().toString();
				((MalieActivity)activity).downloadSerial();
			}
			private void onNegative(){
				print("キャンセル");
				((MalieActivity)activity).setSerialStatus(CANCEL);
			}
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			// With back and outside touches blocked, the dialog can only close through a button,
			// so the status cannot be left at INPUT.
			this.setCancelable(false);
			
			DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener(){
					public void onClick(
							DialogInterface dialog, int button)
					{
						print(button+" : "+editText.getText().toString());
				    	if(button == AlertDialog.BUTTON_POSITIVE){
							SerialInputDialog.this.onPositive();
				    	}
				    	else{
				    		SerialInputDialog.this.onNegative();
				    	}
					}
			};
			
			// The activity is fetched each time the dialog is built, so after recreation the
			// buttons act on the current activity.
			activity = getActivity();
		    editText = new EditText(getActivity());
		    editText.setInputType(InputType.TYPE_CLASS_TEXT
		    		| InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		    // Returning false leaves IME actions to their default handling; Enter does not submit.
		    editText.setOnEditorActionListener(new TextView.OnEditorActionListener(){
				@Override
				public boolean onEditorAction(TextView v, int actionId,
						KeyEvent event) {
					
					return false;
				}
		    });
			AlertDialog.Builder ad = new AlertDialog.Builder(getActivity());
			ad.setTitle(getArguments().getString("title"));
			ad.setMessage(getArguments().getString("text"));
			ad.setView(editText);
			ad.setPositiveButton("送信", listener);
			ad.setNegativeButton("キャンセル", listener);
			
			// Restores the text saved by onSaveInstanceState.
			if(savedInstanceState != null){
		    	String str = savedInstanceState.getString("editText", "");
		    	editText.setText(str);
			}
		    
			return ad.create();
		}
		
		@Override
	    public void onSaveInstanceState(Bundle outState) {
	        super.onSaveInstanceState(outState);
	        
	        // editText is created in onCreateDialog, which runs before state is saved.
	        String str = editText.getText().toString();
	        outState.putString("editText",str);
	    }
	}
	/**
	 * MediaPlayer decodes into a Surface on a SurfaceTexture bound to the GL texture.
	 * onFrameAvailable runs on another thread and sets _update, and update latches the newest
	 * frame on the GL thread.
	 */
	private class Movie implements SurfaceTexture.OnFrameAvailableListener{
		private SurfaceTexture _surfaceTexture;
		private MediaPlayer _mediaPlayer;
		private Surface _surface;
		private boolean _update;
		private int _count;
		
		public Movie(int tex){
			_surfaceTexture = new SurfaceTexture(tex);
			_surfaceTexture.setOnFrameAvailableListener(this);
			_surface = new Surface(_surfaceTexture);
			_mediaPlayer = new MediaPlayer();
			_mediaPlayer.setSurface(_surface);
			
			_count = 0;
		}
		
		@Override
		public void onFrameAvailable(SurfaceTexture surfaceTexture) {
			// Takes the lock that MalieActivity's movie methods hold around update, so the flag
			// write and the latch do not interleave.
			synchronized (_movieLock) {
				_update = true;
				++_count;
			}
            print("onFrameAvailable: "+_count);
		}

		public void update(){
			if(_update){
				// Several frame callbacks between two updates collapse into one latch of the
				// newest image.
				_surfaceTexture.updateTexImage();
				_update = false;
				print("update: "+_count);
			}
			
		}
		
		/**
		 * Removes the listener first so no callback arrives after release, then frees the player,
		 * the surface and the texture.
		 */
		public void clear(){
			_surfaceTexture.setOnFrameAvailableListener(null);
			_mediaPlayer.release();
			_surface.release();
			_surfaceTexture.release();
		}
		
		public void open(String url,boolean loop){
			try {
				_mediaPlayer.setLooping(loop);
				_mediaPlayer.setDataSource(url);
				// prepare is synchronous, and a failed open is swallowed, leaving the player
				// unprepared.
				_mediaPlayer.prepare();
			} catch (IOException e) {
			}
		}
		
		public void play(){
			_mediaPlayer.start();
		}
		public void stop(){
			_mediaPlayer.stop();
		}
		
		public boolean isPlaying(){
			return _mediaPlayer.isPlaying();
		}
		
		public void getTransformMatrix(float []mtx){
			// _count is above 0 only after a frame arrived; before that, mtx is left unchanged.
			if(_count > 0){
				_surfaceTexture.getTransformMatrix(mtx);
			}
		}

		public void setVolume(float volume){
			_mediaPlayer.setVolume(volume,volume);
		}
	}
}
