package com.dortevia.sdk.utils;

import android.view.View;

import com.dortevia.sdk.managers.SdkManager;

final class LongClickListener implements View.OnLongClickListener {
	public boolean onLongClick(View v){
		SdkManager.getInstance().handleLongClick();
		// Returning true consumes the long press, so no ordinary click fires afterwards.
		return true;
	}
}
