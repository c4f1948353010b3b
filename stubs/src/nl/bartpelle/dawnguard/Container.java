/*
 * Stand-in for the Dawnguard cache library's container (see DataStore): one group of an index and its files.
 */
package nl.bartpelle.dawnguard;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class Container {
	private final DataStore store;
	private final int index;
	private final int id;
	private final int[] fileIds;
	private Map<Integer, byte[]> files;

	Container(DataStore store, int index, int id, int[] fileIds) {
		this.store = store;
		this.index = index;
		this.id = id;
		this.fileIds = fileIds;
	}

	/**
	 * Reads the group, splits it into its files and keeps them in memory until clearMemory.
	 */
	public synchronized void cacheAllFileData() {
		files = readFiles();
	}

	synchronized byte[] getFile(int file) {
		if(files != null) {
			return files.get(file);
		}
		if(Arrays.binarySearch(fileIds, file) < 0) {
			return null;
		}
		return readFiles().get(file);
	}

	synchronized void clearMemory() {
		files = null;
	}

	private Map<Integer, byte[]> readFiles() {
		Map<Integer, byte[]> read = new HashMap<>();
		byte[] data = fileIds.length == 0 ? null : store.read(index, id);
		if(data == null) {
			return read;
		}
		if(fileIds.length == 1) {
			read.put(fileIds[0], data);
			return read;
		}
		// [chunks of file data][size table: per chunk, a u32 delta per file][chunk count u8]
		int chunks = data[data.length - 1] & 0xff;
		ByteBuffer table = ByteBuffer.wrap(data);
		table.position(data.length - 1 - chunks * fileIds.length * 4);
		ByteArrayOutputStream[] pieces = new ByteArrayOutputStream[fileIds.length];
		for(int i = 0; i < pieces.length; i++) {
			pieces[i] = new ByteArrayOutputStream();
		}
		int position = 0;
		for(int chunk = 0; chunk < chunks; chunk++) {
			int size = 0;
			for(int i = 0; i < pieces.length; i++) {
				size += table.getInt();
				pieces[i].write(data, position, size);
				position += size;
			}
		}
		for(int i = 0; i < pieces.length; i++) {
			read.put(fileIds[i], pieces[i].toByteArray());
		}
		return read;
	}
}
