/*
 * Plain bean with no logic. Each field starts as null or 0 until its setter is called, and nothing
 * here checks count or firstImagePath against the contents of dir.
 */
package com.view.asim.model;

/**
 * 含图片的一个本地目录：路径、目录名、第一张图片和图片数
 */
public class ImageFloder {

	private String dir;
	private String name;
	private String firstImagePath;
	private int count;

	public String getDir() {
		return dir;
	}

	public void setDir(String dir) {
		this.dir = dir;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getFirstImagePath() {
		return firstImagePath;
	}

	public void setFirstImagePath(String firstImagePath) {
		this.firstImagePath = firstImagePath;
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}
}
