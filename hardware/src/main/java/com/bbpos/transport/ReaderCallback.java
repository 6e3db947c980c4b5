package com.bbpos.transport;

/**
 * What a reader session reports to.
 */
interface ReaderCallback {
}
