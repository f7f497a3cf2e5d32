/*
 * Serializable bundle of an upload target and an optional activity binding, so it can be passed as
 * one object.
 */
package com.ct.ipaipai.model;

import java.io.Serializable;

/**
 * 
 * "camera_param"的具体类
 *
 */
public class CameraParam implements Serializable{
	private static final long serialVersionUID = 1L;
	public String uploadUrl;
	public boolean isForActivity;
	public String activityId;
	public String activityName;
}
