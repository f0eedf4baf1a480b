/*
 * Single-field variant of the input dialog. It installs a layout with one edit field as
 * CommonDialog content, raises the soft keyboard on show, hides it before dismissal, and exposes
 * the field and its text. Unlike InputDialog it has no label and no clear button.
 */
package com.dravavia.common.dialog;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.blankj.utilcode.util.KeyboardUtils;
import com.dravavia.common.R;

public class SingleInputDialog extends CommonDialog {
	private EditText	mEdit      		= null;
	private LinearLayout mLayoutEditText = null;

	public SingleInputDialog( Activity activity ) {
		super( activity, R.style.dialog_common);
		View view  = getLayoutInflater().inflate( R.layout.view_dialog_single_input, null );
		mLayoutEditText = (LinearLayout)view.findViewById(R.id.layout_editText);
		mEdit      = (EditText)view.findViewById( R.id.mEditText );
		setContent( view,0,0,0,0 );
	}

	public void show(){
		super.show();
		// The keyboard is requested after super.show(), so the field is already in the shown
		// dialog.
		KeyboardUtils.showSoftInput(mEdit);
	}

	public void dismiss(){
		// The keyboard is hidden before super.dismiss(), while the field is still attached.
		KeyboardUtils.hideSoftInput(mEdit);
		super.dismiss();
	}

	public EditText getInputEditText()
	{
		return mEdit;
	}

	public String getInputText() {
		// Returns the current text, or an empty string if nothing was typed.
		return mEdit.getText().toString();
	}

	public void setText(String string )
	{
		mEdit.setText(string);
	}

	public void setHint(String string)
	{
		mEdit.setHint(string);
	}

	public void setEditTextBackground(Drawable drawable){
		if(mLayoutEditText != null)mLayoutEditText.setBackground(drawable);
	}
}
