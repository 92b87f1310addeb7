/*
 * Renders single rows of SearchResultAdapter under Robolectric and checks their text views. A
 * matched group message must show its whole content with a foreground-colour span over exactly the
 * keyword. A temporary group found by its members must show the include-members label, then a
 * colon and the member names joined by '、'. Each test initialises the app context, builds a model
 * with a SparseArray of fields, sets the keyword on the adapter and asks it for row 0.
 */
package com.view.asim.view;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.SparseArray;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.view.asim.R;
import com.view.asim.comm.ApplicationContext;
import com.view.asim.manager.AppConfigManager;
import com.view.asim.model.MSearchResultModel;
import com.view.asim.model.SearchResultModel;
import com.view.asim.model.StgGSearchResultModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

/** A found message's row: the matched text it shows and the keyword coloured in it. */
@RunWith(RobolectricTestRunner.class)
public class SearchResultAdapterTest {

    @Test
    public void aGroupMessageFromSomeoneNotAmongTheContactsColoursExactlyTheKeywordAtItsEnd() {
        Context ctx = RuntimeEnvironment.getApplication();
        ApplicationContext.getInstance().init(ctx);
        // The signed-in user matches the prefix of the message id below, while the sender set on
        // the message is a different user.
        AppConfigManager.getInstance().setUsername("u13800000001");
        SparseArray<String> content = new SparseArray<String>();
        content.put(SearchResultModel.M_CONTENT, "晚上一起吃饭，叫上小刚");
        // The content array carries only the M_CONTENT field; the last argument is the group's
        // display name.
        MSearchResultModel msg = new MSearchResultModel(SearchResultModel.TYPE_MESSAGE, "u13800000001_1714528800", content, 1, "周末篮球群");
        msg.setmChatType("group");
        msg.setmSrc("u13900000002");
        msg.setmMsgCount(1);
        msg.setmDestroy("never_burn");
        msg.setmSecurity("plain");
        // as SearchActivity shows it, with the keyword lowercased
        SearchResultAdapter adapter = new SearchResultAdapter(ctx, Arrays.asList(msg));
        // The keyword covers offsets 9 to 11 of the 11-character content, so the span asserted
        // below must end at the text's last character.
        adapter.setmSearchKeyWords("小刚");
        View row = adapter.getView(0, null, new FrameLayout(ctx));
        Spanned text = (Spanned) ((TextView) row.findViewById(R.id.content)).getText();

        assertEquals("晚上一起吃饭，叫上小刚", text.toString());
        // Only the first ForegroundColorSpan is checked; its range must be the keyword exactly,
        // neither shorter nor reaching past it.
        ForegroundColorSpan span = text.getSpans(0, text.length(), ForegroundColorSpan.class)[0];
        assertEquals("小刚", text.subSequence(text.getSpanStart(span), text.getSpanEnd(span)).toString());
    }

    @Test
    public void aTemporaryGroupFoundByItsMembersListsTheirNamesOnce() {
        Context ctx = RuntimeEnvironment.getApplication();
        ApplicationContext.getInstance().init(ctx);
        SparseArray<String> content = new SparseArray<String>();
        // G_MEM_DN holds the member display names as a JSON array string; the expected row lists
        // each name once, in array order.
        content.put(SearchResultModel.G_MEM_DN, "[\"小刚\",\"小红\"]");
        StgGSearchResultModel group = new StgGSearchResultModel(SearchResultModel.TYPE_STG_GROUP, "g1714528800", content, 1, "周末篮球群");
        SearchResultAdapter adapter = new SearchResultAdapter(ctx, Arrays.asList(group));
        // The one-character keyword occurs in both member names.
        adapter.setmSearchKeyWords("小");
        View row = adapter.getView(0, null, new FrameLayout(ctx));

        // Expected text: the include_mem label, a colon, then the names joined by '、' with no
        // spaces.
        assertEquals(ctx.getString(R.string.include_mem) + ":小刚、小红",
                ((TextView) row.findViewById(R.id.t1)).getText().toString());
    }
}
