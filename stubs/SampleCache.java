/*
 * Writes the sample cache of stubs/cache, in the layout of shared/cache-format.md, for the stand-in of the
 * Dawnguard cache library and the tests: java stubs/SampleCache.java stubs/cache
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.GZIPOutputStream;

public class SampleCache {
	// index -> group -> file -> data
	private static final Map<Integer, TreeMap<Integer, TreeMap<Integer, byte[]>>> cache = new TreeMap<>();

	public static void main(String[] args) throws IOException {
		item(0, 1001, "Bronze sword");
		item(1, 1002, "Iron shield");
		item(2, 1003, "Lobster");
		item(300, 1004, "Oak logs");
		item(9000, 40000, "Mithril axe");
		npc(0, "Man", 2);
		npc(1, "Guard", 21);
		npc(5, "Banker", 0);
		npc(25000, "Ghost", 19);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeByte(1);
		out.writeByte(2);
		out.writeShort(2001);
		out.writeInt(0x80000000 | 40001);
		out.writeByte(2);
		string(out, "Ice warrior");
		out.writeByte(12);
		out.writeByte(2);
		out.writeByte(30);
		string(out, "Talk-to");
		out.writeByte(31);
		string(out, "Attack");
		out.writeByte(40);
		out.writeByte(1);
		out.writeShort(100);
		out.writeShort(200);
		out.writeByte(95);
		out.writeShort(57);
		// morph varbit 1234, varp 65535 (none), count 1: two ids
		out.writeByte(106);
		out.writeShort(1234);
		out.writeShort(65535);
		out.writeByte(1);
		out.writeShort(17147);
		out.writeShort(17148);
		// one translation, for model 1
		out.writeByte(121);
		out.writeByte(1);
		out.writeByte(1);
		out.writeByte(5);
		out.writeByte(-3);
		out.writeByte(10);
		out.writeByte(127);
		out.writeShort(2345);
		// params: key 1000 a string, key 2000 an integer
		out.writeByte(249);
		out.writeByte(2);
		out.writeByte(1);
		triByte(out, 1000);
		string(out, "frost");
		out.writeByte(0);
		triByte(out, 2000);
		out.writeInt(123456);
		out.writeByte(0);
		put(18, 17146 >> 7, 17146 & 0x7f, bytes.toByteArray());
		for(int index : new int[] { 18, 19 }) {
			put(255, index, 0, referenceTable(cache.get(index)));
		}
		write(new File(args[0]));
	}

	private static void item(int id, int model, String name) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeByte(1);
		if(model >= 32767) {
			out.writeInt(0x80000000 | model);
		} else {
			out.writeShort(model);
		}
		out.writeByte(2);
		string(out, name);
		out.writeByte(0);
		put(19, id >> 8, id & 0xff, bytes.toByteArray());
	}

	private static void npc(int id, String name, int combat) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeByte(2);
		string(out, name);
		if(combat > 0) {
			out.writeByte(95);
			out.writeShort(combat);
		}
		out.writeByte(0);
		put(18, id >> 7, id & 0x7f, bytes.toByteArray());
	}

	private static void put(int index, int group, int file, byte[] data) {
		cache.computeIfAbsent(index, i -> new TreeMap<>()).computeIfAbsent(group, g -> new TreeMap<>()).put(file, data);
	}

	private static void string(DataOutputStream out, String s) throws IOException {
		out.write(s.getBytes());
		out.writeByte(0);
	}

	private static void triByte(DataOutputStream out, int value) throws IOException {
		out.writeByte(value >> 16);
		out.writeShort(value);
	}

	// protocol 6, no flags: group ids, crcs, versions, file counts, file ids
	private static byte[] referenceTable(TreeMap<Integer, TreeMap<Integer, byte[]>> groups) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeByte(6);
		out.writeInt(1);
		out.writeByte(0);
		out.writeShort(groups.size());
		int last = 0;
		for(int group : groups.keySet()) {
			out.writeShort(group - last);
			last = group;
		}
		// crcs and versions, which the stand-in does not read
		out.write(new byte[8 * groups.size()]);
		for(TreeMap<Integer, byte[]> files : groups.values()) {
			out.writeShort(files.size());
		}
		for(TreeMap<Integer, byte[]> files : groups.values()) {
			last = 0;
			for(int file : files.keySet()) {
				out.writeShort(file - last);
				last = file;
			}
		}
		return bytes.toByteArray();
	}

	// the group's files, in one chunk when there are several, gzip-packed
	private static byte[] container(TreeMap<Integer, byte[]> files) throws IOException {
		ByteArrayOutputStream unpacked = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(unpacked);
		for(byte[] data : files.values()) {
			out.write(data);
		}
		if(files.size() > 1) {
			int last = 0;
			for(byte[] data : files.values()) {
				out.writeInt(data.length - last);
				last = data.length;
			}
			out.writeByte(1);
		}
		ByteArrayOutputStream gzip = new ByteArrayOutputStream();
		try(GZIPOutputStream packer = new GZIPOutputStream(gzip)) {
			packer.write(unpacked.toByteArray());
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream container = new DataOutputStream(bytes);
		container.writeByte(2);
		container.writeInt(gzip.size());
		container.writeInt(unpacked.size());
		container.write(gzip.toByteArray());
		return bytes.toByteArray();
	}

	// sector 0 unused, then each group's chain of 520-byte sectors; an idx file per index
	private static void write(File folder) throws IOException {
		folder.mkdirs();
		ByteArrayOutputStream dat = new ByteArrayOutputStream();
		dat.write(new byte[520]);
		for(Map.Entry<Integer, TreeMap<Integer, TreeMap<Integer, byte[]>>> index : cache.entrySet()) {
			TreeMap<Integer, TreeMap<Integer, byte[]>> groups = index.getValue();
			ByteArrayOutputStream idxBytes = new ByteArrayOutputStream();
			DataOutputStream idx = new DataOutputStream(idxBytes);
			for(int group = 0; group <= groups.lastKey(); group++) {
				if(!groups.containsKey(group)) {
					idx.write(new byte[6]);
					continue;
				}
				byte[] packed = container(groups.get(group));
				int sector = dat.size() / 520;
				triByte(idx, packed.length);
				triByte(idx, sector);
				for(int part = 0; part * 512 < packed.length; part++) {
					DataOutputStream out = new DataOutputStream(dat);
					out.writeShort(group);
					out.writeShort(part);
					triByte(out, (part + 1) * 512 < packed.length ? sector + part + 1 : 0);
					out.writeByte(index.getKey());
					byte[] data = new byte[512];
					System.arraycopy(packed, part * 512, data, 0, Math.min(512, packed.length - part * 512));
					out.write(data);
				}
			}
			try(FileOutputStream file = new FileOutputStream(new File(folder, "main_file_cache.idx" + index.getKey()))) {
				file.write(idxBytes.toByteArray());
			}
		}
		try(FileOutputStream file = new FileOutputStream(new File(folder, "main_file_cache.dat2"))) {
			file.write(dat.toByteArray());
		}
	}
}
