/*
 * Single-method callback that is handed a SwipeMenu through create.
 */
package com.view.asim.newui.main.swipelist;

public interface SwipeMenuCreator {
    void create(SwipeMenu menu);
}
