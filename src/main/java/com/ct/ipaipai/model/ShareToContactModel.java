/*
 * Selectable contact whose identity, for equality and hashing, is its phone number alone.
 */
package com.ct.ipaipai.model;

public class ShareToContactModel {
	/**
	 * 是否选中
	 */
	public boolean isSelected;
	/**
	 * 名称
	 */
	public String name;
	/**
	 * 电话
	 */
	public String mobileNum;

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof ShareToContactModel)) {
			return false;
		}
		ShareToContactModel gansContact = (ShareToContactModel) o;
		// name and isSelected are ignored, and two contacts whose numbers are both null compare
		// equal.
		return mobileNum == null ? gansContact.mobileNum == null : mobileNum.equals(gansContact.mobileNum);
	}

	@Override
	public int hashCode() {
		return mobileNum == null ? 0 : mobileNum.hashCode();
	}

}
