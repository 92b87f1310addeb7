/*
 * Callback pair: progress as current over total, and failure with its exception.
 */
package com.view.asim.qiniu.utils;

public interface IOnProcess
{
    void onFailure(Exception ex);
    void onProcess(long current, long total);
}
