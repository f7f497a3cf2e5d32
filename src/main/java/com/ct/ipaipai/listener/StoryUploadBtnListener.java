/*
 * Upload callbacks that take a directory path, with an optional story id.
 */
package com.ct.ipaipai.listener;

public interface StoryUploadBtnListener {
	public void uploadBtnPressed(String dirPath);
	public void uploadBtnPressed(String dirPath, int storyId);
}
