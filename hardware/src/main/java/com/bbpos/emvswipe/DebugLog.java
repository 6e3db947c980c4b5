package com.bbpos.emvswipe;

import android.util.Log;

/**
 * Debug output of the audio link.
 */
final class DebugLog {
  static void log(String message) {
    // All messages share the tag EmvSwipe at debug level.
    Log.d("EmvSwipe", message);
  }
}
