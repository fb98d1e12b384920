package org.evraria.minemap;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.zip.GZIPInputStream;

/**
 * One named tag of a chunk file, which is gzip-compressed NBT, big-endian. A tag is a type byte, a
 * name and a payload; List and Compound tags hold their children as a Tag[], and list elements
 * have no name.
 */
public class Tag {

	private final String name;
	private final Object value;

	private Tag(String name, Object value) {
		this.name = name;
		this.value = value;
	}

	/**
	 * Reads the root tag of one gzip-compressed NBT file. A file that is not one throws
	 * IOException.
	 */
	public static Tag readFrom(InputStream is) throws IOException {
		DataInputStream in = new DataInputStream(new GZIPInputStream(is));
		byte type = in.readByte();
		return new Tag(in.readUTF(), readPayload(in, type));
	}

	private static Object readPayload(DataInputStream in, byte type) throws IOException {
		switch (type) {
		case 1: return in.readByte();
		case 2: return in.readShort();
		case 3: return in.readInt();
		case 4: return in.readLong();
		case 5: return in.readFloat();
		case 6: return in.readDouble();
		case 7:
			byte[] bytes = new byte[in.readInt()];
			in.readFully(bytes);
			return bytes;
		case 8: return in.readUTF();
		case 9:
			byte elementType = in.readByte();
			Tag[] elements = new Tag[in.readInt()];
			for (int i = 0; i < elements.length; i++) {
				elements[i] = new Tag(null, readPayload(in, elementType));
			}
			return elements;
		case 10:
			ArrayList<Tag> children = new ArrayList<Tag>();
			// A compound runs until an End tag (type 0), which has no name and no payload.
			for (byte childType = in.readByte(); childType != 0; childType = in.readByte()) {
				children.add(new Tag(in.readUTF(), readPayload(in, childType)));
			}
			return children.toArray(new Tag[children.size()]);
		default:
			throw new IOException("Unknown tag type " + type + ".");
		}
	}

	/**
	 * Returns this tag if its name matches, else the first match found depth-first among its
	 * children; null when there is none.
	 */
	public Tag findTagByName(String name) {
		if (name.equals(this.name)) return this;
		if (value instanceof Tag[]) {
			for (Tag child : (Tag[]) value) {
				Tag found = child.findTagByName(name);
				if (found != null) return found;
			}
		}
		return null;
	}

	/**
	 * The payload: Byte, Short, Integer, Long, Float, Double, byte[] or String, or Tag[] for List
	 * and Compound.
	 */
	public Object getValue() {
		return value;
	}
}
