package com.jallatix.android;

import android.content.Context;
import android.text.TextUtils;

/** Checks a slot token before an ad request: a token is valid when it is not empty. */
final class TokenValidator {

	static void init(Context context) {
		// The check needs nothing from the context.
	}

	static boolean isValid(String token, int displayType) {
		return !TextUtils.isEmpty(token);
	}
}
