/*
 * Text-entry dialog built on CommonDialog. It inflates an input layout with an edit field, an
 * optional label and a clear button, installs it as the dialog content, and ties the clear
 * button's visibility to the field's text. Showing the dialog raises the soft keyboard for the
 * field, and dismissing hides the keyboard first. Callers read the entry through getInputText or
 * the returned EditText.
 */
package com.dravavia.common.dialog;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.blankj.utilcode.util.KeyboardUtils;
import com.dravavia.common.R;

public class InputDialog extends CommonDialog {
	private EditText	mEdit      		= null;
	private TextView	mTextView      	= null;
	private ImageView   mClearBtn       = null;
	private LinearLayout mLayoutEditText = null;
	
	/**
	 * The views are looked up before initView runs, because the listeners it installs use mEdit
	 * and mClearBtn.
	 */
	public InputDialog( Activity activity ) {
		super( activity, R.style.dialog_common);
		View view  = getLayoutInflater().inflate( R.layout.view_dialog_input_layout, null );
		mLayoutEditText = (LinearLayout)view.findViewById(R.id.layout_editText);
		mEdit      = (EditText)view.findViewById( R.id.mEditText );
		mTextView  = (TextView)view.findViewById( R.id.mTextView );
		mClearBtn  = (ImageView)view.findViewById( R.id.mClearBtn );
		setContent( view,0,0,0,0 );
		initView();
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
	
	private void initView() {
		mClearBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clearing also fires the text watcher, which sets the button INVISIBLE as well.
				// INVISIBLE keeps the button's space in the row.
				mEdit.setText( "" );
				mClearBtn.setVisibility( View.INVISIBLE );
			}
		});
		
		mEdit.addTextChangedListener( new TextWatcher() {
										  @Override
										  public void onTextChanged( CharSequence s, int start, int before, int count ) {
										  }
										  @Override
										  public void beforeTextChanged( CharSequence s, int start, int count, int after ) {
										  }
										  @Override
										  public void afterTextChanged( Editable s ) {
											  // Reads the field rather than s. Any non-empty text,
											  // including text set through setText, shows the
											  // clear button, and empty text hides it.
											  String userName = mEdit.getText().toString();
											  if( userName.length() > 0 ) {
												  mClearBtn.setVisibility( View.VISIBLE );
											  } else {
												  mClearBtn.setVisibility( View.INVISIBLE );
											  }
										  }
									  }
		);
	}

	public EditText getInputEditText()
	{
		return mEdit;
	}
	
	public String getInputText() {
		return mEdit.getText().toString();
	}
	
	public void setTextView(String string ) {
		// A null string throws. An empty string hides the label and removes its space.
		if( string.length() == 0 ) {
			mTextView.setVisibility( View.GONE );
		} else {
			mTextView.setVisibility( View.VISIBLE );
			mTextView.setText( string );
		}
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
		// The null check covers a layout that has no layout_editText view.
		if(mLayoutEditText != null)mLayoutEditText.setBackground(drawable);
	}
}
