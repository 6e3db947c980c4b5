/*
 * Converts the controller's check-card result and terminal-setting status into ReaderContext's
 * enums of the same meaning.
 */
package com.bbpos.transport;

import com.bbpos.wisepad.WisePadController;

/**
 * Translates the controller's results into the reader context's own enums.
 */
final class ResultMapper {
	static ReaderContext.CheckCardResult mapCheckCardResult(WisePadController.CheckCardResult result) {
		// A switch on a null enum throws NullPointerException, so null is passed through first.
		if (result == null)
			return null;
		switch (result) {
			case ICC:
				return ReaderContext.CheckCardResult.ICC;
			case NOT_ICC:
				return ReaderContext.CheckCardResult.NOT_ICC;
			case BAD_SWIPE:
				return ReaderContext.CheckCardResult.BAD_SWIPE;
			case MCR:
				return ReaderContext.CheckCardResult.MCR;
			case NO_RESPONSE:
				return ReaderContext.CheckCardResult.NO_RESPONSE;
			// Any controller value not listed above becomes NONE.
			default:
				return ReaderContext.CheckCardResult.NONE;
		}
	}

	static ReaderContext.TerminalSettingStatus mapTerminalSettingStatus(WisePadController.TerminalSettingStatus status) {
		if (status == null)
			return null;
		switch (status) {
			case SUCCESS:
				return ReaderContext.TerminalSettingStatus.SUCCESS;
			// Every status except SUCCESS counts as a failure.
			default:
				return ReaderContext.TerminalSettingStatus.FAILED;
		}
	}
}
