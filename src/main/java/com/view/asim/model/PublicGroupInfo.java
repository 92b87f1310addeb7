/*
 * Pairs a list of groups with a separately stored total count.
 */
package com.view.asim.model;

import java.util.List;

public class PublicGroupInfo {

	public List<Group> mGroups;
	public long mTotalCount;
}
