package com.view.asim.newui.main.contacter;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import com.view.asim.R;
import com.view.asim.comm.ApplicationContext;
import com.view.asim.model.Group;
import com.view.asim.model.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

/** The contacts list's rows, groups and friends, as the list recycles them. */
@RunWith(RobolectricTestRunner.class)
public class ExampleAdapterTest {

    private Object pressed;

    /** A friend's row made from a group's row still opens the friend's menu on a long press. */
    @Test
    public void aFriendInARowOnceAGroupsIsLongPressed() {
        Context ctx = RuntimeEnvironment.getApplication();
        ApplicationContext.getInstance().init(ctx);
        GroupItem groups = new GroupItem();
        groups.items.add(new Group());
        GroupItem friends = new GroupItem();
        User friend = new User();
        friend.setName("u13800000002");
        friend.setJID("u13800000002@server.example");
        friends.items.add(friend);
        ExampleAdapter adapter = new ExampleAdapter(ctx);
        adapter.setData(Arrays.asList(groups, friends));
        adapter.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                pressed = v.findViewById(R.id.contact_name_txt).getTag();
                return true;
            }
        });
        FrameLayout parent = new FrameLayout(ctx);

        View row = adapter.getRealChildView(0, 0, true, null, parent);
        row = adapter.getRealChildView(1, 0, true, row, parent);
        parent.addView(row);

        assertTrue(row.performLongClick());
        assertSame(friend, pressed);
    }
}
