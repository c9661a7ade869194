/*
 * Checks that pickupHeader keeps 108 bytes, each being the low nibble of raw byte i + 2 followed
 * by the high nibble of byte i + 3, so 0x4A, 0xB3 give 0xAB.
 */
package com.norbetix.util.QRCode;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class DoubutunoQRDecoderTest {

	@Test
	public void pickupHeaderJoinsTheNibblesBehindTheCount() {
		byte[] raw = new byte[111];
		raw[2] = 0x4A;
		raw[3] = (byte) 0xB3;
		raw[4] = (byte) 0xF0;
		raw[110] = 0x70;
		byte[] header = new DoubutunoQRDecoder(null).pickupHeader(raw);
		assertEquals(108, header.length);
		assertEquals((byte) 0xAB, header[0]);
		assertEquals(0x3F, header[1]);
		assertEquals(0x07, header[107]);
	}
}
