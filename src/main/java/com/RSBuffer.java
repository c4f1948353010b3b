/*
 * Wraps a Netty ChannelBuffer to encode and decode a game network protocol's field formats: packet
 * headers with one- or two-byte ids, packets whose length is patched in after the body, bytes
 * shifted by 128 or negated, integers in big-endian, little-endian and two mixed byte orders,
 * variable-width smart numbers, zero-terminated strings and bit-packed fields. Byte writes advance
 * the buffer's writer index and reads its reader index. A variable-size packet needs writeVarByte
 * or writeVarShort after its id and endPacket after its body, and writeBits calls must sit between
 * initBitAccess and finishBitAccess, which convert between byte and bit positions.
 */
package com;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.DynamicChannelBuffer;

public class RSBuffer {
	private ChannelBuffer buffer;
	private int bitPosition;
	/**
	 * Entry i has the low i bits set, so BIT_MASK[0] is 0 and BIT_MASK[3] is 7.
	 */
	private final static int[] BIT_MASK = new int[32];
	private int varSizeType, varSizePos;
	
	static {
		for (int i = 0; i < BIT_MASK.length; i++) {
			BIT_MASK[i] = (1 << i) - 1;
		}
	}
	
	public RSBuffer() {
		buffer = new DynamicChannelBuffer(32);
	}
	
	public RSBuffer(ChannelBuffer back) {
		buffer = back;
		// Only the read position is reset; the writer index of the given buffer is kept, so its
		// existing bytes stay readable.
		buffer.readerIndex(0);
	}
	
	public RSBuffer(byte[] data) {
		buffer = new DynamicChannelBuffer(data.length);
		// Copies straight into the backing array, then sets the writer index so all copied bytes
		// count as readable.
		System.arraycopy(data, 0, buffer.array(), 0, data.length);
		buffer.readerIndex(0);
		buffer.writerIndex(data.length);
	}
	
	public RSBuffer(int estimatedSize) {
		buffer = new DynamicChannelBuffer(estimatedSize);
	}
	
	public RSBuffer writePacket(int packetId) {
		// Ids from 128 up take two bytes, the high byte plus 128 first: 300 becomes 129 then 44.
		if (packetId < 128)	{
			buffer.writeByte(packetId);
		} else {
			buffer.writeByte((packetId >> 8) + 128);
			buffer.writeByte(packetId & 0xFF);
		}
		return this;
	}
	
	public RSBuffer writeVarByte() {
		varSizeType = -1;
		// Only one pending length is tracked, so a second call before endPacket replaces the first
		// placeholder.
		varSizePos = buffer.writerIndex();
		buffer.writeByte(0);
		return this;
	}
	
	public RSBuffer writeVarShort() {
		varSizeType = -2;
		varSizePos = buffer.writerIndex();
		buffer.writeShort(0);
		return this;
	}
	
	public RSBuffer endPacket() {
		// The length counts the bytes after the placeholder: a one-byte placeholder at index 1
		// with the writer at 6 stores 4.
		if (varSizeType == -1) {
			buffer.setByte(varSizePos, buffer.writerIndex() - varSizePos - 1);
		} else if (varSizeType == -2) {
			buffer.setShort(varSizePos, buffer.writerIndex() - varSizePos - 2);
		}
		return this;
	}
	
	public RSBuffer write128Byte(int b) {
		// Only the low 8 bits are written: 5 gives 123, and 200, a signed byte of -56, gives 184.
		buffer.writeByte(128 - (byte) b);
		return this;
	}
	
	public RSBuffer writeByte128(int b) {
		// Truncated to the low byte, so 5 is sent as 133.
		buffer.writeByte(b - 128);
		return this;
	}
	
	public RSBuffer writeByte(int b) {
		buffer.writeByte(b);
		return this;
	}
	
	public RSBuffer writeNegativeByte(int b) {
		buffer.writeByte(-b);
		return this;
	}
	
	public void writeShort(int i) {
	    writeByte(i >> 8);
	    writeByte(i);
	}

	public void writeSmart(int value) {
	    // Values of 128 and up go out as two bytes with the top bit set, so 200 becomes 0x80C8;
	    // readSmart and readUnsignedSmart undo this.
	    if (value >= 128)
	        writeShort(value + 32768);
	    else {
	        writeByte(value);
	    }
	}
	
	public RSBuffer writeTriByte(int value) {
		buffer.writeByte(value >> 16);
		buffer.writeByte(value >> 8);
		buffer.writeByte(value);
		return this;
	}
	
	  public RSBuffer writeShort128(int b) {
		buffer.writeByte(b >> 8);
		buffer.writeByte(b + 128);
		return this;
	}
	public RSBuffer writeShortLE128(int b) {
		// Low byte plus 128 comes first, then the plain high byte.
		buffer.writeByte((b & 255) + 128);
		buffer.writeByte(b >> 8);
		return this;
	}
	
	public RSBuffer writeShortLE(int b) {
		buffer.writeByte(b);
		buffer.writeByte(b >> 8);
		return this;
	}
	
	public RSBuffer writeTriByteLE(int value) {
		buffer.writeByte(value);
		buffer.writeByte(value >> 8);
		buffer.writeByte(value >> 16);
		return this;
	}
	
	public RSBuffer writeInteger(int i) {
		buffer.writeByte(i >> 24);
		buffer.writeByte(i >> 16);
		buffer.writeByte(i >> 8);
		buffer.writeByte(i);
		return this;
	}
	
	public RSBuffer writeIntegerLE(int i) {
	    buffer.writeByte(i);
	    buffer.writeByte(i >> 8);
	    buffer.writeByte(i >> 16);
	    buffer.writeByte(i >> 24);
	    return this;
	}
	 
	/**
	 * Byte order is bits 16-23, 24-31, 0-7, 8-15; readIntegerV2 reverses it.
	 */
	public RSBuffer writeIntegerV2(int i) {
	    buffer.writeByte(i >> 16);
	    buffer.writeByte(i >> 24);
	    buffer.writeByte(i);
	    buffer.writeByte(i >> 8);
	    return this;
	}
	
	public RSBuffer writeIntegerV1(int i) {
		// Byte order is bits 8-15, 0-7, 24-31, 16-23; readIntegerV1 reverses it.
		buffer.writeByte(i >> 8);
		buffer.writeByte(i );
		buffer.writeByte(i >> 24);
		buffer.writeByte(i >> 16);
		return this;
	}

	public RSBuffer writeBigSmart(int id) {
		// Subtracting MAX_VALUE + 1 sets bit 31, marking the four-byte form: 40000 becomes
		// 0x80009C40. Negative ids are written as 32767, which readBigSmart returns as -1.
		if (id >= 32767)
			writeInteger(id - Integer.MAX_VALUE - 1);
		else
			writeShort(id >= 0 ? id : 32767);
		return this;
	}

	public byte readByte() {
		return buffer.readByte();
	}
	
	public int read128Byte() {
	    return buffer.readByte() - 128;
	}
	
	public short readUnsignedByte() {
		return buffer.readUnsignedByte();
	}
	
	public short readShort() {
		return buffer.readShort();
	}
	
	public int readShortLE() {
	    return buffer.readUnsignedByte() | (buffer.readUnsignedByte() << 8);
	}
	
	public int readShortLE128() {
	    // Addition binds before the mask, so the low byte is (byte + 128) & 0xff.
	    return (buffer.readUnsignedByte() + 128 & 0xff) | (buffer.readUnsignedByte() << 8);
	}
	
	public int read128ShortLE() {
	    // The high byte is read signed, so high bytes of 128 or more give a negative result.
	    return (256 + (buffer.readByte() + 128) & 0xFF) | (buffer.readByte() << 8);
	}
	
	public int readUnsignedShort() {
		return buffer.readUnsignedShort();
	}
	
	public int getReadPos() {
		return buffer.readerIndex();
	}
	
	public int getWritePos() {
		return buffer.writerIndex();
	}
	
	public ChannelBuffer get() {
		return buffer;
	}
	
	public RSBuffer writeCString(String s) {
		// getBytes uses the platform default charset.
		buffer.writeBytes(s.getBytes());
		buffer.writeByte(0);
		return this;
	}
	
	public RSBuffer writeJagString(String s) {
		// The leading zero byte is what readJagString skips.
		buffer.writeByte(0);
		buffer.writeBytes(s.getBytes());
		buffer.writeByte(0);
		return this;
	}
	
	public int readInteger() {
		return buffer.readInt();
	}
	 
	public int readIntegerV2() {
	    return (buffer.readUnsignedByte()) << 16 | (buffer.readUnsignedByte() << 24) | (buffer.readUnsignedByte()) | (buffer.readUnsignedByte() << 8);
	}
	 
	public int readIntegerV1() {
	    return (buffer.readUnsignedByte() << 8) | (buffer.readUnsignedByte() << 0) | (buffer.readUnsignedByte() << 24) | (buffer.readUnsignedByte() << 16);
	}
	
	public int readIntegerLE() {
	    return (buffer.readUnsignedByte()) | (buffer.readUnsignedByte() << 8) | (buffer.readUnsignedByte() << 16) | (buffer.readUnsignedByte() << 24);
	}
	
	 public int readUnsignedSmart() {
		 // Peeks at the first byte without consuming it to choose the one- or two-byte form.
		 final int peek = 0xFF & buffer.getByte(buffer.readerIndex());
	     if(peek >= 128)
	            return -32768 + this.readUnsignedShort();
	     return this.readUnsignedByte();
	 }
	 
	 public int readSmart() {
		 final int smart = buffer.getByte(buffer.readerIndex()) & 0xFF;
	        if (smart < 128) {
	            return readUnsignedByte();
	        }
	        return readUnsignedShort() - 32768;
	 }
	 
	 public String readCString() {
		 String string = "";
		 int b;
		 // Bytes are read signed, so values above 127 become chars from 0xFF80 up; with no zero
		 // byte the read runs past the readable bytes and Netty throws.
		 while((b = this.readByte()) != 0)
			 string += (char)b;
		 return string;
	 }
	 
	 public void initBitAccess() {
		 // Bit writing starts at the end of the bytes already written.
		 bitPosition = buffer.writerIndex() * 8;
	 }
	 
	 public void finishBitAccess() {
		 // Rounds up to whole bytes: a bit position of 13 gives a writer index of 2.
		 buffer.writerIndex((bitPosition + 7) / 8);
	 }
	 
	 public int getBitPos(int amount) {
		 // Returns amount bytes expressed in bits minus the current bit position: amount 3 at bit
		 // 20 gives 4.
		 return 8 * amount - bitPosition;
	 }
	 
	 // Writes the lowest numBits of value at the current bit position, most significant bit first.
	 public void writeBits(int numBits, int value) {
	        int bytePos = bitPosition >> 3;
	        // Counts the free bits left in the current byte: bit position 13 gives byte 1 with 3
	        // bits free.
	        int bitOffset = 8 - (bitPosition & 7);
	        bitPosition += numBits;
	 
	        // Each pass fills the rest of a byte with the highest remaining bits of value; the
	        // writer index is moved to bytePos before ensureWritableBytes so the buffer grows to
	        // cover that byte. Writing 5 bits at bit 13 puts value >> 2 in byte 1's low 3 bits,
	        // then the last 2 bits go to the top of byte 2.
	        for (; numBits > bitOffset; bitOffset = 8) {
	        	buffer.writerIndex(bytePos);
	        	buffer.ensureWritableBytes(1);
	        	buffer.setByte(bytePos, buffer.getByte(bytePos) & ~BIT_MASK[bitOffset]);
	        	buffer.setByte(bytePos,  buffer.getByte(bytePos) | (value >> (numBits - bitOffset)) & BIT_MASK[bitOffset]);
	            buffer.writerIndex(bytePos);
	        	buffer.ensureWritableBytes(1);
	        	buffer.writerIndex(bytePos++);
	 
	            numBits -= bitOffset;
	        }
	        buffer.writerIndex(bytePos);
	        buffer.ensureWritableBytes(1);
	 
	        // When the bits left exactly fill the byte's free space, they need no shift.
	        if (numBits == bitOffset) {
	        	buffer.setByte(bytePos, buffer.getByte(bytePos) & ~BIT_MASK[bitOffset]);
	        	buffer.setByte(bytePos, buffer.getByte(bytePos) |  (value & BIT_MASK[bitOffset]));
	        } else {
	        	buffer.setByte(bytePos,  buffer.getByte(bytePos) & ~(BIT_MASK[numBits] << (bitOffset - numBits)));
	        	buffer.setByte(bytePos, buffer.getByte(bytePos) |  (value & BIT_MASK[numBits]) << (bitOffset - numBits));
	        }
	    }
	 
	    // Sums consecutive smarts, where each 32767 means another smart follows.
	    public int readShitloadOfSmarts() {
	        int offset = 0;
	        // Each 32767 adds 32767 and reads on: 32767 then 5 gives 32772.
	        int value = readSmart();
	        while (value == 32767) {
	            value = readSmart();
	            offset += 32767;
	        }
	        offset += value;
	        return offset;
	    }

	    public int readBigSmart() {
	    	// A set top bit in the first byte marks the four-byte form, and the mask clears that
	    	// bit again.
	    	if (buffer.getByte(buffer.readerIndex()) < 0)
	    		return readInteger() & 0x7fffffff;
	    	int val = readUnsignedShort();
	    	if (32767 == val)
	    		return -1;
	    	return val;
	    }
	    
	 public int readSignedSmart() {
        final int i = (buffer.getByte(buffer.readerIndex()) & 0xff);
        // One byte gives -64 to 63 and two bytes give -16384 to 16383.
        if (i < 128) {
            return readUnsignedByte() - 64;
        }
        return readUnsignedShort() - 49152;
   	 }
	 
	    public int readTriByte() {
	    	return ((buffer.readUnsignedByte()) << 16 | (buffer.readUnsignedByte()) << 8 | buffer.readUnsignedByte());
	    }
	    
	    public long readLong() {
	    	long l1 = (readInteger() & 0xffffffffL);
	    	long l2 = (readInteger() & 0xffffffffL);
	    	// Reads a big-endian 64-bit value; masking stops the low half from sign-extending.
	    	return l2 + (l1 << 32);
	    }
	    
	    public int readShort128() {
			// High byte first, then the low byte minus 128.
			return((buffer.readUnsignedByte() << 8) | (buffer.readByte() - 128 & 0xff));
		}
	    
	    public int read128Short128() {
	    	// The high byte minus 128 is shifted, so the result can be negative.
	    	return((buffer.readUnsignedByte() - 128 << 8) | (buffer.readByte() & 0xFF));
	    }
	    
	    public int readNegativeByte() {
	    	return -buffer.readByte();
	    }
	    
	    public String readJagString() {
	    	// Skips the leading byte that writeJagString puts before the text.
	    	buffer.readByte();
	    	return readCString();
	    }
}
