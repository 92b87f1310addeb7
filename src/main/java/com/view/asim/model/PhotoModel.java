/*
 * The path and checked state come from the constructor. The source flag, name and size start as
 * false, null and 0, and stay that way until their setters are called.
 */
package com.view.asim.model;

import java.io.File;

/**
 * 待发送的一张本地图片：路径、是否选中、是否发送原图，以及名称和大小(KB)
 */
public class PhotoModel {

	private String originalPath;
	private boolean isChecked;
	/** 是否按原图发送(不压缩) */
	private boolean isSource;
	private String imageName;
	private long imageSize;
	/**
	 * Public and not touched by any method here. Callers read and write it directly, and it stays
	 * null unless they assign it.
	 */
	public File mFile;

	public PhotoModel(String originalPath, boolean isChecked) {
		this.originalPath = originalPath;
		this.isChecked = isChecked;
	}

	public String getOriginalPath() {
		return originalPath;
	}

	public boolean isChecked() {
		return isChecked;
	}

	public void setChecked(boolean isChecked) {
		this.isChecked = isChecked;
	}

	public boolean isSource() {
		return isSource;
	}

	public void setSource(boolean isSource) {
		this.isSource = isSource;
	}

	public String getImageName() {
		return imageName;
	}

	public void setImageName(String imageName) {
		this.imageName = imageName;
	}

	public long getImageSize() {
		return imageSize;
	}

	public void setImageSize(long imageSize) {
		this.imageSize = imageSize;
	}
}
