/*
 * Decodes one NPC definition from a cache file into public fields and keeps each successful decode
 * in a shared static map. get returns a map hit or constructs a new instance; the constructor
 * reads the file, runs the opcode loop and, only when the file had bytes and decoding completed,
 * marks the instance loaded and caches it. Decoding reads a stream of one-byte opcodes, each
 * followed by its own payload, until opcode 0. printFields and getValue dump every instance field
 * through reflection, and main decodes a single id that way.
 */
package com;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;

import nl.bartpelle.dawnguard.DataStore;

public class NPCDefinition {

	/**
	 * Keyed by id; holds only definitions that decoded fully, so a failed or empty id is read
	 * again on every get.
	 */
	private static final ConcurrentHashMap<Integer, NPCDefinition> stored = new ConcurrentHashMap<Integer, NPCDefinition>();

	public int[] op160Values;
	public HashMap<Integer, Object> params;
	public int op138Value;
	public byte op181Byte;
	/**
	 * Default when no opcode 2 appears; it is the four-letter text, not a null reference.
	 */
	public String name = "null";
	public int size = 1;
	public int op163Value;
	public int[] headModels;
	int[][] modelTranslations;
	public boolean op169Flag = true;
	public int[] models;
	public int op168Value;
	byte[] recolorPalette;
	public int op142Value;
	public short[] retextureDst;
	public byte[] recolorIndices;
	public short[] op102Indices;
	byte op155ByteA;
	public byte op158Mode;
	byte op155ByteC;
	byte op155ByteD;
	public int op134ValueC;
	int[] op170Values;
	public int op137Value;
	public int op123Value;
	public int combat;
	public boolean op93Flag = true;
	int op101Value;
	public boolean op99Flag;
	short[] recolorSrc;
	public boolean op141Flag;
	int op100Value;
	public byte op114ByteA;
	public int[] op102Ids;
	public boolean op143Flag;
	public int op103Value;
	public int[] morphIds;
	int morphVarbit;
	int morphVarp;
	public boolean op107Flag = true;
	public boolean op109Flag = true;
	public boolean op111Flag = true;
	public short op113ShortA;
	public short op113ShortB;
	short[] retextureSrc;
	public byte op114ByteB;
	public short op181Short;
	int op98Value;
	public int unusedValue;
	byte op155ByteB;
	public int op134ValueB;
	public int op134ValueA;
	public int op134ValueD;
	public int op134ValueE;
	public int op140Value;
	public short[] recolorDst;
	/**
	 * Five slots filled by opcodes 30 to 34 and 150 to 154; a slot set by neither stays null.
	 */
	public String[] actions = new String[5];
	/**
	 * Stays -1 when the stream has no opcode 127.
	 */
	public int renderanim = -1;
	public byte op119Byte;
	public byte[] retextureIndices;
	public int op164ValueA;
	public int op164ValueB;
	public int op165Value;
	int op97Value;
	public int op180Value;
	public boolean op182Flag;
	/**
	 * Set only after a nonempty file decodes without throwing.
	 */
	public boolean loaded;

	/**
	 * A hit returns the shared instance, so repeated ids give the same object; a miss always
	 * builds a new one, which caches itself only if it loads.
	 */
	public static NPCDefinition get(DataStore cache, int id) {
		NPCDefinition cached = stored.get(id);
		if(cached != null) {
			return cached;
		}
		return new NPCDefinition(cache, id);
	}

	/**
	 * Example: id 17146 reads index 18, archive 17146 >> 7 = 133, file 17146 & 0x7f = 122. Any
	 * exception, including one thrown mid-decode, is printed and leaves loaded false with the
	 * fields partly set.
	 */
	public NPCDefinition(DataStore cache, int id) {
		try {
			// definitions are grouped 128 per archive
			byte[] data = cache.getFileDirect(18, id >> 7, id & 0x7f);
			// A null or empty file leaves every field at its default and loaded false.
			if(data != null && data.length > 0) {
				decode(new RSBuffer(data));
				loaded = true;
				stored.put(id, this);
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	private void decode(RSBuffer buffer) {
		while(true) {
			// Opcodes are read one after another from the buffer's current position; 0 ends the
			// definition.
			int op = buffer.readUnsignedByte();
			if(op == 0) {
				return;
			}
			decode(buffer, op);
		}
	}

	/**
	 * An opcode with no branch here reads no payload, so the byte after it is taken as the next
	 * opcode.
	 */
	private void decode(RSBuffer buffer, int opcode) {
		if(opcode == 1) {
			int count = buffer.readUnsignedByte();
			models = new int[count];
			for(int i = 0; i < count; i++) {
				models[i] = buffer.readBigSmart();
			}
		} else if(opcode == 2) {
			name = buffer.readCString();
		} else if(opcode == 12) {
			size = buffer.readUnsignedByte();
		} else if(opcode >= 30 && opcode < 35) {
			actions[opcode - 30] = buffer.readCString();
		} else if(opcode == 40) {
			// Pairs are read interleaved, source then destination, one pair per count.
			int count = buffer.readUnsignedByte();
			recolorSrc = new short[count];
			recolorDst = new short[count];
			for(int i = 0; i < count; i++) {
				recolorSrc[i] = (short) buffer.readUnsignedShort();
				recolorDst[i] = (short) buffer.readUnsignedShort();
			}
		} else if(opcode == 41) {
			int count = buffer.readUnsignedByte();
			retextureSrc = new short[count];
			retextureDst = new short[count];
			for(int i = 0; i < count; i++) {
				retextureSrc[i] = (short) buffer.readUnsignedShort();
				retextureDst[i] = (short) buffer.readUnsignedShort();
			}
		} else if(opcode == 42) {
			int count = buffer.readUnsignedByte();
			recolorPalette = new byte[count];
			for(int i = 0; i < count; i++) {
				recolorPalette[i] = buffer.readByte();
			}
		} else if(opcode == 44) {
			// The unsigned short is a bitmask turned into per-bit slot numbers by
			// readBitmaskIndices.
			recolorIndices = readBitmaskIndices(buffer.readUnsignedShort());
		} else if(opcode == 45) {
			retextureIndices = readBitmaskIndices(buffer.readUnsignedShort());
		} else if(opcode == 60) {
			int count = buffer.readUnsignedByte();
			headModels = new int[count];
			for(int i = 0; i < count; i++) {
				headModels[i] = buffer.readBigSmart();
			}
		} else if(opcode == 93) {
			op93Flag = false;
		} else if(opcode == 95) {
			combat = buffer.readUnsignedShort();
		} else if(opcode == 97) {
			op97Value = buffer.readUnsignedShort();
		} else if(opcode == 98) {
			op98Value = buffer.readUnsignedShort();
		} else if(opcode == 99) {
			op99Flag = true;
		} else if(opcode == 100) {
			op100Value = buffer.readByte();
		} else if(opcode == 101) {
			op101Value = buffer.readByte();
		} else if(opcode == 102) {
			// count is the bit length of the mask, so leading zero bits take no slots. Example:
			// mask 5 (binary 101) gives count 3; slots 0 and 2 each read an id and a signed smart,
			// while slot 1 gets -1 in both arrays and consumes no bytes.
			int mask = buffer.readUnsignedByte();
			int count = 0;
			for(int bits = mask; bits != 0; bits >>= 1) {
				count++;
			}
			op102Ids = new int[count];
			op102Indices = new short[count];
			for(int i = 0; i < count; i++) {
				if((mask & 1 << i) == 0) {
					op102Ids[i] = -1;
					op102Indices[i] = -1;
				} else {
					op102Ids[i] = buffer.readBigSmart();
					op102Indices[i] = (short) buffer.readSignedSmart();
				}
			}
		} else if(opcode == 103) {
			op103Value = buffer.readUnsignedShort();
		} else if(opcode == 106 || opcode == 118) {
			// 65535 in any of these unsigned shorts marks an absent value and becomes -1.
			morphVarbit = buffer.readUnsignedShort();
			if(morphVarbit == 65535) {
				morphVarbit = -1;
			}
			morphVarp = buffer.readUnsignedShort();
			if(morphVarp == 65535) {
				morphVarp = -1;
			}
			int defaultMorph = -1;
			if(opcode == 118) {
				defaultMorph = buffer.readUnsignedShort();
				if(defaultMorph == 65535) {
					defaultMorph = -1;
				}
			}
			// morphIds holds count + 2 entries: count + 1 ids read here, then the default morph in
			// the last slot, which stays -1 for opcode 106. Example: count 2 reads ids into slots
			// 0 to 2, and slot 3 gets the default.
			int count = buffer.readUnsignedByte();
			morphIds = new int[2 + count];
			for(int i = 0; i <= count; i++) {
				morphIds[i] = buffer.readUnsignedShort();
				if(morphIds[i] == 65535) {
					morphIds[i] = -1;
				}
			}
			morphIds[count + 1] = defaultMorph;
		} else if(opcode == 107) {
			op107Flag = false;
		} else if(opcode == 109) {
			op109Flag = false;
		} else if(opcode == 111) {
			op111Flag = false;
		} else if(opcode == 113) {
			op113ShortA = (short) buffer.readUnsignedShort();
			op113ShortB = (short) buffer.readUnsignedShort();
		} else if(opcode == 114) {
			op114ByteA = buffer.readByte();
			op114ByteB = buffer.readByte();
		} else if(opcode == 119) {
			op119Byte = buffer.readByte();
		} else if(opcode == 121) {
			// Sized from models, so opcode 1 must come earlier in the stream; otherwise models is
			// null and the throw ends decoding in the constructor's catch. Each entry names a
			// model index and gets three signed bytes; models without an entry stay null.
			modelTranslations = new int[models.length][];
			int count = buffer.readUnsignedByte();
			for(int i = 0; i < count; i++) {
				int modelIndex = buffer.readUnsignedByte();
				int[] translation = modelTranslations[modelIndex] = new int[3];
				translation[0] = buffer.readByte();
				translation[1] = buffer.readByte();
				translation[2] = buffer.readByte();
			}
		} else if(opcode == 123) {
			op123Value = buffer.readUnsignedShort();
		} else if(opcode == 125) {
			// The payload is read and dropped only to keep the stream aligned for the next opcode.
			buffer.readByte();
		} else if(opcode == 127) {
			renderanim = buffer.readUnsignedShort();
		} else if(opcode == 128) {
			buffer.readUnsignedByte();
		} else if(opcode == 134) {
			op134ValueA = buffer.readUnsignedShort();
			if(op134ValueA == 65535) {
				op134ValueA = -1;
			}
			op134ValueB = buffer.readUnsignedShort();
			if(op134ValueB == 65535) {
				op134ValueB = -1;
			}
			op134ValueC = buffer.readUnsignedShort();
			if(op134ValueC == 65535) {
				op134ValueC = -1;
			}
			op134ValueD = buffer.readUnsignedShort();
			if(op134ValueD == 65535) {
				op134ValueD = -1;
			}
			// Unlike the four shorts before it, this byte has no 65535 mapping.
			op134ValueE = buffer.readUnsignedByte();
		} else if(opcode == 135 || opcode == 136) {
			// Both opcodes carry a byte and a short that are read and discarded.
			buffer.readUnsignedByte();
			buffer.readUnsignedShort();
		} else if(opcode == 137) {
			op137Value = buffer.readUnsignedShort();
		} else if(opcode == 138) {
			op138Value = buffer.readBigSmart();
		} else if(opcode == 140) {
			op140Value = buffer.readUnsignedByte();
		} else if(opcode == 141) {
			op141Flag = true;
		} else if(opcode == 142) {
			op142Value = buffer.readUnsignedShort();
		} else if(opcode == 143) {
			op143Flag = true;
		} else if(opcode >= 150 && opcode < 155) {
			// These write the same action slots as 30 to 34, so whichever opcode comes later in
			// the stream wins.
			actions[opcode - 150] = buffer.readCString();
		} else if(opcode == 155) {
			op155ByteA = buffer.readByte();
			op155ByteB = buffer.readByte();
			op155ByteC = buffer.readByte();
			op155ByteD = buffer.readByte();
		} else if(opcode == 158) {
			// 158 and 159 share one field, so the later of the two decides it; with neither
			// present it stays 0.
			op158Mode = 1;
		} else if(opcode == 159) {
			op158Mode = 0;
		} else if(opcode == 160) {
			int count = buffer.readUnsignedByte();
			op160Values = new int[count];
			for(int i = 0; i < count; i++) {
				op160Values[i] = buffer.readUnsignedShort();
			}
		} else if(opcode == 162) {
			// no data
		} else if(opcode == 163) {
			op163Value = buffer.readUnsignedByte();
		} else if(opcode == 164) {
			op164ValueA = buffer.readUnsignedShort();
			op164ValueB = buffer.readUnsignedShort();
		} else if(opcode == 165) {
			op165Value = buffer.readUnsignedByte();
		} else if(opcode == 168) {
			op168Value = buffer.readUnsignedByte();
		} else if(opcode == 169) {
			op169Flag = false;
		} else if(opcode >= 170 && opcode < 176) {
			// The six slots are allocated on the first opcode in 170 to 175 and start at -1, so
			// slots never written stay -1. Example: opcode 172 writes slot 2.
			if(op170Values == null) {
				op170Values = new int[6];
				Arrays.fill(op170Values, -1);
			}
			int value = buffer.readUnsignedShort();
			if(value == 65535) {
				value = -1;
			}
			op170Values[opcode - 170] = value;
		} else if(opcode == 178) {
			// no data
		} else if(opcode == 179) {
			// Six four-byte integers are consumed and discarded.
			buffer.readInteger();
			buffer.readInteger();
			buffer.readInteger();
			buffer.readInteger();
			buffer.readInteger();
			buffer.readInteger();
		} else if(opcode == 180) {
			op180Value = buffer.readUnsignedByte();
		} else if(opcode == 181) {
			op181Short = (short) buffer.readUnsignedShort();
			op181Byte = (byte) buffer.readUnsignedByte();
		} else if(opcode == 182) {
			op182Flag = true;
		} else if(opcode == 249) {
			int count = buffer.readUnsignedByte();
			// The map is created once and reused, so several 249 blocks merge and a repeated key
			// keeps the last value read.
			if(params == null) {
				params = new HashMap<>();
			}
			for(int i = 0; i < count; i++) {
				// A type byte of 1 marks a string value, and any other value reads a four-byte
				// integer; keys are three bytes.
				boolean isString = buffer.readUnsignedByte() == 1;
				int key = buffer.readTriByte();
				if(isString) {
					params.put(key, buffer.readCString());
				} else {
					params.put(key, buffer.readInteger());
				}
			}
		}
	}

	// maps every set bit of the mask to its running index, unset bits to -1
	private static byte[] readBitmaskIndices(int mask) {
		// count is the bit length of mask. Example: mask 11 (binary 1011) gives count 4 and the
		// array [0, 1, -1, 2].
		int count = 0;
		for(int bits = mask; bits > 0; bits >>= 1) {
			count++;
		}
		byte[] indices = new byte[count];
		byte next = 0;
		for(int i = 0; i < count; i++) {
			if((mask & 1 << i) > 0) {
				indices[i] = next;
				next++;
			} else {
				indices[i] = -1;
			}
		}
		return indices;
	}

	public void printFields() {
		Field[] declaredFields = getClass().getDeclaredFields();
		// Prints every declared instance field; the static cache map is skipped.
		for(int i = 0; i < declaredFields.length; i++) {
			Field field = declaredFields[i];
			if(Modifier.isStatic(field.getModifiers())) {
				continue;
			}
			try {
				// A failure on one field is printed and the loop carries on with the next.
				System.out.println(field.getName() + ": " + getValue(field));
			} catch(Throwable e) {
				e.printStackTrace();
			}
		}
		System.out.println("-- end of " + getClass().getSimpleName() + " fields --");
	}

	private Object getValue(Field field) throws Throwable {
		// This is needed because several fields are package-private. Array types are formatted
		// through Arrays.toString, nested ones through Arrays.deepToString.
		field.setAccessible(true);
		Class<?> type = field.getType();
		if(type == int[][].class) {
			return Arrays.deepToString((int[][]) field.get(this));
		}
		if(type == int[].class) {
			return Arrays.toString((int[]) field.get(this));
		}
		if(type == byte[].class) {
			return Arrays.toString((byte[]) field.get(this));
		}
		if(type == short[].class) {
			return Arrays.toString((short[]) field.get(this));
		}
		if(type == double[].class) {
			return Arrays.toString((double[]) field.get(this));
		}
		if(type == float[].class) {
			return Arrays.toString((float[]) field.get(this));
		}
		if(type == String[].class) {
			return Arrays.toString((String[]) field.get(this));
		}
		if(type == Object[].class) {
			return Arrays.toString((Object[]) field.get(this));
		}
		// Other types, including primitives boxed by Field.get and the params map, are returned as
		// they are and printed through their own toString.
		return field.get(this);
	}

	public static void main(String[] args) {
		// Decodes id 17146 directly, bypassing get and the shared map, and prints its fields from
		// a fixed cache path.
		DataStore dataStore = new DataStore(new File("C:\\eocache\\data"));
		new NPCDefinition(dataStore, 17146).printFields();
	}
}
