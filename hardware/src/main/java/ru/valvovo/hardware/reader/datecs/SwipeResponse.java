package ru.valvovo.hardware.reader.datecs;

/**
 * The reader's swipe report (opcodes 06 02): its data is the card's track data.
 */
public class SwipeResponse extends DatecsResponse {

    /**
     * The content bytes go straight to the DatecsResponse constructor.
     */
    public SwipeResponse(byte[] content) {
        super(content);
    }
}
