/*
 * Checks under Robolectric that RecentChatListAdapter labels the row of a single chat whose peer
 * is not among the contacts with that peer's raw JID, read from the row's contact_name_txt view.
 */
package com.view.asim.view;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.view.asim.R;
import com.view.asim.comm.ApplicationContext;
import com.view.asim.model.ChatHisBean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

/** The sessions that a message can be forwarded to: the name that each row shows. */
@RunWith(RobolectricTestRunner.class)
public class RecentChatListAdapterTest {

    @Test
    public void aChatWithSomeoneNotAmongTheContactsShowsTheirJid() {
        Context ctx = RuntimeEnvironment.getApplication();
        // The app-wide context is initialised before the adapter is built and asked for a row.
        ApplicationContext.getInstance().init(ctx);
        ChatHisBean chat = new ChatHisBean();
        chat.setChatType("single");
        chat.setFrom("u13900000009@im");
        // From and with hold the same JID, so the expected label is the same whichever of the two
        // the adapter reads.
        chat.setWith("u13900000009@im");
        // A null convertView asks for a newly built row rather than a recycled one; the
        // FrameLayout only serves as the parent.
        View row = new RecentChatListAdapter(ctx, Arrays.asList(chat)).getView(0, null, new FrameLayout(ctx));
        assertEquals("u13900000009@im", ((TextView) row.findViewById(R.id.contact_name_txt)).getText().toString());
    }
}
