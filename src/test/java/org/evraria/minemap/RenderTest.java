/*
 * Renders small generated worlds by calling MapGen's Task directly on the test thread, then checks
 * the size and chosen pixels of the written image. It covers each view and mode, darkness,
 * left-out blocks, the DIM-1 folder and gif output. Worlds come from SampleWorld, either single
 * chunks filled by chunkWorld or the shared landWorld. The Task's return value is checked too: 1
 * with an image written, 100 for a missing or empty world, and -1 once cancelled.
 */
package org.evraria.minemap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import javax.imageio.ImageIO;

import minecraft.SampleWorld;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.management.UnixOperatingSystemMXBean;

public class RenderTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Fully transparent black, the background when no other colour is wanted.
	 */
	static final Color CLEAR = new Color(0, 0, 0, 0);

	static ArrayList<Byte> ids(int... ids) {
		ArrayList<Byte> list = new ArrayList<Byte>();
		for (int id : ids) list.add((byte) id);
		return list;
	}

	/** Renders as MineMap does, with depth contrast 75, and returns the one image written to a new Save Dir. */
	BufferedImage render(int mode, int type, File world, String filetype, Color bg, int darkness, ArrayList<Byte> blockRender, ArrayList<Byte> dontRender) throws IOException {
		File saveDir = tmp.newFolder();
		RenderSettings rs = new RenderSettings(mode, type, blockRender, world.getPath(), saveDir.getPath(), filetype, bg, 75, darkness, dontRender);
		// The Task runs with a null parent; a result of 1 is taken to mean one image was written.
		assertEquals(1, (int) new MapGen().new Task(null, rs).doInBackground());
		File[] images = saveDir.listFiles();
		assertEquals(1, images.length);
		// The file name must be word characters and hyphens followed by the filetype's extension.
		assertTrue(images[0].getName().matches("[\\w-]+\\." + filetype));
		return ImageIO.read(images[0]);
	}

	BufferedImage render(int mode, int type, File world, ArrayList<Byte> blockRender) throws IOException {
		return render(mode, type, world, "png", CLEAR, 0, blockRender, ids(0));
	}

	static Color at(BufferedImage image, int x, int y) {
		return new Color(image.getRGB(x, y), true);
	}

	static void assertColour(int r, int g, int b, Color c) {
		String seen = Arrays.toString(new int[] {c.getRed(), c.getGreen(), c.getBlue(), c.getAlpha()});
		// Each channel may be off by 2 to allow for rounding, but the pixel must be opaque.
		assertTrue(seen, Math.abs(c.getRed() - r) <= 2 && Math.abs(c.getGreen() - g) <= 2 && Math.abs(c.getBlue() - b) <= 2 && c.getAlpha() == 255);
	}

	/** Writes chunk (0, 0) into dir, each fill being x0, y0, z0, x1, y1, z1 and a block ID. */
	static File chunkWorld(File dir, int[]... fills) throws IOException {
		// 32768 = 16 × 16 × 128, the blocks of one chunk.
		byte[] blocks = new byte[32768];
		for (int[] f : fills) SampleWorld.fill(blocks, f[0], f[1], f[2], f[3], f[4], f[5], f[6]);
		SampleWorld.writeChunk(dir, 0, 0, blocks);
		return dir;
	}

	/** Grass at y 64 over dirt, with a still-water lake over sand in the x, z 8..15 corner. */
	File landWorld() throws IOException {
		File world = tmp.newFolder("world");
		byte[] blocks = new byte[32768];
		SampleWorld.fill(blocks, 0, 0, 0, 15, 63, 15, 3);
		SampleWorld.fill(blocks, 0, 64, 0, 15, 64, 15, 2);
		SampleWorld.fill(blocks, 8, 60, 8, 15, 60, 15, 12);
		SampleWorld.fill(blocks, 8, 61, 8, 15, 64, 15, 9);
		for (int[] chunk : new int[][] {{-1, -1}, {1, 0}}) {
			File file = SampleWorld.writeChunk(world, chunk[0], chunk[1], blocks);
			// A file that is no chunk is skipped and does not cost a chunk its place.
			Files.write(new File(file.getParentFile(), "notes.txt").toPath(), "not a chunk".getBytes());
		}
		return world;
	}

	@Test
	public void topDownLandShadesByDepthAndShowsWaterUnlessLeftOut() throws IOException {
		File world = landWorld();
		BufferedImage image = render(0, 0, world, "png", new Color(10, 20, 30, 255), 0, ids(), ids(0));
		// Chunks (-1, -1) and (1, 0) span x -1..1 and z -1..0, which gives 3 × 16 by 2 × 16
		// pixels. Pixel (16, 16) falls in chunk (0, 0), which was never written and shows the
		// background.
		assertEquals(48, image.getWidth());
		assertEquals(32, image.getHeight());
		// Depth shade of a surface at y 64 with contrast 75: black at alpha 100 over grass 93,206,63.
		assertColour(93 * 155 / 255, 206 * 155 / 255, 63 * 155 / 255, at(image, 32, 16));
		// Grass at (32, 16) comes to about 56, 125, 38, because 93 × 155 / 255 gives 56. The same
		// grass in the other chunk, at (0, 0), must match it.
		assertEquals(at(image, 32, 16), at(image, 0, 0));
		assertColour(10, 20, 30, at(image, 16, 16));
		Color lake = at(image, 42, 26);
		assertTrue(lake.getBlue() > lake.getRed() + 50 && lake.getBlue() > lake.getGreen() + 50);

		// Darkness 100 must lower the grass's green by more than 40.
		Color night = at(render(0, 0, world, "png", CLEAR, 100, ids(), ids(0)), 32, 16);
		assertTrue(night.getGreen() < at(image, 32, 16).getGreen() - 40);

		// Leaving out 8 and 9 as well uncovers the sand under the lake.
		Color bed = at(render(0, 0, world, "png", CLEAR, 0, ids(), ids(0, 8, 9)), 42, 26);
		assertTrue(bed.getRed() > bed.getBlue() + 20);
	}

	@Test
	public void topDownCaveDrawsOnlyColumnsOverAir() throws IOException {
		File world = chunkWorld(tmp.newFolder("cave"), new int[] {0, 0, 0, 15, 64, 15, 1}, new int[] {2, 20, 2, 5, 30, 5, 0});
		BufferedImage image = render(0, 1, world, ids());
		// The opposite of the black background, at full alpha from eleven air blocks.
		assertColour(255, 255, 255, at(image, 3, 3));
		// A column with no air inside it stays fully transparent.
		assertEquals(0, at(image, 10, 10).getAlpha());
	}

	@Test
	public void topDownBlocksDrawsOnlyChosenIds() throws IOException {
		File world = chunkWorld(tmp.newFolder("blocks"), new int[] {0, 0, 0, 15, 63, 15, 1}, new int[] {3, 64, 3, 3, 64, 3, 41});
		BufferedImage image = render(0, 2, world, ids(41));
		Color gold = at(image, 3, 3);
		assertTrue(gold.getAlpha() == 255 && gold.getRed() > gold.getBlue() + 40);
		assertEquals(0, at(image, 10, 10).getAlpha());
	}

	@Test
	public void obliqueDrawsEachTypeYPixelsAboveItsMapPosition() throws IOException {
		File world = chunkWorld(tmp.newFolder("oblique"), new int[] {3, 60, 5, 3, 60, 5, 41}, new int[] {8, 60, 5, 8, 60, 5, 1},
				new int[] {12, 0, 5, 12, 60, 5, 1}, new int[] {12, 40, 5, 12, 40, 5, 0},
				new int[] {5, 0, 5, 5, 60, 6, 1}, new int[] {5, 50, 5, 5, 50, 5, 41});

		// Map row of a block: 64 rows of headroom + z - y.
		BufferedImage land = render(1, 0, world, ids());
		// The image is one chunk, 16 pixels wide. Its height is 64 rows of headroom plus 16 rows
		// of z.
		assertEquals(16, land.getWidth());
		assertEquals(80, land.getHeight());
		// Row 9 is 64 + 5 - 60, for the blocks at y 60 and z 5. Row 69 is y 0 of the gold column,
		// where nothing was placed.
		assertEquals(255, at(land, 3, 9).getAlpha());
		assertEquals(255, at(land, 8, 9).getAlpha());
		assertEquals(0, at(land, 3, 69).getAlpha());

		BufferedImage chosen = render(1, 2, world, ids(41));
		assertEquals(255, at(chosen, 3, 9).getAlpha());
		assertEquals(0, at(chosen, 8, 9).getAlpha());
		// A chosen block buried in rock that is not drawn stays in sight.
		assertEquals(255, at(chosen, 5, 19).getAlpha());

		BufferedImage cave = render(1, 1, world, ids());
		// Row 29 is the air at y 40 in column x 12. Row 28 is y 41, which is solid and shows
		// nothing in Cave mode.
		assertTrue(at(cave, 12, 29).getAlpha() > 0);
		assertEquals(0, at(cave, 12, 28).getAlpha());
	}

	@Test
	public void rendersCloseEveryFileTheyRead() throws IOException {
		File world = landWorld();
		// This cast works only where the JVM's operating system bean is the Unix one.
		UnixOperatingSystemMXBean os = (UnixOperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
		// Two warm-up renders let one-time handles open before the baseline count is taken.
		render(0, 0, world, ids());
		render(1, 0, world, ids());
		long open = os.getOpenFileDescriptorCount();
		// The JVM itself may open or close a handle meanwhile, so only a steady climb counts.
		for (int mode = 0; mode <= 1; mode++) {
			for (int run = 0; run < 4; run++) render(mode, 0, world, ids());
			assertTrue(os.getOpenFileDescriptorCount() - open < 3);
		}
	}

	@Test
	public void hellShowsTheFloorBelowTheCeiling() throws IOException {
		int[][] floorAndCeiling = {{0, 0, 0, 15, 40, 15, 41}, {0, 100, 0, 15, 127, 15, 87}};
		// With the same blocks, a world folder named DIM-1 is expected to show the floor, while
		// any other folder name shows the ceiling.
		File hell = chunkWorld(new File(tmp.getRoot(), "DIM-1"), floorAndCeiling);
		File surface = chunkWorld(tmp.newFolder("surface"), floorAndCeiling);

		Color floor = at(render(0, 0, hell, ids()), 5, 5);
		assertTrue(floor.getAlpha() == 255 && floor.getGreen() > floor.getBlue());
		// Elsewhere the ceiling's top at y 127 is drawn, unshaded.
		assertColour(96, 51, 50, at(render(0, 0, surface, ids()), 5, 5));
	}

	@Test
	public void gifFiletypeWritesAReadableGif() throws IOException {
		BufferedImage image = render(0, 0, landWorld(), "gif", CLEAR, 0, ids(), ids(0));
		assertNotNull(image);
		assertEquals(48, image.getWidth());
	}

	@Test
	public void missingOrEmptyWorldAndCancelledTaskAreReported() throws IOException {
		File empty = tmp.newFolder("empty", "0", "0");
		for (File world : new File[] {new File(tmp.getRoot(), "missing"), empty.getParentFile().getParentFile()}) {
			RenderSettings rs = new RenderSettings(0, 0, ids(), world.getPath(), tmp.getRoot().getPath(), "png", CLEAR, 75, 0, ids(0));
			assertEquals(100, (int) new MapGen().new Task(null, rs).doInBackground());
		}

		RenderSettings rs = new RenderSettings(1, 0, ids(), landWorld().getPath(), tmp.getRoot().getPath(), "png", CLEAR, 75, 0, ids(0));
		// done is overridden with an empty body, so cancelling runs none of the task's own
		// completion code; doInBackground, called directly afterwards, must return -1.
		MapGen.Task task = new MapGen().new Task(null, rs) {
			@Override
			public void done() {
			}
		};
		task.cancel(false);
		assertEquals(-1, (int) task.doInBackground());
	}
}
