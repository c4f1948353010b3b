/*
 * Stand-in for the Dawnguard cache library, which no registry serves: a small reader of a cache folder in
 * the layout of shared/cache-format.md, with only what this project calls. It reads no LZMA-packed groups
 * and none of the newer single-file caches.
 */
package nl.bartpelle.dawnguard;

import java.io.ByteArrayInputStream;
import java.io.DataInput;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.io.SequenceInputStream;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.apache.commons.compress.compressors.bzip2.BZip2CompressorInputStream;

public class DataStore {
	private static final int SECTOR_SIZE = 520;
	private final File folder;
	private final RandomAccessFile data;
	private final Map<Integer, Index> indexes = new HashMap<>();

	public DataStore(File folder) {
		this.folder = folder;
		try {
			data = new RandomAccessFile(new File(folder, "main_file_cache.dat2"), "r");
		} catch(IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/**
	 * The index, its reference table (group id of index 255) read when first asked for. An index the
	 * cache lacks has no groups.
	 */
	public synchronized Index getIndex(int id) {
		Index index = indexes.get(id);
		if(index == null) {
			index = new Index(this, id, read(255, id));
			indexes.put(id, index);
		}
		return index;
	}

	/**
	 * The file's bytes, from memory when its container is cached, else from disk without keeping them;
	 * null when the index, group or file is absent.
	 */
	public byte[] getFileDirect(int index, int container, int file) {
		return getIndex(index).getContainer(container).getFile(file);
	}

	public synchronized void clearMemory() {
		for(Index index : indexes.values()) {
			index.clearMemory();
		}
	}

	/**
	 * The unpacked bytes of a group, from its chain of sectors; null when the index lacks it.
	 */
	byte[] read(int index, int group) {
		File idx = new File(folder, "main_file_cache.idx" + index);
		if(!idx.exists()) {
			return null;
		}
		try(RandomAccessFile in = new RandomAccessFile(idx, "r")) {
			if(6L * group + 6 > in.length()) {
				return null;
			}
			in.seek(6L * group);
			int size = readTriByte(in);
			int sector = readTriByte(in);
			if(size == 0) {
				return null;
			}
			byte[] packed = new byte[size];
			int header = group > 65535 ? 10 : 8;
			synchronized(data) {
				for(int pos = 0; pos < size; ) {
					// the header ends with the next sector (u24) and the index (u8)
					data.seek((long) sector * SECTOR_SIZE + header - 4);
					sector = readTriByte(data);
					data.skipBytes(1);
					int length = Math.min(size - pos, SECTOR_SIZE - header);
					data.readFully(packed, pos, length);
					pos += length;
				}
			}
			return unpack(packed);
		} catch(IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	private static int readTriByte(DataInput in) throws IOException {
		return in.readUnsignedByte() << 16 | in.readUnsignedShort();
	}

	private static byte[] unpack(byte[] packed) throws IOException {
		ByteBuffer buffer = ByteBuffer.wrap(packed);
		int compression = buffer.get() & 0xff;
		int length = buffer.getInt();
		if(compression == 0) {
			return Arrays.copyOfRange(packed, 5, 5 + length);
		}
		int unpackedLength = buffer.getInt();
		InputStream in = new ByteArrayInputStream(packed, 9, length);
		if(compression == 1) {
			// bzip2 data is stored without its header
			in = new BZip2CompressorInputStream(new SequenceInputStream(new ByteArrayInputStream("BZh1".getBytes()), in));
		} else if(compression == 2) {
			in = new GZIPInputStream(in);
		} else {
			throw new IOException("unsupported compression " + compression);
		}
		try(InputStream unpacked = in) {
			return unpacked.readNBytes(unpackedLength);
		}
	}
}
