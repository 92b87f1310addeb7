/*
 * Both parts are untyped Objects, so callers must cast each one back to the type they stored.
 */
package com.view.asim.model;

/**
 * 数据库查询结果中的一对键值
 */
public class QueryModel {

	private Object key;
	private Object value;

	public Object getKey() {
		return key;
	}

	public void setKey(Object key) {
		this.key = key;
	}

	public Object getValue() {
		return value;
	}

	public void setValue(Object value) {
		this.value = value;
	}
}
