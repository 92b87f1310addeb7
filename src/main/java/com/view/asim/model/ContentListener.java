/*
 * Single-method callback that receives the content as one string.
 */
package com.view.asim.model;

/**
 * 输入框粘贴内容的回调
 */
public interface ContentListener {
	void callBack(String content);
}
