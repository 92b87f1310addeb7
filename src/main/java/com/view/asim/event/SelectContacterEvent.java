/*
 * Carries a badge count and a signUp flag, both set by the constructor.
 */
package com.view.asim.event;

public class SelectContacterEvent {
    public int badgeNum;
    public boolean signUp;

    public SelectContacterEvent(int badgeNum, boolean signUp) {
        this.badgeNum = badgeNum;
        this.signUp = signUp;
    }
}
