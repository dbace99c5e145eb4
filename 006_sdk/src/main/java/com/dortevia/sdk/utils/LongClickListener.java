/*
 * Opens the shared manager's shake dialog whenever a view using this listener is long-pressed.
 */
package com.dortevia.sdk.utils;

import android.view.View;

import com.dortevia.sdk.managers.DorteviaManager;

public final class LongClickListener implements View.OnLongClickListener {
	public boolean onLongClick(View v){
		DorteviaManager.getInstance().showShakeDialog();
		// Returning true consumes the long press.
		return true;
	}
}
