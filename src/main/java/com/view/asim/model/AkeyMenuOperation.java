/*
 * Pairs a menu label with a callback that doOperation runs; when no callback was given, it does
 * nothing.
 */
package com.view.asim.model;

public class AkeyMenuOperation {

	private String mName;
	private OpCallback callback;

	public String getmName() {
		return mName;
	}

	public void setmName(String mName) {
		this.mName = mName;
	}

	public AkeyMenuOperation(String name, OpCallback cb) {
		this.mName = name;
		this.callback = cb;
	}

	public void doOperation() {
		if (this.callback != null) {
			this.callback.execute();
		}
	}

	public interface OpCallback {
		public void execute();
	}
}
