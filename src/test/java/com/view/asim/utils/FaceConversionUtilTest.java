/*
 * Checks that getExpressionString covers each emoji that has an image with an ImageSpan sized to
 * the requested width, keeps the text as it was, and starts matching only at the given offset.
 */
package com.view.asim.utils;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.text.SpannableString;
import android.text.style.ImageSpan;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Emoji in message text shown as images, the text itself kept. */
@RunWith(RobolectricTestRunner.class)
public class FaceConversionUtilTest {

    // "Tom:" then a grin, "ok", a thumbs-up and a scream (which has no image)
    private static final String TEXT = "Tom:\uD83D\uDE00ok\uD83D\uDC4D\uD83D\uDE31";

    /**
     * All ImageSpans over the whole text; the assertions below take them in order of start index.
     */
    private static ImageSpan[] spans(SpannableString s) {
        return s.getSpans(0, s.length(), ImageSpan.class);
    }

    @Test
    public void emojiWithImagesAreCoveredAndTheTextComesBackUnchanged() {
        Context context = RuntimeEnvironment.getApplication();
        SpannableString s = FaceConversionUtil.getInstace().getExpressionString(context, TEXT, 40);

        assertEquals(TEXT, s.toString());
        ImageSpan[] spans = spans(s);
        assertEquals(2, spans.length);
        // Each emoji is a surrogate pair of two chars. "Tom:" fills 0-3, the grin 4-6, "ok" 6-8
        // and the thumbs-up 8-10; the scream at 10-12 gets no span.
        assertEquals(4, s.getSpanStart(spans[0]));
        assertEquals(6, s.getSpanEnd(spans[0]));
        assertEquals(8, s.getSpanStart(spans[1]));
        assertEquals(10, s.getSpanEnd(spans[1]));
        // The size argument, 40, becomes the drawable's width.
        assertEquals(40, spans[0].getDrawable().getBounds().width());
    }

    @Test
    public void textBeforeTheStartIsLeftAlone() {
        SpannableString s = FaceConversionUtil.getInstace().getExpressionString(
                RuntimeEnvironment.getApplication(), TEXT, 6, 50);

        ImageSpan[] spans = spans(s);
        assertEquals(1, spans.length);
        // Start 6 lies after the grin, so only the thumbs-up at 8 is covered.
        assertEquals(8, s.getSpanStart(spans[0]));
    }
}
