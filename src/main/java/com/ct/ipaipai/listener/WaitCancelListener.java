/*
 * Single callback invoked when the user cancels a waiting state.
 */
package com.ct.ipaipai.listener;

public interface WaitCancelListener {
	public void onWaittingCancel();
}
