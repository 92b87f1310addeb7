package com.view.asim.event;

public class TranslateGroupOwnerEvent {
    public String originalOwner;
    public String newOwner;
    public String simpleName;
    public String src;

    /**
     * Arguments map in order to originalOwner, newOwner, simpleName and src. All four are Strings,
     * so swapped arguments still compile.
     */
    public TranslateGroupOwnerEvent(String content, String content2, String content3, String content4) {
        this.originalOwner = content;
        this.newOwner = content2;
        this.simpleName = content3;
        this.src = content4;
    }
}
