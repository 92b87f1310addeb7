/*
 * Lays the text out in a StaticLayout as wide as the text's unwrapped width, so it does not wrap
 * beyond its own line breaks. Each setter that changes the text, size or alignment rebuilds the
 * layout through measure. The intrinsic size is read from that layout. Colour, alpha and filter
 * changes only repaint. draw aligns the layout to the left edge of the bounds and centres it
 * vertically.
 */
package com.view.asim.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.TypedValue;

/**
 * 把一段文字画成 Drawable(例如群聊输入框里整体显示、整体删除的“@某人”标签)。
 * 文字大小以 sp 计；固有宽高即文字排好后的宽高。
 */
public class TextDrawable extends Drawable {

	private final Resources mResources;
	private final TextPaint mTextPaint;
	private CharSequence mText = "";
	private Layout.Alignment mAlignment = Layout.Alignment.ALIGN_NORMAL;
	private StaticLayout mTextLayout;

	public TextDrawable(Context context) {
		mResources = context.getResources();
		mTextPaint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
		mTextPaint.density = mResources.getDisplayMetrics().density;
		mTextPaint.setColor(Color.BLACK);
		// Sets the 15sp default and builds the first layout, so mTextLayout is set before any
		// getter or draw runs.
		setTextSize(15);
	}

	public void setText(CharSequence text) {
		// Null becomes empty text so that measure always has something to lay out.
		mText = text == null ? "" : text;
		measure();
	}

	public CharSequence getText() {
		return mText;
	}

	/** size 以 sp 计 */
	public void setTextSize(int size) {
		mTextPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, size,
				mResources.getDisplayMetrics()));
		measure();
	}

	public void setTextColor(int color) {
		mTextPaint.setColor(color);
		invalidateSelf();
	}

	public void setTextAlign(Layout.Alignment align) {
		mAlignment = align;
		measure();
	}

	private void measure() {
		// The width is rounded up so the last glyph is not clipped. Empty text measures 0, so the
		// layout gets at least 1 px.
		int width = (int) Math.ceil(Layout.getDesiredWidth(mText, mTextPaint));
		// Spacing multiplier 1 and extra 0 keep normal line height, and false leaves out the extra
		// font padding.
		mTextLayout = new StaticLayout(mText, mTextPaint, Math.max(width, 1), mAlignment, 1.0f, 0.0f, false);
		invalidateSelf();
	}

	@Override
	public int getIntrinsicWidth() {
		return mTextLayout.getWidth();
	}

	@Override
	public int getIntrinsicHeight() {
		return mTextLayout.getHeight();
	}

	@Override
	public void draw(Canvas canvas) {
		Rect bounds = getBounds();
		canvas.save();
		// Taller bounds shift the text down by half the spare height: bounds 60 high with text 40
		// high give an offset of 10. Shorter bounds draw it from the top.
		canvas.translate(bounds.left, bounds.top + Math.max(0, (bounds.height() - mTextLayout.getHeight()) / 2));
		mTextLayout.draw(canvas);
		canvas.restore();
	}

	@Override
	public void setAlpha(int alpha) {
		mTextPaint.setAlpha(alpha);
		invalidateSelf();
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
		mTextPaint.setColorFilter(cf);
		invalidateSelf();
	}

	@Override
	public int getOpacity() {
		// Text leaves gaps that show what is behind it, so the drawable reports translucent.
		return PixelFormat.TRANSLUCENT;
	}
}
