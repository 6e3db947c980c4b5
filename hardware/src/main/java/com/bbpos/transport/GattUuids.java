/*
 * Holds the acknowledgement characteristic's UUID, derived by name from a fixed string, so every
 * run gets the same value.
 */
package com.bbpos.transport;

import java.util.UUID;

/**
 * The reader's GATT characteristics.
 */
final class GattUuids {
	static final UUID ACK_CHARACTERISTIC = UUID.nameUUIDFromBytes("com.bbpos.transport.ack".getBytes());
}
