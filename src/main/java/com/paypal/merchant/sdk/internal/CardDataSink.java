package com.paypal.merchant.sdk.internal;

public interface CardDataSink { 
    public void setTrack1(String track1);
    public void setTrack2(String track2);
    public void setTrack3(String track3);
    public void setKsn(String ksn);
}
