/*
 * Reports the position of the emoji the user selected from a set.
 */
package com.ct.ipaipai.listener;

public interface EmojiSelectListener {
	public void onEmojiSelected(int emojiPos);
}
