package com.dravavia.common.dialog;

/**
 * Implemented by callers that need notice when an action sheet closes.
 */
public interface ActionSheetDismissListener {
	
	/**
	 * Called when ActionSheet is dismissed
	 */
	void onActionSheetDismiss();
}
