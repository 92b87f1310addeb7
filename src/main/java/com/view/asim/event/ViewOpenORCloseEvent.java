/*
 * Carries one boolean describing the notice view's open or closed state.
 */
package com.view.asim.event;

/**
 * notice界面关闭和打开状态
 */
public class ViewOpenORCloseEvent {
    public boolean viewStatue;

    public ViewOpenORCloseEvent(boolean b){
        this.viewStatue = b;
    }
}
