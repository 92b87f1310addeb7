/*
 * Calls the contacts list's adapters the way a list would, passing each returned row back as
 * convertView to the next call. This checks that a reused row is rebound for its new item. One
 * test turns a group's row into a friend's row and checks the long-press listener. The other goes
 * through the swipe wrapper and checks the name shown.
 */
package com.view.asim.newui.main.contacter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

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

    /**
     * The long-press listener sets this to the tag of the row's name view, so the test can see
     * which item the press reached.
     */
    private Object pressed;

    /** A friend's row made from a group's row still opens the friend's menu on a long press. */
    @Test
    public void aFriendInARowOnceAGroupsIsLongPressed() {
        Context ctx = RuntimeEnvironment.getApplication();
        ApplicationContext.getInstance().init(ctx);
        GroupItem groups = new GroupItem();
        // Group position 0 holds a group and position 1 holds a friend, so child (0,0) and child
        // (1,0) need rows of different kinds.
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

        // This call builds a group's row. The next call gets it back as convertView, so the
        // friend's row is made from the reused group view.
        View row = adapter.getRealChildView(0, 0, true, null, parent);
        row = adapter.getRealChildView(1, 0, true, row, parent);
        // The row is attached to a parent before the long press is performed.
        parent.addView(row);

        assertTrue(row.performLongClick());
        // assertSame requires the tag to be the very User object added to the list, not just an
        // equal one.
        assertSame(friend, pressed);
    }

    /** A swipe row made from one friend's row shows the next friend's name. */
    @Test
    public void aReusedSwipeRowShowsTheNextFriend() {
        Context ctx = RuntimeEnvironment.getApplication();
        ApplicationContext.getInstance().init(ctx);
        GroupItem friends = new GroupItem();
        for (String name : new String[] {"u13800000002", "u13800000003"}) {
            User friend = new User();
            friend.setName(name);
            friend.setJID(name + "@server.example");
            friends.items.add(friend);
        }
        ExampleAdapter inner = new ExampleAdapter(ctx);
        inner.setData(Arrays.asList(friends));
        ExpandableSwipeAdapter adapter = new ExpandableSwipeAdapter(ctx, inner);
        SwipeMenuExpandableView list = new SwipeMenuExpandableView(ctx);

        // This builds the first friend's row. Passing it back for child 1 must rebind the name
        // view to the second friend.
        View row = adapter.getChildView(0, 0, false, null, list);
        row = adapter.getChildView(0, 1, true, row, list);

        assertEquals("u13800000003", ((TextView) row.findViewById(R.id.contact_name_txt)).getText().toString());
    }
}
