/*
 * Reports which button was clicked, together with the MessageDialog it belongs to.
 */
package com.ct.ipaipai.listener;

import com.ct.ipaipai.customcomposite.MessageDialog;

public interface MessageDialogListener {
	public void onMessageDialogClick(MessageDialog dialog, int btnCliked);
}
