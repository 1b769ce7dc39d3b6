/*
 * Ad system whose constructor and methods all have empty bodies, so every call does nothing.
 */
package com.zennobex.android.jgxcore;

public class JNIAdSystem {
	public JNIAdSystem(JNIApp oApp) {
	}
	
	public void initAd() {
	}
	
	public void freeAd() {
	}
	
	public void showAd(int iReason) {
	}
	
	public void hideAd() {
	}
	
	public void setAdType(int iType) {
	}
}
