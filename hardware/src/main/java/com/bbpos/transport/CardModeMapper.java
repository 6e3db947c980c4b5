/*
 * Maps the reader's card mode to the controller's check-card mode constant for constant: SWIPE,
 * INSERT, TAP and SWIPE_OR_INSERT. Null, or a value with no case, returns null.
 */
package com.bbpos.transport;

import com.bbpos.emvswipe.EmvSwipeController;

class CardModeMapper
{
	protected static EmvSwipeController.CheckCardMode toCheckCardMode(ReaderContext.CardMode cardMode)
	{
		EmvSwipeController.CheckCardMode mode = null;
		
		if (cardMode == null)
		{
			mode = null;
		}
		else
		{
			switch (cardMode)
			{
			case SWIPE:
				mode = EmvSwipeController.CheckCardMode.SWIPE;
				break;
	
			case INSERT:
				mode = EmvSwipeController.CheckCardMode.INSERT;
				break;
	
			case TAP:
				mode = EmvSwipeController.CheckCardMode.TAP;
				break;
	
			case SWIPE_OR_INSERT:
				mode = EmvSwipeController.CheckCardMode.SWIPE_OR_INSERT;
				break;
			}
		}
		return mode;
	}
}
