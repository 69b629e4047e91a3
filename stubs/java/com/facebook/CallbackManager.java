// Stand-in for the Facebook SDK's callback manager: the stand-in login and share dialogs deliver
// their results directly on the main thread, so activity results forwarded here are not needed.
package com.facebook;

import android.content.Intent;

public interface CallbackManager {
	boolean onActivityResult(int requestCode, int resultCode, Intent data);

	class Factory {
		public static CallbackManager create() {
			// Always false; the SDK's manager passes results to registered callbacks.
			return (requestCode, resultCode, data) -> false;
		}
	}
}
