/*
 * Parsed device response: a success flag plus an optional payload.
 */
package com.view.asim.abkey.model;

import java.util.Arrays;

public class ResponseFrame {
	/**响应(true为成功，false为失败)*/
	private boolean results = false;
	/**数据帧（results为true时，才有数据帧)*/
	private byte[] responseData;
	
	public boolean isResults() {
		return results;
	}
	
	public void setResults(boolean results) {
		this.results = results;
	}
	
	public byte[] getResponseData() {
		return responseData;
	}
	
	public void setResponseData(byte[] responseData) {
		this.responseData = responseData;
	}
	
	@Override
	public String toString() {
		return "ResponseFrame [results=" + results + ", responseData="
				+ Arrays.toString(responseData) + "]";
	}

	/**
	 * The first byte is the status, and 0 means success. For {0,5,6} the result is success with
	 * data {5,6}; for {0} it is success with null data. Any nonzero status gives failure with null
	 * data. An empty array throws ArrayIndexOutOfBoundsException.
	 */
	public static ResponseFrame parseResponseFrame(byte[] keyValue){
		ResponseFrame responseFrame = new ResponseFrame();
		if(keyValue[0] == (byte)0){
			responseFrame.results = true;
			if(keyValue.length > 1){
				byte[] responseData = new byte[keyValue.length - 1];
				System.arraycopy(keyValue, 1, responseData, 0, responseData.length);
				responseFrame.responseData = responseData;
			}
		}else{
			responseFrame.results = false;
		}
		return responseFrame;
	}

}
