// Stand-in for the Facebook Android SDK (com.facebook): sign-in never succeeds here; members as the app calls them.
package com.facebook;

import android.content.Intent;

/** Routes activity results to the callbacks registered on it. */
public interface CallbackManager {
    /** Returns true when the result belonged to a Facebook operation (never here). */
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    final class Factory {
        private Factory() {
        }

        public static CallbackManager create() {
            // Always false here; the SDK's manager dispatches results for its own request codes.
            return (requestCode, resultCode, data) -> false;
        }
    }
}
