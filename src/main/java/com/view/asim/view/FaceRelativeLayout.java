/*
 * Chat input bar that wires its buttons and the emoji grid once the layout is inflated.
 * onFinishInflate looks up the input field, the three panels and the two buttons by id, and
 * appends a grid of faces to the face panel. A grid tap inserts a face or sends a delete key to
 * the input field. A button tap goes through togglePanel, which hides the keyboard and the other
 * panels before showing one. The public hide and isVisible methods let the owning screen close or
 * query each panel.
 */
package com.view.asim.view;

import android.app.Activity;
import android.content.Context;
import android.text.Editable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.view.asim.R;
import com.view.asim.utils.FaceConversionUtil;

/**
 * 聊天输入区：管理输入框下方的三块面板——表情(ll_facechoose)、更多操作(ll_add_operation)
 * 和按住说话(ll_audio_record)，同一时间最多显示一块。
 * 表情按钮(chat_emoji_btn)、更多按钮(chat_add_more_btn)切换各自的面板并收起软键盘；
 * 表情面板是一格格表情，点一个插入到输入框(chat_content)的光标处，最后一格删除光标前的一个字符。
 */
public class FaceRelativeLayout extends RelativeLayout implements View.OnClickListener {

	/** 表情面板的最后一格：删除 */
	private static final String DELETE = "⌫";
	/**
	 * Number of columns in the face grid.
	 */
	private static final int COLUMNS = 7;

	/**
	 * Optional; without it the keyboard is hidden through the view's own context.
	 */
	private Activity mActivity;
	private EditText mInput;
	private View mFaceView;
	private View mAddMoreView;
	private View mVoiceView;

	public FaceRelativeLayout(Context context) {
		super(context);
	}

	public FaceRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public FaceRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/** 收起软键盘要用到所在的 Activity */
	public void setActivityContext(Activity activity) {
		mActivity = activity;
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		mInput = (EditText) findViewById(R.id.chat_content);
		mFaceView = findViewById(R.id.ll_facechoose);
		mAddMoreView = findViewById(R.id.ll_add_operation);
		mVoiceView = findViewById(R.id.ll_audio_record);
		View emojiBtn = findViewById(R.id.chat_emoji_btn);
		// Buttons and panels missing from the layout stay null and are skipped here and in the
		// panel methods.
		if (emojiBtn != null) {
			emojiBtn.setOnClickListener(this);
		}
		View addMoreBtn = findViewById(R.id.chat_add_more_btn);
		if (addMoreBtn != null) {
			addMoreBtn.setOnClickListener(this);
		}
		// The grid is added only when the face panel can hold children.
		if (mFaceView instanceof ViewGroup) {
			((ViewGroup) mFaceView).addView(createFaceGrid(), new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		}
	}

	private GridView createFaceGrid() {
		// 28dp converted to pixels, for example 56 at density 2. It sizes both the grid cells and
		// the faces inserted into the input.
		final int size = (int) (28 * getResources().getDisplayMetrics().density);
		int[][] emoji = FaceConversionUtil.EMOJI;
		String[] faces = new String[emoji.length + 1];
		for (int i = 0; i < emoji.length; i++) {
			// Each face string is built from the first code point of its EMOJI row.
			// Character.toChars yields a surrogate pair for code points above the Basic
			// Multilingual Plane.
			faces[i] = new String(Character.toChars(emoji[i][0]));
		}
		// The delete cell always comes last, after every face.
		faces[emoji.length] = DELETE;

		GridView grid = new GridView(getContext());
		grid.setId(R.id.face_grid);
		grid.setNumColumns(COLUMNS);
		grid.setGravity(Gravity.CENTER);
		grid.setAdapter(new ArrayAdapter<String>(getContext(), android.R.layout.simple_list_item_1, faces) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				TextView v = (TextView) super.getView(position, convertView, parent);
				v.setGravity(Gravity.CENTER);
				// Only the displayed text goes through getExpressionString. The adapter item keeps
				// the raw face string, so the click handler can still compare items with DELETE.
				v.setText(FaceConversionUtil.getInstace().getExpressionString(getContext(), getItem(position), size));
				return v;
			}
		});
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				String face = (String) parent.getItemAtPosition(position);
				if (DELETE.equals(face)) {
					deleteBeforeCursor();
				} else {
					insertFace(face, size);
				}
			}
		});
		return grid;
	}

	private void insertFace(String face, int size) {
		if (mInput == null) {
			return;
		}
		Editable text = mInput.getText();
		// getSelectionStart is -1 when the field has no cursor, so the face then goes at the
		// start.
		int start = Math.max(0, mInput.getSelectionStart());
		text.insert(start, FaceConversionUtil.getInstace().getExpressionString(getContext(), face, size));
	}

	private void deleteBeforeCursor() {
		if (mInput != null) {
			// A down and an up of the delete key let the field remove the character before the
			// cursor as if the key were pressed, instead of editing the text here.
			mInput.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
			mInput.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL));
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.chat_emoji_btn) {
			togglePanel(mFaceView);
		} else if (v.getId() == R.id.chat_add_more_btn) {
			togglePanel(mAddMoreView);
		}
	}

	/** 显示 panel(其余两块收起，软键盘收起)；已显示时收起 */
	private void togglePanel(View panel) {
		if (panel == null) {
			return;
		}
		// A second tap on the same button only closes the panel and leaves the keyboard as it is.
		if (panel.getVisibility() == View.VISIBLE) {
			panel.setVisibility(View.GONE);
			return;
		}
		// Hiding everything first keeps at most one panel on screen. The voice panel has no button
		// here, so this class only ever closes it.
		hideSoftInput();
		hideFaceView();
		hideAddMoreView();
		hideVoiceView();
		panel.setVisibility(View.VISIBLE);
	}

	private void hideSoftInput() {
		Context context = mActivity != null ? mActivity : getContext();
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null) {
			// The window token of this layout identifies the window whose keyboard is hidden.
			imm.hideSoftInputFromWindow(getWindowToken(), 0);
		}
	}

	private static boolean hide(View panel) {
		if (panel != null && panel.getVisibility() == View.VISIBLE) {
			panel.setVisibility(View.GONE);
			return true;
		}
		return false;
	}

	private static boolean isVisible(View panel) {
		return panel != null && panel.getVisibility() == View.VISIBLE;
	}

	/** 收起表情面板；原来显示着时返回 true */
	public boolean hideFaceView() {
		return hide(mFaceView);
	}

	/** 收起更多操作面板；原来显示着时返回 true */
	public boolean hideAddMoreView() {
		return hide(mAddMoreView);
	}

	/** 收起按住说话面板；原来显示着时返回 true */
	public boolean hideVoiceView() {
		return hide(mVoiceView);
	}

	public boolean isFaceViewVisible() {
		return isVisible(mFaceView);
	}

	public boolean isAddMoreViewVisible() {
		return isVisible(mAddMoreView);
	}

	public boolean isVoiceViewVisible() {
		return isVisible(mVoiceView);
	}
}
