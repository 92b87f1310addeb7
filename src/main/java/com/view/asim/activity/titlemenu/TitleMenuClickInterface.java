/*
 * Callbacks TitleMenu runs when its first tab is tapped, one for each screen type.
 */
package com.view.asim.activity.titlemenu;

public interface TitleMenuClickInterface {

	//在主界面响应的事件
	public void mainActivityInterfaceStarUnStableChat();
	
	//在聊天界面中响应的事件
	public void mChatActivityInterfaceStarUnStableChat();
	
}
