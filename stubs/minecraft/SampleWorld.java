/*
 * Stand-in for the game's own world saves: writes Alpha-format world saves (a folder per chunk X
 * and Z, gzip-compressed NBT chunk files) for MineMap to render. It is not the game.
 * Run as: java stubs/minecraft/SampleWorld.java DIR
 */
package minecraft;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.GZIPOutputStream;

public class SampleWorld {

	/**
	 * Sets every block with x0 <= x <= x1, y0 <= y <= y1 and z0 <= z <= z1 of a chunk's block array.
	 */
	public static void fill(byte[] blocks, int x0, int y0, int z0, int x1, int y1, int z1, int id) {
		for (int x = x0; x <= x1; x++)
			for (int z = z0; z <= z1; z++)
				for (int y = y0; y <= y1; y++)
					blocks[y + z * 128 + x * 128 * 16] = (byte) id;
	}

	/**
	 * Writes chunk (x, z) with the given 32768 blocks into worldDir and returns its file.
	 */
	public static File writeChunk(File worldDir, int x, int z, byte[] blocks) throws IOException {
		File dir = new File(new File(worldDir, Integer.toString(Math.floorMod(x, 64), 36)), Integer.toString(Math.floorMod(z, 64), 36));
		dir.mkdirs();
		File file = new File(dir, "c." + Integer.toString(x, 36) + "." + Integer.toString(z, 36) + ".dat");
		try (DataOutputStream out = new DataOutputStream(new GZIPOutputStream(new FileOutputStream(file)))) {
			out.writeByte(10); out.writeUTF("");
			out.writeByte(10); out.writeUTF("Level");
			out.writeByte(3); out.writeUTF("xPos"); out.writeInt(x);
			out.writeByte(3); out.writeUTF("zPos"); out.writeInt(z);
			byteArray(out, "Blocks", blocks);
			byteArray(out, "Data", new byte[16384]);
			byteArray(out, "SkyLight", new byte[16384]);
			byteArray(out, "BlockLight", new byte[16384]);
			byteArray(out, "HeightMap", new byte[256]);
			for (String list : new String[] {"Entities", "TileEntities"}) {
				out.writeByte(9); out.writeUTF(list); out.writeByte(10); out.writeInt(0);
			}
			out.writeByte(4); out.writeUTF("LastUpdate"); out.writeLong(System.currentTimeMillis() / 50);
			out.writeByte(1); out.writeUTF("TerrainPopulated"); out.writeByte(1);
			out.writeByte(0);
			out.writeByte(0);
		}
		return file;
	}

	private static void byteArray(DataOutputStream out, String name, byte[] bytes) throws IOException {
		out.writeByte(7); out.writeUTF(name); out.writeInt(bytes.length); out.write(bytes);
	}

	/**
	 * A small world: land of bedrock, stone, dirt and grass with a lake, a tree, snow, a lava pool,
	 * a cave and gold blocks, and a nether under DIM-1.
	 */
	public static void main(String[] args) throws IOException {
		File world = new File(args[0]);
		for (int cx = -1; cx <= 1; cx++) {
			for (int cz = -1; cz <= 0; cz++) {
				byte[] b = new byte[32768];
				fill(b, 0, 0, 0, 15, 0, 15, 7);
				fill(b, 0, 1, 0, 15, 59, 15, 1);
				fill(b, 0, 60, 0, 15, 63, 15, 3);
				fill(b, 0, 64, 0, 15, 64, 15, 2);
				if (cx == 1 && cz == 0) {
					fill(b, 2, 58, 2, 13, 60, 13, 12);
					fill(b, 3, 61, 3, 12, 64, 12, 9);
				}
				if (cx == 0 && cz == 0) {
					fill(b, 5, 65, 5, 5, 69, 5, 17);
					fill(b, 3, 70, 3, 7, 71, 7, 18);
					fill(b, 2, 20, 2, 13, 30, 13, 0);
					fill(b, 10, 62, 10, 12, 64, 12, 41);
				}
				if (cx == -1 && cz == -1) fill(b, 0, 65, 0, 15, 65, 15, 78);
				if (cx == 1 && cz == -1) fill(b, 4, 63, 4, 9, 64, 9, 11);
				writeChunk(world, cx, cz, b);

				byte[] hell = new byte[32768];
				fill(hell, 0, 0, 0, 15, 0, 15, 7);
				fill(hell, 0, 1, 0, 15, 40, 15, 87);
				fill(hell, 0, 100, 0, 15, 127, 15, 87);
				writeChunk(new File(world, "DIM-1"), cx, cz, hell);
			}
		}
		System.out.println("World written to " + world.getCanonicalPath() + ".");
	}
}
