/*
 * Stand-in for Facebook's CallbackManager (com.facebook). The login stand-in answers at once,
 * so no activity result is Facebook's here.
 */
package com.facebook;

import android.content.Intent;

public interface CallbackManager {
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            return new CallbackManager() {
                @Override
                public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
                    // Always false here, unlike Facebook's, which handles its own request codes.
                    return false;
                }
            };
        }
    }
}
