/*
 * Plain album descriptor with one constructor that sets all six fields from its arguments, leaving
 * none at a default.
 */
package com.ct.ipaipai.model;

public class CloudAlbumModel {	
	/**相册类型**/
	public int albumType;
	/**相册名**/
	public String albumName;
	/**相册封面图list**/
	public String imgPath;
	/**服务器用途**/
	public String categoryId;
	/**是否公开**/
	public int isOpen;
	/**数量**/
	public int total;

	public CloudAlbumModel(int albumType,String albumName,String imgPath,
			String categoryId,int isOpen,int total){
    	this.albumType = albumType;
    	this.albumName = albumName;
    	this.imgPath = imgPath;
    	this.categoryId = categoryId;
    	this.isOpen = isOpen;
    	this.total = total;
    }
}
