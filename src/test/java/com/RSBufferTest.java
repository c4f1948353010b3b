/*
 * Checks RSBuffer's readers against hand-written bytes, its writers by reading their output back,
 * packet framing with opcode and length fields, and bit writing across byte borders. bytes turns
 * int literals into a byte array, and written copies what a buffer holds from 0 up to its write
 * position.
 */
package com;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class RSBufferTest {
	private static byte[] bytes(int... values) {
		byte[] bytes = new byte[values.length];
		for(int i = 0; i < values.length; i++) {
			bytes[i] = (byte) values[i];
		}
		return bytes;
	}

	private static byte[] written(RSBuffer buffer) {
		byte[] bytes = new byte[buffer.getWritePos()];
		buffer.get().getBytes(0, bytes);
		return bytes;
	}

	@Test
	public void readsValuesFromBytes() {
		RSBuffer buffer = new RSBuffer(bytes(0xff, 0xff, 0xff, 0xfe, 0xff, 0xfe, 0x34, 0x12,
				1, 2, 3, 4, 4, 3, 2, 1, 3, 4, 1, 2, 2, 1, 4, 3,
				0x05, 0x80, 0xc8, 0x80, 0xc8, 0xff, 0xff, 0x05,
				0x00, 0x10, 0x7f, 0xff, 0x80, 0x00, 0x9c, 0x40,
				0x40, 0x00, 0xc0, 0x00, 0x80, 0x00,
				1, 2, 3, 0, 0, 0, 1, 0xff, 0xff, 0xff, 0xff, 'a', 'b', 'c', 0));
		assertEquals(-1, buffer.readByte());
		assertEquals(255, buffer.readUnsignedByte());
		assertEquals(-2, buffer.readShort());
		assertEquals(65534, buffer.readUnsignedShort());
		assertEquals(0x1234, buffer.readShortLE());
		assertEquals(0x01020304, buffer.readInteger());
		assertEquals(0x01020304, buffer.readIntegerLE());
		// Bytes 3 4 1 2 and then 2 1 4 3 both give 0x01020304, so V1 and V2 take the four bytes in
		// these two mixed orders.
		assertEquals(0x01020304, buffer.readIntegerV1());
		assertEquals(0x01020304, buffer.readIntegerV2());
		assertEquals(5, buffer.readSmart());
		// 0x80 0xc8 has the top bit of its first byte set and takes two bytes: 0x80c8 less 0x8000
		// is 200.
		assertEquals(200, buffer.readSmart());
		assertEquals(200, buffer.readUnsignedSmart());
		// 0xff 0xff gives 32767, which makes the reader add the next smart, 5.
		assertEquals(32767 + 5, buffer.readShitloadOfSmarts());
		assertEquals(16, buffer.readBigSmart());
		// 0x7fff reads as -1 rather than 32767; 0x80 0x00 0x9c 0x40 has its top bit set, so four
		// bytes give 0x9c40 = 40000.
		assertEquals(-1, buffer.readBigSmart());
		assertEquals(40000, buffer.readBigSmart());
		assertEquals(0, buffer.readSignedSmart());
		// One byte is offset by 64 (0x40 gives 0, 0x00 gives -64), and two bytes by 49152 (0xc000
		// gives 0, 0x8000 gives -16384).
		assertEquals(-64, buffer.readSignedSmart());
		assertEquals(0, buffer.readSignedSmart());
		assertEquals(-16384, buffer.readSignedSmart());
		assertEquals(0x010203, buffer.readTriByte());
		assertEquals(0x1ffffffffL, buffer.readLong());
		assertEquals("abc", buffer.readCString());
		// Every byte has been read, so a buffer wrapping an array must report the array length as
		// its write position.
		assertEquals(buffer.getWritePos(), buffer.getReadPos());
	}

	@Test
	public void writesValuesIntoAGrowingBufferAndReadsThemBack() {
		RSBuffer buffer = new RSBuffer();
		buffer.writeByte(-5);
		buffer.writeShort(-300);
		buffer.writeShort128(0x1234);
		buffer.writeShortLE128(5);
		buffer.writeShortLE128(0x1234);
		buffer.writeShortLE(0x1234);
		buffer.writeTriByte(0x123456);
		buffer.writeInteger(-123456789);
		buffer.writeIntegerLE(-123456789);
		buffer.writeIntegerV1(-123456789);
		buffer.writeIntegerV2(-123456789);
		buffer.writeSmart(5);
		buffer.writeSmart(200);
		buffer.writeBigSmart(100);
		buffer.writeBigSmart(40000);
		buffer.writeBigSmart(-1);
		buffer.writeCString("name");
		buffer.writeJagString("text");
		RSBuffer read = new RSBuffer(written(buffer));
		assertEquals(-5, read.readByte());
		assertEquals(-300, read.readShort());
		assertEquals(0x1234, read.readShort128());
		assertEquals(5, read.readShortLE128());
		assertEquals(0x1234, read.readShortLE128());
		assertEquals(0x1234, read.readShortLE());
		assertEquals(0x123456, read.readTriByte());
		assertEquals(-123456789, read.readInteger());
		assertEquals(-123456789, read.readIntegerLE());
		assertEquals(-123456789, read.readIntegerV1());
		assertEquals(-123456789, read.readIntegerV2());
		assertEquals(5, read.readSmart());
		assertEquals(200, read.readSmart());
		assertEquals(100, read.readBigSmart());
		assertEquals(40000, read.readBigSmart());
		assertEquals(-1, read.readBigSmart());
		assertEquals("name", read.readCString());
		assertEquals("text", read.readJagString());
		// Reading stops exactly where writing ended, so each writer and its reader agree on byte
		// width.
		assertEquals(buffer.getWritePos(), read.getReadPos());
	}

	@Test
	public void framesPackets() {
		RSBuffer buffer = new RSBuffer(4);
		buffer.writePacket(5).writePacket(300).writeVarByte().writeByte(1).writeByte(2).writeByte(3).endPacket();
		// Opcode 300 takes two bytes: 300 >> 8 with the top bit set gives 0x81, then 300 & 0xff
		// gives 0x2c. endPacket then fills the size byte after them with the 3 body bytes.
		assertArrayEquals(bytes(5, 129, 44, 3, 1, 2, 3), written(buffer));
		RSBuffer large = new RSBuffer().writePacket(7).writeVarShort();
		for(int i = 0; i < 300; i++) {
			large.writeByte(i);
		}
		large.endPacket();
		// One opcode byte, a two-byte length and 300 body bytes make 303.
		assertEquals(303, large.getWritePos());
		RSBuffer read = new RSBuffer(large.get());
		assertEquals(7, read.readUnsignedByte());
		assertEquals(300, read.readUnsignedShort());
	}

	@Test
	public void writesBitsAcrossByteBorders() {
		RSBuffer buffer = new RSBuffer(1);
		buffer.writeByte(0xaa);
		buffer.initBitAccess();
		buffer.writeBits(3, 5);
		buffer.writeBits(10, 0x3ff);
		buffer.writeBits(8, 0x81);
		buffer.finishBitAccess();
		// The 21 bits written round up to three bytes, so 0x55 lands in the fifth byte.
		buffer.writeByte(0x55);
		// 101 1111111111 10000001, then 3 bits of padding
		assertArrayEquals(bytes(0xaa, 0xbf, 0xfc, 0x08, 0x55), written(buffer));
	}
}
