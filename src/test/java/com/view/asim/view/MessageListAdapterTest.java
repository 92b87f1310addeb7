/*
 * Builds MessageListAdapter over a list that each test fills after construction. Each add() then
 * shows up in getItemViewType and getView at once. Tests add messages by type, direction and burn
 * mode, then check the view type chosen for each position. They inflate rows with no recycled view
 * and look for the views and visibility the chat screens rely on. A shared recorder listener
 * stores the clicked view's tag, so a click proves which message a row hands on.
 */
package com.view.asim.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.view.asim.R;
import com.view.asim.comm.ApplicationContext;
import com.view.asim.manager.ContacterManager;
import com.view.asim.model.Attachment;
import com.view.asim.model.ChatMessage;
import com.view.asim.model.ChatMessageItem;
import com.view.asim.model.User;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** The chat's message rows: which row each message gets, and what the chat screens find on it. */
@RunWith(RobolectricTestRunner.class)
public class MessageListAdapterTest {

    private Context ctx;
    /**
     * The tests add items after the adapter is built and expect the adapter to see them.
     */
    private final List<ChatMessageItem> items = new ArrayList<ChatMessageItem>();
    private MessageListAdapter adapter;
    /** the message whose view was clicked last, as the screens read it from the view's tag */
    private Object clicked;

    /**
     * Records the tag of whatever view is clicked; assertSame then compares it with the message
     * object itself.
     */
    private final View.OnClickListener recorder = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            clicked = v.getTag();
        }
    };

    @Before
    public void setUp() {
        ctx = RuntimeEnvironment.getApplication();
        // Initialises the application context and puts a "me" user into ContacterManager's memory
        // before the adapter is built.
        ApplicationContext.getInstance().init(ctx);
        User me = new User();
        me.setName("me");
        me.setJID("me@im");
        ContacterManager.getInstance().updateUserMeInRam(me);
        adapter = new MessageListAdapter(ctx, items, null, "single", (User) null);
    }

    /**
     * Appends a message with unique id "m" plus its position, status success, read, content "hi"
     * and an attachment of audio length 3. It returns the message so tests can change it before a
     * row is built.
     */
    private ChatMessage add(String type, String dir, String destroy) {
        ChatMessage msg = new ChatMessage();
        msg.setUniqueId("m" + items.size());
        msg.setType(type);
        msg.setDir(dir);
        msg.setDestroy(destroy);
        msg.setStatus("success");
        msg.setReadStatus("read");
        msg.setContent("hi");
        Attachment att = new Attachment();
        att.setAudioLength(3);
        msg.setAttachment(att);
        ChatMessageItem item = new ChatMessageItem();
        item.setType(type);
        item.setValue(msg);
        items.add(item);
        return msg;
    }

    private View row(int position) {
        // A null convertView makes getView inflate a new row on each call, so no state carries
        // over between calls; the FrameLayout serves only as parent.
        return adapter.getView(position, null, new FrameLayout(ctx));
    }

    private static void assertShown(View row, int id) {
        assertEquals(View.VISIBLE, row.findViewById(id).getVisibility());
    }

    @Test
    public void textAndImageRowsSitOnTheSenderSide() {
        add("text", "recv_message", "never_burn");
        ChatMessage out = add("text", "send_message", "never_burn");
        // Changed after add but before its row is built, so the row sees the error status.
        out.setStatus("error");
        ChatMessage img = add("image", "recv_message", "never_burn");
        add("image", "send_message", "never_burn");
        adapter.setSentFailedClickListener(recorder);
        adapter.setImageClickListener(recorder);

        // Direction picks the side, for text and image alike: received goes left, sent goes right.
        assertEquals(MessageListAdapter.TYPE_LEFT_TEXT, adapter.getItemViewType(0));
        assertEquals(MessageListAdapter.TYPE_RIGHT_TEXT, adapter.getItemViewType(1));
        assertEquals(MessageListAdapter.TYPE_LEFT_IMAGE, adapter.getItemViewType(2));
        assertEquals(MessageListAdapter.TYPE_RIGHT_IMAGE, adapter.getItemViewType(3));

        View in = row(0);
        assertShown(in, R.id.msg_text_txt);
        assertEquals("hi", ((TextView) in.findViewById(R.id.msg_text_txt)).getText().toString());
        // The received text row contains the left audio button but not the right one.
        assertNotNull(in.findViewById(R.id.btn_left_audio));
        assertNull(in.findViewById(R.id.btn_right_audio));

        // a failed send shows the resend mark, which hands the message to the screen
        View sent = row(1);
        assertNotNull(sent.findViewById(R.id.btn_right_audio));
        assertShown(sent, R.id.msg_send_failed_img);
        sent.findViewById(R.id.msg_send_failed_img).performClick();
        assertSame(out, clicked);

        View image = row(2);
        assertShown(image, R.id.msg_image_img);
        // Image rows hide the text view and show the image.
        assertEquals(View.GONE, image.findViewById(R.id.msg_text_txt).getVisibility());
        image.findViewById(R.id.msg_image_img).performClick();
        assertSame(img, clicked);
    }

    @Test
    public void voiceRowsAnimateTheirOuterIcon() {
        ChatMessage in = add("audio", "recv_message", "never_burn");
        in.setReadStatus("unread");
        ChatMessage out = add("audio", "send_message", "never_burn");
        adapter.setLeftAudioClickListener(recorder);

        assertEquals(MessageListAdapter.TYPE_LEFT_AUDIO, adapter.getItemViewType(0));
        assertEquals(MessageListAdapter.TYPE_RIGHT_AUDIO, adapter.getItemViewType(1));

        View left = row(0);
        TextView leftAudio = (TextView) left.findViewById(R.id.btn_left_audio);
        // The audio length of 3 is shown followed by a double quote.
        assertEquals("3\"", leftAudio.getText().toString());
        // Received voice rows put the animation in the left compound drawable, index 0. Sent rows
        // put it at index 2 and leave the left one empty.
        assertTrue(leftAudio.getCompoundDrawables()[0] instanceof AnimationDrawable);
        // The unread status shows the unread mark.
        assertShown(left, R.id.msg_audio_unread_img);
        leftAudio.performClick();
        assertSame(in, clicked);
        // shown unread messages are kept for the screen to clear the session's unread count
        assertEquals(List.of(in), adapter.getUnreadMsgs());

        TextView rightAudio = (TextView) row(1).findViewById(R.id.btn_right_audio);
        assertTrue(rightAudio.getCompoundDrawables()[2] instanceof AnimationDrawable);
        assertNull(rightAudio.getCompoundDrawables()[0]);
    }

    @Test
    public void burnMessagesHideTheirContentBehindClickToView() {
        ChatMessage in = add("text", "recv_message", "burn_after_read");
        ChatMessage out = add("image", "send_message", "burn_after_read");
        // antiShot 1 switches the sent burn row's label to the click-to-view text.
        out.getAttachment().setAntiShot(1);
        // read_only does not make a burn row: the image keeps the normal right-image type.
        add("image", "send_message", "read_only");
        adapter.setLeftBurnClickListener(recorder);
        // The right listener prefixes its record with "right:", so the test can tell which
        // listener handled the click.
        adapter.setRightBurnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clicked = "right:" + ((ChatMessage) v.getTag()).getUniqueId();
            }
        });

        assertEquals(MessageListAdapter.TYPE_LEFT_BURN, adapter.getItemViewType(0));
        assertEquals(MessageListAdapter.TYPE_RIGHT_BURN, adapter.getItemViewType(1));
        assertEquals(MessageListAdapter.TYPE_RIGHT_IMAGE, adapter.getItemViewType(2));

        View left = row(0);
        assertShown(left, R.id.msg_burn_txt);
        // Burn rows hide the content view and show msg_burn_txt in its place.
        assertEquals(View.GONE, left.findViewById(R.id.msg_text_txt).getVisibility());
        left.findViewById(R.id.msg_burn_txt).performClick();
        assertSame(in, clicked);

        View right = row(1);
        assertEquals(ctx.getString(R.string.msg_antishot_click_to_view),
                ((TextView) right.findViewById(R.id.msg_burn_txt)).getText().toString());
        assertEquals(View.GONE, right.findViewById(R.id.msg_image_img).getVisibility());
        right.findViewById(R.id.msg_burn_txt).performClick();
        assertEquals("right:" + out.getUniqueId(), clicked);
    }

    @Test
    public void onlyFileRowsCarryTheDownloadProgressHolder() {
        ChatMessageItem header = new ChatMessageItem();
        header.setType("header");
        // A header item with an empty value takes a position of its own and maps to the centre
        // type.
        header.setValue("");
        items.add(header);
        add("text", "recv_message", "never_burn");
        ChatMessage file = add("file", "recv_message", "never_burn");

        assertEquals(MessageListAdapter.TYPE_CENTER, adapter.getItemViewType(0));
        // Positions count every item, the header included, so the file message is found at index
        // 2.
        assertEquals(2, adapter.getPositionByMsgID(file.getUniqueId()));
        // A row's tag is its view holder, and only file rows use ViewHolderFileProgressShow.
        assertFalse(row(1).getTag() instanceof MessageListAdapter.ViewHolderFileProgressShow);
        Object tag = row(2).getTag();
        assertTrue(tag instanceof MessageListAdapter.ViewHolderFileProgressShow);
        // A freshly added file message reads as not downloaded.
        assertEquals(ctx.getString(R.string.file_undownload),
                ((MessageListAdapter.ViewHolderFileProgressShow) tag).getmFilestate().getText().toString());
    }
}
