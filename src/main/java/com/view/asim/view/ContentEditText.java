/*
 * Reports pasted clipboard text to a ContentListener before the normal paste runs.
 * onTextContextMenuItem catches the paste menu item, reads the first item of the primary clip as
 * text, and hands it to the listener given through setListener.
 */
package com.view.asim.view;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

import com.view.asim.dbg.Log;
import com.view.asim.model.ContentListener;

public class ContentEditText extends EditText {
	
	private ContentListener listener;
	
	private static final String TAG = "ContentEditText";
	

	public ContentEditText(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public ContentEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ContentEditText(Context context) {
		super(context);
	}
	
	@Override
	public boolean onTextContextMenuItem(int id) {
		
		if(id == android.R.id.paste){//粘贴消息
			ClipboardManager mCM = (ClipboardManager)getContext().getSystemService(Context.CLIPBOARD_SERVICE);
			ClipData.Item item = mCM.getPrimaryClip().getItemAt(0);
			CharSequence copyStr = item.coerceToText(getContext()).toString();
			
			Log.d(TAG, "copy ............." + copyStr);
			// setListener must be called before any paste, because the listener is called without
			// a null check.
			listener.callBack((String) copyStr);
		}
		
		// Every menu id, paste included, still goes through the default handling, so the pasted
		// text is also inserted into the field.
		return super.onTextContextMenuItem(id);
	}

	public void setListener(ContentListener listener) {
		this.listener = listener;
	}


}
