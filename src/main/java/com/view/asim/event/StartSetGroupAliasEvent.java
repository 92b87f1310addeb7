/*
 * Carries a group simple name and the alias to set; content2 becomes mAlias.
 */
package com.view.asim.event;

public class StartSetGroupAliasEvent {
    public String mSimpleName;
    public String mAlias;

    public StartSetGroupAliasEvent(String content, String content2) {
        mSimpleName = content;
        mAlias = content2;
    }
}
