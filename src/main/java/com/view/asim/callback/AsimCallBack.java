/*
 * Callback that reports an operation's outcome as one of three int state codes.
 */
package com.view.asim.callback;

/**
 * függvényt meghivó interface
 */
public interface AsimCallBack {
    public static final int UNKNOW = 65537;
    public static final int NET_ERROR = 65538;
    public static final int SUCCESS = 65539;
    public abstract void callBack(int state);
}
