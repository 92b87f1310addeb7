/*
 * The size is kept as text, so callers must parse it before comparing byte counts.
 */
package com.view.asim.model;

/**
 * 应用升级包的规则：安装包大小(字节，文本)，用于下载时校验
 */
public class UpgradeRule {

	private String size;

	public String getSize() {
		return size;
	}

	public void setSize(String size) {
		this.size = size;
	}
}
