/*
 * A handler whose execute does nothing, usable wherever a BaseHandler is required.
 */
package com.view.asim.worker;

public class DummyHandler implements BaseHandler{

    @Override
    public void execute() {
        /** 用来占位用的，避免空指针异常*/
    }
}
