/*
 * Marks emoji in text with ImageSpans taken from the EMOJI table, leaving the characters
 * themselves in place. The table is loaded into a SparseIntArray keyed by code point when the
 * single instance is first created through the holder class.
 */
package com.view.asim.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.util.SparseIntArray;

import com.view.asim.R;

/**
 * 表情转换：消息文字中的 emoji 字符(Unicode 码点)显示为表情图片。
 * 图片以 ImageSpan 盖在原字符上，文字本身不变，toString() 仍得到原来的 emoji 字符。
 * 有图片的表情见 EMOJI 表(图片为 res/drawable/emoji_码点.png)，其余字符照原样显示。
 */
public class FaceConversionUtil {

	/** 码点 -> 表情图片(输入面板按这个顺序列出表情) */
	public static final int[][] EMOJI = {
			{ 0x1F600, R.drawable.emoji_1f600 }, // 笑脸
			{ 0x1F602, R.drawable.emoji_1f602 }, // 笑哭
			{ 0x1F60D, R.drawable.emoji_1f60d }, // 花痴
			{ 0x1F44D, R.drawable.emoji_1f44d }, // 赞
	};

	private final SparseIntArray mEmojiMap = new SparseIntArray();

	/**
	 * The holder class is initialized on the first getInstace call, and class initialization runs
	 * once, so only one instance is built.
	 */
	private static class Loader {
		static final FaceConversionUtil INSTANCE = new FaceConversionUtil();
	}

	private FaceConversionUtil() {
		for (int[] e : EMOJI) {
			mEmojiMap.put(e[0], e[1]);
		}
	}

	public static FaceConversionUtil getInstace() {
		return Loader.INSTANCE;
	}

	/** text 中的表情显示为边长 size 像素的图片 */
	public SpannableString getExpressionString(Context context, String text, int size) {
		return getExpressionString(context, text, 0, size);
	}

	/**
	 * 同上，只转换下标 start(含)之后的表情，前面的文字(如昵称)保持原样。
	 */
	public SpannableString getExpressionString(Context context, String text, int start, int size) {
		SpannableString spannable = new SpannableString(text == null ? "" : text);
		if (text == null) {
			return spannable;
		}
		// A negative start is treated as 0, and a start at or past the end adds no spans.
		int i = Math.max(0, start);
		while (i < text.length()) {
			int codePoint = text.codePointAt(i);
			// Code points above U+FFFF take two chars: in "hi" followed by U+1F600, the image
			// covers indexes 2 up to 4.
			int count = Character.charCount(codePoint);
			// 0 is the default for a code point with no image, so that character is left as text.
			int resId = mEmojiMap.get(codePoint, 0);
			if (resId != 0) {
				Drawable drawable = context.getResources().getDrawable(resId);
				// ImageSpan draws with the drawable's bounds, so they are set to size by size
				// pixels.
				drawable.setBounds(0, 0, size, size);
				spannable.setSpan(new ImageSpan(drawable, ImageSpan.ALIGN_BOTTOM), i, i + count,
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
			i += count;
		}
		return spannable;
	}
}
