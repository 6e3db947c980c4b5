package com.bbpos.emvswipe;

/**
 * The reader's answer to a swipe, held until its playback ends.
 */
final class SwipeResponse {
}
