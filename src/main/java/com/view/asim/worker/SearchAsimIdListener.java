/*
 * Callback reporting whether a searched asimId exists.
 */
package com.view.asim.worker;

public interface SearchAsimIdListener {
    void confirm(String asimId,boolean exist);
}
