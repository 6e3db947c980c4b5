package ru.valvovo.hardware.printer;

/**
 * Marker type with no members.
 */
public interface PrinterRequest {
}
