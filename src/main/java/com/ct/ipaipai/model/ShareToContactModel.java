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
		ShareToContactModel gansContact = (ShareToContactModel) o;
		return mobileNum.equals(gansContact.mobileNum);
	}

	@Override
	public int hashCode() {
		return mobileNum.hashCode();
	}

}
