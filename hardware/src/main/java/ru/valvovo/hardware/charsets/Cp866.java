package ru.valvovo.hardware.charsets;

import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;

/**
 * DOS Cyrillic code page 866, one byte a character, as the printers take their text.
 */
public class Cp866 extends Charset {
    /**
     * Encoding and decoding are delegated to the platform's IBM866. This class only supplies its
     * own name.
     */
    private static final Charset IBM866 = Charset.forName("IBM866");

    public Cp866() {
        this("x-cp866");
    }

    /**
     * Lets a subclass register the same table under another name. No aliases are given.
     */
    protected Cp866(String name) {
        super(name, null);
    }

    @Override
    public boolean contains(Charset cs) {
        return IBM866.contains(cs);
    }

    @Override
    public CharsetDecoder newDecoder() {
        return IBM866.newDecoder();
    }

    @Override
    public CharsetEncoder newEncoder() {
        return IBM866.newEncoder();
    }
}
