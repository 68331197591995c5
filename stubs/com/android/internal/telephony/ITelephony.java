/*
 * Stand-in for the hidden telephony interface, for compiling only: android-all 15's copy has no
 * endCall(). At run time Robolectric loads android-all's own.
 */
package com.android.internal.telephony;

public interface ITelephony {
	/**
	 * Unlike the AIDL method, this declares no RemoteException.
	 */
	boolean endCall();
}
