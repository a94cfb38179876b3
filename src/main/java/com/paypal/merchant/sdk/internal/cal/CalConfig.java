package com.paypal.merchant.sdk.internal.cal;

/**
 * Plain holder for logging settings, with no validation. Strings stay null and booleans false
 * until their setters are called.
 */
public class CalConfig {

    private String appId;
    private String merchantId;
    private String deviceId;
    private String modelNo;
    private String carrierName;
    private String osVersion;
    private String readerName;
    private String sessionId;
    /**
     * While this is false, CalLoggingRequest leaves its shared counters untouched and writes no
     * debug output, so the counters need not be set.
     */
    private boolean loggingEnabled;
    private String environment;
    private String dongleType;
    private boolean debugMode;
    
    /**
     * @return the appId
     */
    public String getAppId() {
        return appId;
    }
    /**
     * @param appId the appId to set
     */
    public void setAppId(String appId) {
        this.appId = appId;
    }
    /**
     * @return the merchantId
     */
    public String getMerchantId() {
        return merchantId;
    }
    /**
     * @param merchantId the merchantId to set
     */
    public void setMerchantId(String merchantId) {
        this.merchantId = merchantId;
    }
    /**
     * @return the deviceId
     */
    public String getDeviceId() {
        return deviceId;
    }
    /**
     * @param deviceId the deviceId to set
     */
    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }
    /**
     * @return the modelNo
     */
    public String getModelNo() {
        return modelNo;
    }
    /**
     * @param modelNo the modelNo to set
     */
    public void setModelNo(String modelNo) {
        this.modelNo = modelNo;
    }
    /**
     * @return the carrierName
     */
    public String getCarrierName() {
        return carrierName;
    }
    /**
     * @param carrierName the carrierName to set
     */
    public void setCarrierName(String carrierName) {
        this.carrierName = carrierName;
    }

    /**
     * @return the osVersion
     */
	public String getOsVersion() {
		return osVersion;
	}
	/**
	 * @param osVersion
	 *            the osVersion to set
	 */
	public void setOsVersion(String osVersion) {
		this.osVersion = osVersion;
	}
	/**
	 * @return the readerName
	 */
	public String getReaderName() {
		return readerName;
	}
	/**
	 * @param readerName
	 *            the readerName to set
	 */
	public void setReaderName(String readerName) {
		this.readerName = readerName;
	}
	
	/**
	 * @param sessionId
	 *            the sessionId to set
	 */
	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

	/**
	 * @return the sessionId
	 */
	public String getSessionId() {
		return this.sessionId;
	}

	/**
	 * @return the loggingEnabled
	 */
	public boolean isLoggingEnabled() {
		return loggingEnabled;
	}
	/**
	 * @param loggingEnabled
	 *            the loggingEnabled to set
	 */
	public void setLoggingEnabled(boolean loggingEnabled) {
		this.loggingEnabled = loggingEnabled;
	}
	
	public String getEnvironment() {
		return environment;
	}
	public void setEnvironment(String environment) {
		this.environment = environment;
	}
	
	public String getDongleType() {
		return dongleType;
	}
	public void setDongleType(String type) {
		this.dongleType = type;
	}
	public boolean isDebugMode() {
		return debugMode;
	}

	public void setDebugMode(boolean debugMode) {
		this.debugMode = debugMode;
	}
}
