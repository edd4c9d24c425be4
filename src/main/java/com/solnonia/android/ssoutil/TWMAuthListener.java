package com.solnonia.android.ssoutil;

/**
 * Callbacks for SSO results: onComplete receives the login data, onError reports failures, and
 * onLogout receives an int error value.
 */
public interface TWMAuthListener {

	public static final int ERROR_TEXT_AND_THORWABLE = 1;
	public static final int ERROR_TEXT_ONLY = 2;

	/**
	 * SSO login 結果回傳
	 * @param data 登入結果
	 */
	public void onComplete(LoginData data);

	/**
	 * 錯誤發生時會呼叫此method
	 * 
	 * @param errorType <BR>
	 * TWMAuthListener.ERROR_TEXT_AND_THORWABLE - 以error msg和throwable回傳錯誤狀況<br>
	 * TWMAuthListener.ERROR_TEXT_ONLY - 以error msg回傳錯誤狀況
	 * @param error 錯誤訊息
	 * @param throwable 錯誤的throwable
	 */
	public void onError(int errorType, String error, Throwable throwable);
	
	
	/*
	 * 登出Callback
	 */
	public void onLogout(int error) ;
	
}
