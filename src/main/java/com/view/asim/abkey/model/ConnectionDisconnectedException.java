/*
 * Checked exception with a fixed message and no other data.
 */
package com.view.asim.abkey.model;

public class ConnectionDisconnectedException extends Exception {

	public ConnectionDisconnectedException(){
		super("ConnectionDisconnectedException");
	}
}
