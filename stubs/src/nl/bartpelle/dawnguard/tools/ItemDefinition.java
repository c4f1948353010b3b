/*
 * Stand-in for the Dawnguard cache library's item definition: decodes the name of an item from the cache
 * (see DataStore), with the conventions of com.NPCDefinition.
 */
package nl.bartpelle.dawnguard.tools;

import com.RSBuffer;

import nl.bartpelle.dawnguard.DataStore;

public class ItemDefinition {
	public String name = "null";
	public boolean loaded;

	public static ItemDefinition get(DataStore store, int id) {
		ItemDefinition definition = new ItemDefinition();
		// definitions are grouped 256 per archive
		byte[] data = store.getFileDirect(19, id >> 8, id & 0xff);
		if(data != null && data.length > 0) {
			RSBuffer buffer = new RSBuffer(data);
			// an opcode not listed here reads no bytes
			for(int opcode = buffer.readUnsignedByte(); opcode != 0; opcode = buffer.readUnsignedByte()) {
				if(opcode == 1) {
					// the model: read only to reach the next opcode
					buffer.readBigSmart();
				} else if(opcode == 2) {
					definition.name = buffer.readCString();
				}
			}
			definition.loaded = true;
		}
		return definition;
	}
}
