/*
 * Stand-in for the Dawnguard cache library's index of a cache (see DataStore): the groups of one index,
 * as its reference table in index 255 lists them.
 */
package nl.bartpelle.dawnguard;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

public class Index {
	private final DataStore store;
	private final int id;
	// the file ids of each group, in id order
	private final Map<Integer, int[]> fileIds = new HashMap<>();
	private final Map<Integer, Container> containers = new HashMap<>();

	Index(DataStore store, int id, byte[] table) {
		this.store = store;
		this.id = id;
		if(table != null) {
			readTable(ByteBuffer.wrap(table));
		}
	}

	private void readTable(ByteBuffer buffer) {
		int protocol = buffer.get() & 0xff;
		if(protocol >= 6) {
			buffer.getInt();
		}
		int flags = buffer.get() & 0xff;
		boolean smart = protocol >= 7;
		int[] groups = new int[readCount(buffer, smart)];
		for(int i = 0, last = 0; i < groups.length; i++) {
			groups[i] = last += readCount(buffer, smart);
		}
		// skips the columns of names (flag 1), crc, hashes (flag 8), whirlpool (flag 2), sizes (flag 4) and version
		int skipped = 8 + ((flags & 1) != 0 ? 4 : 0) + ((flags & 8) != 0 ? 4 : 0) + ((flags & 2) != 0 ? 64 : 0) + ((flags & 4) != 0 ? 8 : 0);
		buffer.position(buffer.position() + skipped * groups.length);
		int[][] files = new int[groups.length][];
		for(int i = 0; i < groups.length; i++) {
			files[i] = new int[readCount(buffer, smart)];
		}
		for(int i = 0; i < groups.length; i++) {
			for(int j = 0, last = 0; j < files[i].length; j++) {
				files[i][j] = last += readCount(buffer, smart);
			}
			fileIds.put(groups[i], files[i]);
		}
	}

	// a u16, or a big smart from protocol 7 on
	private static int readCount(ByteBuffer buffer, boolean smart) {
		if(smart && buffer.get(buffer.position()) < 0) {
			return buffer.getInt() & 0x7fffffff;
		}
		return buffer.getShort() & 0xffff;
	}

	/**
	 * The group; one that the index lacks holds no files.
	 */
	public synchronized Container getContainer(int id) {
		return containers.computeIfAbsent(id, group -> new Container(store, this.id, group, fileIds.getOrDefault(group, new int[0])));
	}

	synchronized void clearMemory() {
		for(Container container : containers.values()) {
			container.clearMemory();
		}
	}
}
