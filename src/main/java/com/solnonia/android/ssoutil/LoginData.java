/*
 * Holds the fields of one SSO login result. Code in the same package fills it through
 * package-private fields and setters, and outside callers read it through public getters. The
 * expiry is stored as an absolute wall-clock time, fixed at the moment setExpire_time is called.
 * The token has no plain getter and is only handed out by getExtraInfo.
 */
package com.solnonia.android.ssoutil;

public class LoginData {
	final String RTNCODE_SUCCESS         	= "0";
	final String RTNCODE_PARAMETER_ERROR 	= "3";
	final String RTNCODE_OTHER_ERROR     	= "9";
	final String RTNCODE_CANCEL_LOGIN    	= "11";
	final String RTNCODE_TOKEN_EXPIRED      = "12";
	

	String subscr_id;
	String service_status;
	String op;
	String pay_method;
	String user_kind;
	String uid;
	String ret_code;
	String status;
	String company_id;
	String subscr_no;
	String hbg_service_status;
	String hbg_user_status;
	String token;
	
	
	private int keep_alive;
	
	void setKeep_alive(int keep_alive){
		this.keep_alive = keep_alive;
	}
	
	int getKeep_alive(){
		return this.keep_alive;
	}
	
	private long expire_time;
	String isAutoLogin;
	
	public String getIsAutoLogin() {
		return isAutoLogin;
	}

	void setIsAutoLogin(String isAutoLogin) {
		this.isAutoLogin = isAutoLogin;
	}
	
	void setExpire_time(int expire_in){
		// The 1000L makes the multiply run in long, so seconds become milliseconds without int
		// overflow; expire_in 3600 gives now plus 3,600,000 ms.
		this.expire_time = System.currentTimeMillis() + (expire_in * 1000L);
	}
	
	long getExpire_time(){
		return this.expire_time;
	}

	public String getSubscrId() {
		return subscr_id;
	}

	public String getServiceStatus() {
		return service_status;
	}

	public String getOp() {
		return op;
	}

	public String getPayMethod() {
		return pay_method;
	}
	
	public String getUserKind() {
		return user_kind;
	}

	public String getUid() {
		return uid;
	}

	/**
	 * 參考 Error Code 定義、意義 
	 */
	public String getRetCode() {
		return ret_code;
	}

	public String getStatus() {
		return status;
	}
	
	public String getCompanyId() {
		return company_id;
	}

	public String getSubscrNo() {
		return subscr_no;
	}

	public String getHbgServiceStatus() {
		return hbg_service_status;
	}

	public String getHbgUserStatus() {
		return hbg_user_status;
	}
	
    /**
     * Returns the token when idType matches its key, otherwise null.
     */
    public String getExtraInfo(String idType) {
        // Checked first because equals would throw if called on a null idType.
        if (idType == null) {
            return null;
        }

        if (idType.equals("w96j0 284ek 284")) {
            return token;
        }

        return null;
    }
}
