/*
 * Carries just the text to show as a toast.
 */
package com.view.asim.event;

public class ToastEvent {
    /**
     * 消息体
     */
    public String content;

    public ToastEvent(String content){
        this.content = content;
    }
}
