package com.view.asim.worker;

/**
 * 获取 handler 接口
 */
public interface BaseHandler {
    /**
     * Handlers receive their inputs through constructors. execute takes none.
     */
    public  void execute();
}
