/*
 * Runs a single sign-on login and logout for an Android activity, keeping the session token in
 * shared preferences between runs. getLoginData restores the stored token, builds the login page
 * URL and calls Login2. Login2 checks a stored token with a background HTTP query; if there is no
 * token or the query fails, Login3 shows a WebView dialog with the login page. MyWebViewClient
 * intercepts the "twm" callback URLs, stores the new token and queries the login data again.
 * Worker threads hand their results to myhandler as MEG_* messages, and the handler calls the
 * listener; errors go through the shared onErrorInfo object.
 */
package com.solnonia.android.ssoutil;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Window;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class TWMAuth {

	/**
	 * When true, the login data fields, URLs and status lines are logged under TAG2, and WebView
	 * errors also show a toast.
	 */
	private boolean DEBUG_MODE = true; // true==>Debug会印出TAG2的讯息 ; false==>release正式使用
	private String STAGING_MODE = "Production";
	public static final String TWMAuth_VersionInfo =  "1.0.2L";
	
	/**
	 * Sent unchanged as the keep_alive query parameter of the login page URL.
	 */
	private int keep_alive;
	/**
	 * Added to the login data query as service_id only when non-null.
	 */
	private String service_id;
	private String net_type;
	private TWMAuthListener ctListener;
	private String appid; //由主控系統Activity的PackageName取得
	final static String TAG2 = "TWMSSO";
	final static String LOGIN_TITLE = "會員登入";
	/**
	 * onPageFinished shows the login dialog only while this is true; a "twm" callback URL or a
	 * WebView error clears it so the dialog is not shown again.
	 */
	private boolean bShowDialog = true;
	/**
	 * Volatile because worker threads write it and the WebView callbacks read it on the UI thread;
	 * while true, onPageFinished leaves the spinner up during the login data query.
	 */
	private volatile boolean bLoadingSSOData = false;
	/**
	 * Fractions of the screen taken by the login dialog, e.g. a 1080x1920 display gives a 972x1536
	 * dialog.
	 */
	static float fScaleX = 0.90f;
	static float fScaleY = 0.80f;
	
	/**
	 * Preferences file holding the token; clearPrefs_Token empties the whole file.
	 */
	private final String PREF_XML = "COM.TWM.ANDROID.SSOUTIL";
	/**
	 * Key of the encoded token that restorePrefs_Token reads; the three keys below receive the
	 * rearranged copies written by savePrefs_Token.
	 */
	private final String PREF_TOKEN = "B0425";
	private final String PREF_TOKEN_D1 = "B0504";
	private final String PREF_TOKEN_D2 = "B1125";
	private final String PREF_TOKEN_D3 = "B0302";

	private String URL_REQ_LOGIN = "https://sso.example/auth/member_login_client.jsp";
	private String URL_REQ_LOGOUT = "https://sso.example/auth/logout_client.jsp";
	/**
	 * Callback URL prefixes that shouldOverrideUrlLoading intercepts instead of loading.
	 */
	private String URL_RSP_LOGIN_SUCESS = "twmconn://success";
	private String URL_RSP_LOGIN_CANCEL = "twmconn://cancel";
	/**
	 * Login page URL with query parameters, built in getLoginData and reloaded after a whitelisted
	 * link is opened outside the dialog.
	 */
	private String url_req_login;
	private String URL_REQ_GETLOGINDATA = "https://sso.example/auth/get_login_data.jsp";
	/**
	 * URL prefixes that shouldOverrideUrlLoading hands to an external ACTION_VIEW activity;
	 * setStagingMode overwrites the entries in place.
	 */
	private String[] url_white_list = {
		"https://member.example/MemberCenter/register_Mobile/begin.do",
		"https://member.example/MemberCenter/forgetPassword_Mobile/begin.do",
		"https://member.example/MemberCenter/setPasswordSSO_Mobile/begin.do",
		"https://member.example/MemberCenter/changePasswordSSO_Mobile/begin.do",
		"https://member.example/MemberCenter/resources/jsp/service_Mobile.jsp?BrowserSize=320"
		};

	/**
	 * Set back to null by the dismiss listener, so the null checks below skip a dialog that has
	 * already closed.
	 */
	private Dialog mDialog;
	private WebView myWebView;
	private ProgressDialog mSpinner;
	private LinearLayout ssodialog;
	private Activity ctSSO;

	/**
	 * Message codes for myhandler; worker threads send them so the listener is called on the
	 * handler's thread.
	 */
	final static public int MEG_LOGIN_ENDCALL = 801;
	final static public int MEG_QUERYDATA_ENDCALL = 802;
	final static public int MEG_LOGOUT_ENDCALL = 803;
	final static public int MEG_ON_ERROR = 804;
	
	/**
	 * Error details for MEG_ON_ERROR. One shared instance is filled in just before the message is
	 * sent, and the handler reads it when the message arrives.
	 */
	class Info_onError {
		int code; //1= Other Exception . need check cause , 2= on WebView:onReceivedError
		String message;
		Throwable cause;			
	}
	Info_onError onErrorInfo = new Info_onError();
	
	/**
	 * Token in plain form; null means there is no session, which is all isTokenValid checks.
	 */
	private String login_token;
	/**
	 * Result passed to onComplete; logout2 drops it after a logout that succeeds.
	 */
	LoginData logindata;

	// 建構子
	public TWMAuth(int keep_alive) {
		this.keep_alive = keep_alive;
	}

	// 建構子, service_id
	public TWMAuth(int keep_alive, String service_id) {
		this.keep_alive = keep_alive;
		this.service_id = service_id;
	}

	/**
	 * Only the exact string "Staging" changes anything; it swaps every endpoint and the white list
	 * to the staging hosts. Call it before getLoginData, because url_req_login is built from
	 * URL_REQ_LOGIN there.
	 */
	public void setStagingMode(Activity ct, String mode) {
		if (mode.equals("Staging")) {
			//測試環境
			URL_REQ_LOGIN = "http://sso-staging.example/auth/member_login_client.jsp";
			URL_REQ_LOGOUT = "http://sso-staging.example/auth/logout_client.jsp";
			URL_RSP_LOGIN_SUCESS = "twmconn://success";
			URL_RSP_LOGIN_CANCEL = "twmconn://cancel";
			URL_REQ_GETLOGINDATA = "http://sso-staging.example/auth/get_login_data.jsp";
			url_white_list[0] = "http://203.0.113.10/MemberCenter/register_Mobile/begin.do";
			url_white_list[1] = "http://203.0.113.10/MemberCenter/forgetPassword_Mobile/begin.do";
			url_white_list[2] = "http://203.0.113.10/MemberCenter/setPasswordSSO_Mobile/begin.do";
			url_white_list[3] = "http://203.0.113.10/MemberCenter/changePasswordSSO_Mobile/begin.do";
			url_white_list[4] = "http://203.0.113.10/MemberCenter/resources/jsp/service_Mobile.jsp?BrowserSize=320";
			Toast.makeText(ct, "注意! 目前是使用測試環境", Toast.LENGTH_LONG).show();	
			Log.w(TAG2," ==================================================================]");
			Log.w(TAG2," = Becareful ! Current version is connected to STAGING Server ! ! =]");
			Log.w(TAG2," ==================================================================]");
			Log.w(TAG2," ==================================================================]");
			Log.w(TAG2," = Becareful ! Current version is connected to STAGING Server ! ! =]");
			Log.w(TAG2," ==================================================================]");
		}
	}

	/**
	 * Entry point for login. The result reaches ctListener later as onComplete or onError, never
	 * as a return value. Exceptions thrown before Login2 starts are only logged.
	 */
	public void getLoginData(Activity ct, TWMAuthListener ctListener, String net_type) {		
		try {
			if (DEBUG_MODE) Log.d(TAG2,"Activity Context: [" + ct.toString() + "]");
			//取得主控系統Context指標
			setCtSSO(ct);
			//取出存在本機的Token
			restorePrefs_Token();
			appid=ct.getPackageName();
			this.net_type = net_type;
			if (DEBUG_MODE) Log.d(TAG2,"Application PackageName: [" + appid + "]");
			
			// For example, appid "com.a.b", keep_alive 1 and net_type "wifi" give
			// "...?app_id=com.a.b&from_ch=com.a.b&keep_alive=1&net_type=wifi".
			url_req_login = URL_REQ_LOGIN + "?app_id=" + appid + 
					"&from_ch=" + appid + 
					"&keep_alive=" + keep_alive +
					"&net_type=" + this.net_type;			
			// Starts with RTNCODE_OTHER_ERROR, so a web login that is cancelled or fails still
			// hands onComplete a non-success code. An existing logindata is reused and only its
			// fields are overwritten.
			if (logindata == null) {
				if (DEBUG_MODE) Log.d(TAG2,"getLoginData(): logindata is null");
				logindata = new LoginData();
				logindata.token = login_token;
				logindata.ret_code = logindata.RTNCODE_OTHER_ERROR;
			}

			//檢查是否已取得本機記錄的Token
			this.ctListener = ctListener;
			Login2();
		} catch (Exception e) {
			Log.d(TAG2,"getLoginData");
		}
	}

	/**
	 * Picks the path: with a stored token it checks it in the background and reports through
	 * MEG_LOGIN_ENDCALL; without one it goes straight to the web login.
	 */
	private void Login2() {
		bShowDialog = true;
		mSpinner = new ProgressDialog(getCtSSO());
		mSpinner.setCancelable(false);
		mSpinner.requestWindowFeature(Window.FEATURE_NO_TITLE);
		mSpinner.setMessage("Loading...");
		
		if (DEBUG_MODE) Log.d(TAG2,"Login2(): Begin");
		
		mSpinner.show();
		if (isTokenValid()) {
			if (DEBUG_MODE) Log.d(TAG2,"Login2(): isTokenValid()==true");
			// Set before the thread starts, so a page that finishes in between cannot hide the
			// spinner.
			bLoadingSSOData = true;
			new Thread() {
				@Override
				public void run(){					
					Message m = new Message();
					boolean bGetLogin = false;
					try {
						if (DEBUG_MODE) Log.d(TAG2,"Login2(): Step 1.2");
						bLoadingSSOData = true;
						bGetLogin = queryLoginDataFromSSO();
						bLoadingSSOData = false;
						if (DEBUG_MODE) Log.d(TAG2,"Login2(): Step 1.2.1");
					} catch (Throwable e) {
						if (DEBUG_MODE) Log.d(TAG2,"Login2(): Step 1.2.2");
						// A failed query reports an error instead of falling back to the web
						// login, unlike a query that returns false.
						bShowDialog = false;
						bLoadingSSOData = false;
						if (mSpinner != null) { mSpinner.dismiss(); }
						
						onErrorInfo.code = TWMAuthListener.ERROR_TEXT_AND_THORWABLE;
						onErrorInfo.message = "queryLoginDataFromSSO on Token invalid Status";					
						onErrorInfo.cause = e;
						
						m.what = MEG_ON_ERROR;
						myhandler.sendMessage(m);
						return;
					}

					// arg1 1 means the token was accepted; 0 makes the handler drop the token and
					// open the web login.
					m.what = MEG_LOGIN_ENDCALL;
					if (bGetLogin) {
						if (DEBUG_MODE) Log.d(TAG2, "Login2(): isTokenValid(): queryLoginDataFromSSO==true");
						m.arg1 = 1;
					} else {
						m.arg1 = 0;
					}
					myhandler.sendMessage(m);					
					if (DEBUG_MODE) Log.d(TAG2, "myhandler.sendMessage(MEG_LOGIN_ENDCALL);");
				}
			}.start();
		} else {
			mSpinner.show();
			Login3();
		}
	}

	/**
	 * Creates a new dialog and WebView on every call and starts loading the login page; the dialog
	 * itself appears only when onPageFinished sees the first page finish.
	 */
	private void Login3() {
		bShowDialog = true;
		if (DEBUG_MODE) Log.d(TAG2,"Login2(): isTokenValid()==false or queryLoginDataFromSSO==false");
		initMDialog();
		myWebView.loadUrl(url_req_login);
		bShowDialog = true;
		return;		
	}

	/* 以目前的Token向SSO查詢登入資料, ret_code為"0"時回傳true */
	private boolean queryLoginDataFromSSO() throws Throwable {
		//初始化
		logindata.ret_code = logindata.RTNCODE_OTHER_ERROR;

		//建立HttpParams以存放HTTP参数
		HttpParams httpParameters = new BasicHttpParams();
		//設置连接超时和 Socket 超时 
		HttpConnectionParams.setConnectionTimeout(httpParameters, 10000);
		// Connection and read timeouts of 10 seconds each, so a query waits at most about 20
		// seconds.
		HttpConnectionParams.setSoTimeout(httpParameters, 10000);
		HttpClient httpclient = new DefaultHttpClient(httpParameters);		
		String uriAPI = URL_REQ_GETLOGINDATA + "?token=" + login_token; //default		
		
		if (service_id == null) {
			uriAPI = URL_REQ_GETLOGINDATA + "?token=" + login_token; //default			
		} else {
			uriAPI = URL_REQ_GETLOGINDATA + "?token=" + login_token + "&service_id=" + service_id;
		}
	
		//创建HttpGet
		HttpGet httpRequest = new HttpGet(uriAPI);
		//执行请求  
		HttpResponse httpResponse = httpclient.execute(httpRequest);  
		// The body is parsed only when the status line text contains "200".
		if (httpResponse.getStatusLine().toString().indexOf("200") != -1) { //200=ok
			if (DEBUG_MODE) Log.d(TAG2,"queryLoginDataFromSSO: getStatusLine = [" + httpResponse.getStatusLine().toString() + "]");
		
			HttpEntity entity = httpResponse.getEntity();
			if (entity != null) {
				String strResult = EntityUtils.toString(entity);		
				if (DEBUG_MODE) Log.d(TAG2,"queryLoginDataFromSSO: HttpEntity = [" + strResult + "]");
				
				// A field is copied only when present and non-null, so missing keys leave the
				// values from an earlier query in place.
				JSONObject json = new JSONObject(strResult);
				if ( !json.isNull("subscr_id") )  { logindata.subscr_id = json.getString("subscr_id"); }
				if ( !json.isNull("service_status") ) { logindata.service_status = json.getString("service_status"); }
				if ( !json.isNull("op")) { logindata.op = json.getString("op"); }			
				if ( !json.isNull("pay_method")) { logindata.pay_method= json.getString("pay_method"); }
				if ( !json.isNull("keep_alive") ) {
					String tmpStr = json.getString("keep_alive");
					// An empty value is skipped; a non-numeric one throws NumberFormatException,
					// which reaches the caller's catch.
					if (!tmpStr.equals("") ) { logindata.setKeep_alive(new Integer(tmpStr)); }
				}
				if ( !json.isNull("expire_in") ) {
					String tmpStr = json.getString("expire_in");
					if (!tmpStr.equals("") ) { logindata.setExpire_time(new Integer(tmpStr)); }
				}
				if ( !json.isNull("user_kind") ) { logindata.user_kind = json.getString("user_kind"); }
				if ( !json.isNull("uid") ) { logindata.uid = json.getString("uid"); }
				if ( !json.isNull("ret_code") ) { logindata.ret_code = json.getString("ret_code"); }
				if ( !json.isNull("status") ) { logindata.status = json.getString("status"); }
				if ( !json.isNull("company_id") ) { logindata.company_id = json.getString("company_id"); }
				if ( !json.isNull("subscr_no") ) { logindata.subscr_no = json.getString("subscr_no"); }			
				if ( !json.isNull("hbg_service_status")) { logindata.hbg_service_status = json.getString("hbg_service_status"); }
				if ( !json.isNull("hbg_user_status")) { logindata.hbg_user_status = json.getString("hbg_user_status"); }
				
				if (DEBUG_MODE) {
					if ( !json.isNull("subscr_id") ) Log.d(TAG2,"JASON: subscr_id = [" + logindata.subscr_id + "]");
					if ( !json.isNull("service_status") ) Log.d(TAG2,"JASON: service_status = [" + logindata.service_status + "]");
					if ( !json.isNull("op") ) Log.d(TAG2,"JASON: op = [" + logindata.op + "]");					
					if ( !json.isNull("pay_method") ) Log.d(TAG2,"JASON: pay_method = [" + logindata.pay_method + "]");
					if ( !json.isNull("keep_alive") ) Log.d(TAG2,"JASON: keep_alive = [" + logindata.getKeep_alive() + "]");
					if ( !json.isNull("expire_in") ) Log.d(TAG2,"JASON: expire_in = [" + logindata.getExpire_time() + "], CurrentTime=[" +System.currentTimeMillis() +"]");
					if ( !json.isNull("user_kind") ) Log.d(TAG2,"JASON: user_kind = [" + logindata.user_kind + "]");
					if ( !json.isNull("uid") ) Log.d(TAG2,"JASON: uid = [" + logindata.uid + "]");
					if ( !json.isNull("ret_code") ) Log.d(TAG2,"JASON: ret_code = [" + logindata.ret_code + "]");
					if ( !json.isNull("status") ) Log.d(TAG2,"JASON: status = [" + logindata.status + "]");
					if ( !json.isNull("company_id") ) Log.d(TAG2,"JASON: company_id = [" + logindata.company_id + "]");
					if ( !json.isNull("subscr_no") ) Log.d(TAG2,"JASON: subscr_no = [" + logindata.subscr_no + "]");					
					if ( !json.isNull("hbg_service_status") ) Log.d(TAG2,"JASON: hbg_service_status = [" + logindata.hbg_service_status + "]");
					if ( !json.isNull("hbg_user_status") ) Log.d(TAG2,"JASON: hbg_user_status = [" + logindata.hbg_user_status + "]");
				}
				
				// True only for the success code; a response with any other code still updates the
				// fields and returns false.
				if (logindata.ret_code.equals(logindata.RTNCODE_SUCCESS)) {
					return true;
				}
			}
		}
		if (DEBUG_MODE) Log.d(TAG2,"queryLoginDataFromSSO: Return  --*** False ***--");
		return false;
	}

	/**
	 * Display the webdialog according to current orientation/view port
	 * */
	public final void NotifyOrientationChanged() {
		if (mDialog == null) {
			return;
		}
		DisplayMetrics dm = new DisplayMetrics();
		ctSSO.getWindowManager().getDefaultDisplay().getMetrics(dm);
		int vWidth = dm.widthPixels;
		int vHeight = dm.heightPixels;		
		Log.d(TAG2,"vWidth = [" + vWidth + "]");
		Log.d(TAG2,"vHeight = [" + vHeight + "]");	
		mDialog.setContentView(ssodialog, new LinearLayout.LayoutParams(
				(int)(vWidth*fScaleX), 
				(int)(vHeight*fScaleY)));
		mDialog.show();
	}
	
	/* 登出, 結果以onLogout回傳:
	0：登出成功
	1：逾時或其它邏輯狀況 
	*/
	public final void logout(Activity ct, TWMAuthListener ctListener) {
		//取得主控系統Context指標
		setCtSSO(ct);
		this.ctListener = ctListener;
		//取出存在本機的Token
		restorePrefs_Token();

		mSpinner = new ProgressDialog(getCtSSO());
		mSpinner.setCancelable(false);
		mSpinner.requestWindowFeature(Window.FEATURE_NO_TITLE);
		mSpinner.setMessage("Loading...");
		mSpinner.show();
		
		//檢查是否已取得本機記錄的Token, 如果沒有則視同已經登出, 不需再進行處理
		if ( !isTokenValid() ) {
			Message m = new Message();
			m.what = MEG_LOGOUT_ENDCALL;
			m.arg1 = 0;  //成功
			myhandler.sendMessage(m);
			return;
		}
		
		new Thread() {
			@Override
			public void run(){
				int ret_code = 1;
				ret_code = logout2();
				Message m = new Message();
				m.what = MEG_LOGOUT_ENDCALL;
				m.arg1 = ret_code;
				myhandler.sendMessage(m);
				if (DEBUG_MODE) Log.d(TAG2, "myhandler.sendMessage(MEG_LOGOUT_ENDCALL);");

			}
		}.start();
	}

	/* 向SSO登出目前的Token
	 * 0：登出成功
	 * 1：逾時、例外或其它邏輯狀況 
	 */
	private int logout2(){
		int ret_code = 1; //0=成功 , 1= 其他失敗
		try {
			//建立HttpParams以存放HTTP参数
			HttpParams httpParameters = new BasicHttpParams();
			//設置连接超时和Socket超时 
			HttpConnectionParams.setConnectionTimeout(httpParameters, 10000);
			// The read timeout is 11 seconds, one more than in queryLoginDataFromSSO.
			HttpConnectionParams.setSoTimeout(httpParameters, 11000);
			HttpClient httpclient = new DefaultHttpClient(httpParameters);		
			String uriAPI = URL_REQ_LOGOUT + "?token=" + login_token; //default
		
			//创建HttpGet  
			HttpGet httpRequest = new HttpGet(uriAPI);  
			//执行请求  
			HttpResponse httpResponse = httpclient.execute(httpRequest);  
			
			if (httpResponse.getStatusLine().toString().indexOf("200") != -1) { //200=ok
				if (DEBUG_MODE) Log.d(TAG2,"logout(): getStatusLine = [" + httpResponse.getStatusLine().toString() + "]");
			
				HttpEntity entity = httpResponse.getEntity();
				if (entity != null) {
					String strResult = EntityUtils.toString(entity);		
					if (DEBUG_MODE) Log.d(TAG2,"logout(): HttpEntity = [" + strResult + "]");
					
					JSONObject json = new JSONObject(strResult);
					//需判別回傳的ret_code
					if ( !json.isNull("ret_code") ) ret_code = json.getInt("ret_code"); 
					if (DEBUG_MODE && !json.isNull("ret_code") ) Log.d(TAG2,"JASON: ret_code = [" + ret_code + "]");
					
					if (ret_code == 0) { //0=成功清空token						
						login_token = null;
						clearPrefs_Token(); //本機登出清空Token
						logindata = null;
						return 0;
					} else if (ret_code == 1) {
						return 1;
					} else {						
						if (DEBUG_MODE) Log.d(TAG2,"logout(): Return Code = " + ret_code);
						return 1;
					}			
				}
			}			
		}
		catch (Exception e){
			Log.d(TAG2,"logout(): Return  --*** Exception ***-- [" + e.getMessage() + "]");
			return 1; //失敗
		}
		
		if (DEBUG_MODE) Log.d(TAG2,"logout(): Return  --*** False ***--");			
		return 1;
	}
	
	
	/**
	 * Handles the results of the background login/logout calls on the UI thread.
	 * arg1 = 1: login data received, arg1 = 0: the login webview has to be loaded
	 */
	Handler myhandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
	  		switch (msg.what) {
	  			case MEG_LOGIN_ENDCALL:
	  				if (DEBUG_MODE) Log.d(TAG2, "myhandler.handleMessage():MEG_LOGIN_ENDCALL, arg1=" + msg.arg1);	  				
	  				if (msg.arg1 == 1) {
	  					if (mSpinner != null) { mSpinner.dismiss(); }
	  					ctListener.onComplete(logindata);
	  				} else {
	  					//local login fail
	  					clearPrefs_Token();
	  					login_token = null;
	  					mSpinner.setMessage("Loading...");
	  					mSpinner.show();
	  					Login3();
	  				}
	  				break;
	  				
	  			// Result of the query after a web login; the handling is the same as
	  			// MEG_LOGIN_ENDCALL, so a token rejected right after login sends the user back to
	  			// the login page.
	  			case MEG_QUERYDATA_ENDCALL:
	  				if (DEBUG_MODE) Log.d(TAG2, "myhandler.handleMessage():MEG_QUERYDATA_ENDCALL, arg1=" + msg.arg1);	  				
	  				if (msg.arg1 == 1) {
	  					if (mSpinner != null) { mSpinner.dismiss(); }
	  					ctListener.onComplete(logindata);
	  				} else {
	  					clearPrefs_Token();
	  					login_token = null;
	  					mSpinner.setMessage("Loading...");
	  					mSpinner.show();
	  					Login3();
	  				}
	  				break;	
	  				
	  			case MEG_LOGOUT_ENDCALL:
	  				if (DEBUG_MODE) Log.d(TAG2, "myhandler.handleMessage():MEG_LOGOUT_ENDCALL, arg1=" + msg.arg1);
	  	  			ctListener.onLogout(msg.arg1);
	  	  			if(mSpinner != null) { mSpinner.dismiss(); }
	  				break;
	  				
	  			// Closes the spinner and dialog before reporting, using the code, message and
	  			// cause last stored in onErrorInfo.
	  			case MEG_ON_ERROR:
	  				if(mSpinner != null) { mSpinner.dismiss(); }
  					if(mDialog != null) { mDialog.dismiss(); }
  					
	  				ctListener.onError(onErrorInfo.code, onErrorInfo.message, onErrorInfo.cause);		  			
	  				break;
	  			}
			super.handleMessage(msg);
			}
		};

	/**
	 * Needs ctSSO to be set first. Builds the view tree LinearLayout, then ScrollView, then
	 * WebView, sizes it by fScaleX and fScaleY, and replaces myWebView with the new WebView.
	 */
	private void initMDialog() {
		DisplayMetrics dm = new DisplayMetrics();
		ctSSO.getWindowManager().getDefaultDisplay().getMetrics(dm);
		int vWidth = dm.widthPixels;
		int vHeight = dm.heightPixels;
		if (DEBUG_MODE) {
			Log.d(TAG2,"vWidth(getMetrics) = [" + vWidth+ "]");
			Log.d(TAG2,"vHeight(getMetrics) = [" + vHeight + "]");
		}
		
		mDialog = new Dialog( getCtSSO() );
		//default container for the view
		ssodialog = new LinearLayout( getCtSSO() );
		ssodialog.setOrientation(LinearLayout.VERTICAL);
		ssodialog.setBackgroundColor(0xEEEEEEEE);
		ssodialog.setLayoutParams(new LinearLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT));
		
		//the view of the webdialog
		ScrollView sv = new ScrollView( getCtSSO() );
		sv.setLayoutParams(new LinearLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT));
		
		//webview
		WebView wv = new WebView( getCtSSO() );
		wv.setLayoutParams(new LinearLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT));
		sv.addView(wv);
		ssodialog.addView(sv);
	
		//basic setting
		mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		mDialog.setContentView(ssodialog, new LinearLayout.LayoutParams(
				(int)(vWidth*fScaleX), 
				(int)(vHeight*fScaleY)));
		// Back cannot close the dialog; it closes only through the dismiss calls in this class.
		mDialog.setCancelable(false);
		mDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface dialog) {
				mDialog = null;
				if (DEBUG_MODE) Log.d(TAG2,"onDismiss(): mDialog");
			}
		});
		mDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				// Consumes the first press of the search key; other keys keep their normal
				// handling.
				if (keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0) {
					return true;
				} else {
					return false;
				}
			}
		});
		
		myWebView = wv;	
		WebSettings webSettings = myWebView.getSettings();
		// The login page needs JavaScript; MyWebChromeClient turns its alert() calls into native
		// dialogs.
		webSettings.setJavaScriptEnabled(true); //this support js alert
		myWebView.setWebViewClient(new MyWebViewClient());
		myWebView.setWebChromeClient(new MyWebChromeClient());  //this support js alert
		myWebView.setVerticalScrollbarOverlay(true);
		myWebView.setHorizontalScrollbarOverlay(true);
	}

	class MyWebViewClient extends WebViewClient {
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			try {
				if (DEBUG_MODE) Log.d(TAG2,"onPageStarted(): Webview loading URL: " + url);
				super.onPageStarted(view, url, favicon);
				mSpinner.setMessage("Loading...");
				mSpinner.show();
			}catch (Exception ex) {
				Log.d(TAG2,"onPageStarted() Exception: " + ex);
				
				if(mSpinner != null) { mSpinner.dismiss(); }
				if(mDialog != null) { mDialog.dismiss(); }
				
				onErrorInfo.code = TWMAuthListener.ERROR_TEXT_AND_THORWABLE;
				onErrorInfo.message = "onPageStarted() Exception";					
				onErrorInfo.cause = ex;
				Message m = new Message();
				m.what = MEG_ON_ERROR;
				myhandler.sendMessage(m);
			}
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			try {
				if (DEBUG_MODE) Log.d(TAG2,"onPageFinished():[" + url + "]");
				super.onPageFinished(view, url);
				view.requestFocus();			
				// While a login data query is running, the spinner stays up so the user does not
				// act on the page in between.
				if (!bLoadingSSOData) {					
					if(mSpinner != null) { mSpinner.dismiss(); } //hide spinner drawable apprearing on the screen
				}			
				
				// The first finished page makes the dialog appear; later pages leave it as it is.
				if (bShowDialog && mDialog != null && !mDialog.isShowing()) {
					mDialog.show();
				}			
			}catch (Exception ex) {
				Log.d(TAG2,"onPageFinished() Exception: " + ex);
				
				if(mSpinner != null) { mSpinner.dismiss(); }	 //hide spinner drawable apprearing on the screen
				if(mDialog != null && mDialog.isShowing()) { mDialog.dismiss(); } //Hide the dialog
				onErrorInfo.code = TWMAuthListener.ERROR_TEXT_AND_THORWABLE;
				onErrorInfo.message = "onPageFinished() Exception";					
				onErrorInfo.cause = ex;
				Message m = new Message();
				m.what = MEG_ON_ERROR;
				myhandler.sendMessage(m);
			}
		}		
		
		
		// twmconn://success?token=...&is_auto_login=...&ret_code=0 => 成功
		// twmconn://cancel?ret_code=... => 取消
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			try {
				if (DEBUG_MODE) Log.d(TAG2,"shouldOverrideUrlLoading(): url : [" + url.replaceAll("token=[^&]*", "token=*") +"]");
				
				if (url.startsWith("twm")) {
					bShowDialog = false;
					
					String ret_code = null;
					// A success URL whose ret_code is missing throws a NullPointerException on the
					// comparison below, which the catch reports as an error.
					if (url.startsWith(URL_RSP_LOGIN_SUCESS)) {
						if (DEBUG_MODE) Log.d(TAG2,"url.startsWith():[" + URL_RSP_LOGIN_SUCESS + "]");
						//Parse the url for twmconn calling
						Bundle values = Util.parseUrl(url);
						//Get return code
						ret_code = values.getString("ret_code");				
						if (DEBUG_MODE) Log.d(TAG2,"url ret_code=[" + ret_code + "]");
						if ( ret_code.equals(logindata.RTNCODE_SUCCESS) ) {
							//Save Token
							login_token = values.getString("token");				
							logindata.setIsAutoLogin( values.getString("is_auto_login") );
							logindata.token = login_token;
							//Save Token from Server
							savePrefs_Token();
							
							if (DEBUG_MODE) {
								Log.d(TAG2,"login_token received=[" + (login_token != null) + "]");
								Log.d(TAG2,"is_auto_login=[" + logindata.getIsAutoLogin() + "]");
							}

							if (mSpinner != null) { mSpinner.show(); }
							
							bLoadingSSOData = true;
							new Thread() {
								@Override
								public void run(){
									boolean bGetLogin = false;
									try{
										bLoadingSSOData = true;
										bGetLogin = queryLoginDataFromSSO();
										bLoadingSSOData = false;
									}catch(Throwable e) {
										if (DEBUG_MODE) Log.d(TAG2,"queryLoginDataFromSSO: Throwable:[ " + e.getMessage() + " ]");
										bShowDialog = false;
										bLoadingSSOData = false;										
										Message m = new Message();
										onErrorInfo.code = TWMAuthListener.ERROR_TEXT_AND_THORWABLE;
										onErrorInfo.message = "queryLoginDataFromSSO on WebView:shouldOverrideUrlLoading Status";					
										onErrorInfo.cause = e;
										m.what = MEG_ON_ERROR;
										myhandler.sendMessage(m);
										return;
									}
									
									Message m = new Message();
									m.what = MEG_QUERYDATA_ENDCALL;
									if (bGetLogin) {
										if (mDialog != null) { mDialog.dismiss(); }
										m.arg1 = 1;
									} else {
										m.arg1 = 0;
									}
									myhandler.sendMessage(m);					
									if (DEBUG_MODE) Log.d(TAG2, "myhandler.sendMessage(MEG_QUERYDATA_ENDCALL);");	
								}
							}.start();

							// Returns before the dismiss and onComplete below; the handler
							// finishes this case once the query ends.
							return true;
						} else {
							// A success URL with a failing code ends the same way as a cancel: the
							// dialog closes and onComplete gets that code.
							logindata.ret_code = ret_code;
						}
					} else if (url.startsWith(URL_RSP_LOGIN_CANCEL)) {
						//Parse the url for twmconn calling
						Bundle values = Util.parseUrl(url);
						//Get return code
						ret_code = values.getString("ret_code");
						logindata.ret_code = ret_code;
						bShowDialog = false;
					} else {
						// Any other "twm" URL ends the login with RTNCODE_OTHER_ERROR.
						logindata.ret_code = logindata.RTNCODE_OTHER_ERROR;
					}
					//twmconn task should close dialog box
					if (mDialog != null) { mDialog.dismiss(); }			

					if (DEBUG_MODE) Log.d(TAG2,"shouldOverrideUrlLoading: onComplete= Step 1.0");
					if (mSpinner != null) { mSpinner.dismiss(); }							
					// Called directly in the WebView callback, not through myhandler.
					ctListener.onComplete(logindata);			
					return true; //tell the webview that this intent had been handled, ignore the redirection
				} else if (isUrlInWhiteList(url)) {
					Uri uri = Uri.parse(url);  
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);  
					ctSSO.startActivity(intent);
					view.loadUrl(url_req_login);
					return true;
				}else {
					view.loadUrl(url);
					return false;
				}
			} catch (Exception ex) {
				Log.d(TAG2,"shouldOverrideUrlLoading() Exception: " + ex);
				
				if(mSpinner != null) { mSpinner.dismiss(); }	 //hide spinner drawable apprearing on the screen
				if(mDialog != null) { mDialog.dismiss(); } //Hide the dialog
				
				onErrorInfo.code = TWMAuthListener.ERROR_TEXT_AND_THORWABLE;
				onErrorInfo.message = "shouldOverrideUrlLoading() Exception";					
				onErrorInfo.cause = ex;
				Message m = new Message();
				m.what = MEG_ON_ERROR;
				myhandler.sendMessage(m);				
			}
			// Reached only after an exception; the navigation counts as handled once the error has
			// been posted.
			return true;
		}
	
		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			try {
				if (DEBUG_MODE) {
					Log.d(TAG2,"onReceivedError:errorCode= " + errorCode + ", [" + description + "], URL=" + failingUrl);
					Toast.makeText(ctSSO, "Oh no! " + description, Toast.LENGTH_SHORT).show();
				}
				//Hide the dialog
				bShowDialog = false;
				if(mSpinner != null) { mSpinner.dismiss(); } //hide spinner drawable apprearing on the screen
				if(mDialog != null) { mDialog.dismiss(); }
				onErrorInfo.code = TWMAuthListener.ERROR_TEXT_ONLY;
				onErrorInfo.message = "on WebView:onReceivedError Status";
				onErrorInfo.cause = null;					
				
				Message m = new Message();
				m.what = MEG_ON_ERROR;
				myhandler.sendMessage(m);
			}catch (Exception ex) {
				Log.d(TAG2,"onReceivedError() Exception: " + ex);
				
				if(mSpinner != null) { mSpinner.dismiss(); } //hide spinner drawable apprearing on the screen				
				if(mDialog != null) { mDialog.dismiss(); } //Hide the dialog

				onErrorInfo.code = TWMAuthListener.ERROR_TEXT_AND_THORWABLE;
				onErrorInfo.message = "onReceivedError() Exception";					
				onErrorInfo.cause = ex;
				Message m = new Message();
				m.what = MEG_ON_ERROR;
				myhandler.sendMessage(m);
				
			}
		}

	}

	/**
	 * Shows each JavaScript alert as a native dialog but confirms the result at once, so the page
	 * runs on without waiting for OK.
	 */
	class MyWebChromeClient extends WebChromeClient {

		@Override
	    public boolean onJsAlert(WebView view, String url, String message, final JsResult result)  {
			if (DEBUG_MODE) Log.d(TAG2,message);
			
		    new AlertDialog.Builder(view.getContext())
		        .setMessage(message)
		        .setPositiveButton("OK",
		            new DialogInterface.OnClickListener() {
		                public void onClick(DialogInterface dialog, int id) {
		                	dialog.dismiss();
		                }
		            }).show();
		    
			result.confirm();	    
	        return true;
	    };
}

	private Context getCtSSO() {
		return ctSSO;
	}

	public void setCtSSO(Activity ctSSO) {
		this.ctSSO = ctSSO;
	}


	/**
	 * Only checks that a token exists; whether the server accepts it is found out by
	 * queryLoginDataFromSSO.
	 */
	boolean isTokenValid() {
		if (login_token==null) {
			if (DEBUG_MODE) Log.d(TAG2,"isTokenValid()==null");
			return false;
		}
		return true;
	}

	/**
	 * Prefix match against each entry in order, so a white list entry plus any query string or
	 * suffix also counts.
	 */
	boolean isUrlInWhiteList(String url) {
		for (int i=0; i<url_white_list.length; i++) {
			if (url.startsWith(url_white_list[i])) {
				return true;
			}		
		}
		return false;
	}
	
	// Share XML to restore Token
	private void restorePrefs_Token() {
		String encodedToken = null;
		SharedPreferences settings = ctSSO.getSharedPreferences(PREF_XML, 0);
		if(settings != null){
			encodedToken = settings.getString(PREF_TOKEN, null);
			if (encodedToken == null) {
				login_token = null;
			} else {
				login_token = decodeToken(encodedToken);
			}
			if (DEBUG_MODE) Log.d(TAG2,"get Preferences --> login_token present =" + (login_token != null));
		}
	}
	
	// Share XML to store Token, together with three scrambled copies
	private void savePrefs_Token() {
		final int MAX_REDUNDANCE_COUNT = 4;
		int CNT_REDUNDANCE = 0;
		String encodedToken = null;
		String[] DToken = new String[MAX_REDUNDANCE_COUNT];
		String[]  DPREF_TOKEN = new String[MAX_REDUNDANCE_COUNT];
		DPREF_TOKEN[0] = PREF_TOKEN;
		DPREF_TOKEN[1] = PREF_TOKEN_D1;
		DPREF_TOKEN[2] = PREF_TOKEN_D2;
		DPREF_TOKEN[3] = PREF_TOKEN_D3;

		String DummyStr_1 = null;
		String DummyStr_2 = null;
		
		SharedPreferences settings = ctSSO.getSharedPreferences(PREF_XML, 0);
		encodedToken = encodeToken();

		// The split point is length/3 rounded down, so an encoding of 12 characters or more splits
		// into a first part of at least 4.
		DummyStr_1 = encodedToken.substring(encodedToken.length()/3);
		DummyStr_2 = encodedToken.substring(0,encodedToken.length()/3);

		DToken[0] = encodedToken;
		DToken[1] = new StringBuffer(DummyStr_1).reverse().toString() + DummyStr_2;
		DToken[2] = new StringBuffer(DummyStr_2).reverse().toString() + DummyStr_1;
		DToken[3] = DummyStr_1 + new StringBuffer(DummyStr_2).reverse().toString();

		for ( CNT_REDUNDANCE = 0; CNT_REDUNDANCE < MAX_REDUNDANCE_COUNT; CNT_REDUNDANCE++) {
			settings.edit().putString(DPREF_TOKEN[CNT_REDUNDANCE], DToken[CNT_REDUNDANCE]).commit();
		}

		if (DEBUG_MODE) Log.d(TAG2,"savePrefs_Token()");
	}

	// Share XML to clear Token
	private void clearPrefs_Token() {
		SharedPreferences settings = ctSSO.getSharedPreferences(PREF_XML, 0);
		// Clear
		settings.edit().clear().commit();
		if (DEBUG_MODE) Log.d(TAG2,"clearPrefs_Token()");
	}

	
	/**
	 * Moves the first four characters to the end and puts a four-character key in between. For
	 * "ABCDEFGHIJ" (longer than 6) the key is characters 2 to 5 reversed, "FEDC", giving
	 * "EFGHIJ"+"FEDC"+"ABCD" = "EFGHIJFEDCABCD". Tokens of 6 characters or fewer use one of two
	 * fixed keys, chosen by whether the first character parses as an integer.
	 */
	private String encodeToken() {
		String encoded_token = null;
		String tmpKey = null;
		int srcTokenLen = 0;
		int tmpKeyInt = 0;
		boolean firstCharIsASCII = false;

		srcTokenLen = login_token.length() ;
		if (srcTokenLen > 6) { //4+2
			tmpKey = new StringBuffer(login_token.substring(2,6)).reverse().toString();
		}
		else {
			try {
				tmpKeyInt = new Integer(login_token.substring(0,1)).intValue();
				if (tmpKeyInt >= 0 && tmpKeyInt <= 9) {
					firstCharIsASCII = false;
				}
			}catch(Exception e) {
				firstCharIsASCII = true;
			}
			if (firstCharIsASCII) {
				tmpKey = "jhli";
			}
			else {
				tmpKey = "1121";
			}
		}
		encoded_token = login_token.substring(4) + tmpKey + login_token.substring(0,4);
		
		return encoded_token;
	}
	
	
	/**
	 * Undoes encodeToken by dropping the 4-character key: "EFGHIJFEDCABCD" (length 14) gives the
	 * last 4, "ABCD", plus the first 6, "EFGHIJ", which is "ABCDEFGHIJ".
	 */
	private String decodeToken(String encoded_token) { // get from Prefer to Memory
		String decoded_token = null; 
		int srcTokenLen = 0;
		
		srcTokenLen = encoded_token.length();
		decoded_token = encoded_token.substring(srcTokenLen - 4) + encoded_token.substring(0, srcTokenLen - 8);
		
	    return decoded_token;
	}
}
