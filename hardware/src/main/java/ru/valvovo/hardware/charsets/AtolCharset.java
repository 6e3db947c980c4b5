package ru.valvovo.hardware.charsets;

/**
 * Code table of the ATOL printer's own tables: the same single-byte Cyrillic table that the
 * driver writes them with (Cp866).
 */
public class AtolCharset extends Cp866 {

    /**
     * Same encoding as Cp866, registered under its own name.
     */
    public AtolCharset() {
        super("x-atol");
    }
}
