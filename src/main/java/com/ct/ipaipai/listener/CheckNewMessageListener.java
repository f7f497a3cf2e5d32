/*
 * Single callback that starts a check for new messages with an untyped message object.
 */
package com.ct.ipaipai.listener;

public interface CheckNewMessageListener {
    public void startCheckNewMessage(Object messageObject);
}
