/*
 * Reuses RecentChatListActivity unchanged under its own activity class.
 */
package com.view.asim.activity.im;

public class ShareOutsideFileActivity extends RecentChatListActivity {
}
