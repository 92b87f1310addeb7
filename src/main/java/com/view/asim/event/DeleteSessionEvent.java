/*
 * Event with one public name field and no constructor, so senders assign mWith after creating the
 * event.
 */
package com.view.asim.event;

public class DeleteSessionEvent
{
    /**
     * 用户删除会话简名
     */
    public String mWith;
}
