package com.view.asim.activity.im;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.widget.ListAdapter;

import com.view.asim.manager.AppConfigManager;
import com.view.asim.model.Group;
import com.view.asim.model.GroupUser;
import com.view.asim.model.User;
import com.view.asim.utils.OperationUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The menu of a member long-pressed in a group (OperationUtil): who may remove whom, and who is watched. */
@RunWith(RobolectricTestRunner.class)
public class GroupMemberMenuTest {

    /** The menu that user me sees for the member, in a group that owner owns. */
    private static List<String> menu(String me, String owner, String member) {
        // the user first: the activity's start runs what an earlier test left on the main looper
        AppConfigManager.getInstance().setUsername(me);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Group group = new Group("room@conference.server.example");
        group.setOwner(owner);
        User user = new User();
        user.setName(member);
        user.setJID(member + "@server.example");
        user.setGender("Female");
        View row = new View(activity);
        row.setTag("aim_user".hashCode(), new GroupUser(user));
        OperationUtil.hanldeGroupMemberLongClick(row, group, activity);
        ListAdapter items = ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getListView().getAdapter();
        List<String> labels = new ArrayList<String>();
        for (int i = 0; i < items.getCount(); i++) {
            labels.add(String.valueOf(items.getItem(i)));
        }
        return labels;
    }

    @Test
    public void onlyTheOwnerMayRemoveAMemberAndNoOneWatchesHimself() {
        assertEquals(Arrays.asList("只看她的消息", "移出群", "加入特别关注"), menu("u1", "u1", "u2"));
        assertEquals(Arrays.asList("只看她的消息", "加入特别关注"), menu("u3", "u1", "u2"));
        // the owner's own row: 移出群 there dissolves the group
        assertEquals(Arrays.asList("只看我的消息", "移出群"), menu("u1", "u1", "u1"));
    }
}
