/*
 * Carries an ownership change for a group: previous and new owner, the group simple name and a src
 * string, all set by the constructor.
 */
package com.view.asim.event;

public class TranslateGroupOwnerEvent {
    public String originalOwner;
    public String newOwner;
    public String simpleName;
    public String src;

    public TranslateGroupOwnerEvent(String originalOwner, String newOwner, String simpleName, String src) {
        this.originalOwner = originalOwner;
        this.newOwner = newOwner;
        this.simpleName = simpleName;
        this.src = src;
    }
}
