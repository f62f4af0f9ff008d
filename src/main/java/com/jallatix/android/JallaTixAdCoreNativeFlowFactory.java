package com.jallatix.android;

import java.util.ArrayList;

public final class JallaTixAdCoreNativeFlowFactory {

	/** Told the results of a flow ad: [template stage, index, success] plus "code:reason" on failure. */
	public interface FlowCallback {
		void onResult(ArrayList<Object> result);
	}
}
