/*
 * Renders a world save folder into one map image on a background thread and reports progress in a
 * Swing progress monitor. renderWorld opens the monitor, builds a Task from the render settings
 * and starts it; this object listens to the task's progress events. The task collects the chunk
 * files and reads each one once to find the chunk coordinate bounds. It then draws every block
 * column as a flat top-down view (renderMode 0) or as an oblique view shifted up by height
 * (renderMode 1), and writes the image to the save folder under a name built from the current
 * time. done() turns the task's integer result into a message dialog and re-enables the render
 * button.
 */
package org.evraria.minemap;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.Toolkit;
import java.awt.Transparency;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.imageio.ImageIO;
import javax.swing.JOptionPane;
import javax.swing.ProgressMonitor;
import javax.swing.SwingWorker;

import org.evraria.math.Vec2int;
import org.evraria.util.ColourUtil;
import org.evraria.util.MiscUtil;

/**
 * Holds the render worker, the shared progress state and the block colour table, and acts as the
 * listener that forwards worker progress to the progress monitor.
 */
public class MapGen implements PropertyChangeListener 
{
	/**
	 * Static so that checkForSuccess inside the worker and propertyChange on this listener reach
	 * the task that renderWorld most recently started.
	 */
	private static Task task;

	/**
	 * These counters are written by the worker thread during rendering; propertyChange reads
	 * curChunk and stage to build the progress note.
	 */
	private int chunkCount = 0;
	private float timeLeft = 0f;
	private int curChunk = 0;
	/**
	 * 0 while files are being gathered, 1 once rendering has started; propertyChange shows no dots
	 * in stage 0.
	 */
	private int stage = 0;
	private static ProgressMonitor progressMonitor;

	/**
	 * Background render job; doInBackground returns a status code (1 success, -1 cancelled, 100 no
	 * save found, 101 and 102 file errors) that done() maps to a dialog.
	 */
	class Task extends SwingWorker<Integer, Void> 
	{
		String worldDir, saveDir, filetype;
		int depthContrast, darkness;
		ArrayList<Byte> dontRender;
		int renderMode, type;
		ArrayList<Byte> blockRender;
		Color bgColor;
		Component parent;

		/**
		 * Copies each render setting into a field so the worker reads them without going back to
		 * the settings object; the two block lists are shared references, not copies.
		 */
		public Task(Component parent, RenderSettings rs) 
		{
			this.worldDir = rs.worldDir;
			this.saveDir = rs.saveDir;
			this.filetype = rs.filetype;
			this.depthContrast = rs.depthContrast;
			this.dontRender = rs.dontRender;
			this.renderMode = rs.renderMode;
			this.type = rs.type;
			this.bgColor = rs.bgColour;
			this.parent = parent;
			this.blockRender = rs.blockRender;
			this.darkness = rs.darkness;

			MiscUtil.p(rs.toString());
		}

		/**
		 * Walks the world folder, reads chunk bounds, allocates the image, draws every column and
		 * writes the file, checking isCancelled at the top of each chunk loop so a cancel from the
		 * monitor ends the run with -1.
		 */
		@Override
		public Integer doInBackground() 
		{
			int progress = 0;
			setProgress(0);
			stage = 0;

			ArrayList<File> files = new ArrayList<File>();

			FileInputStream fis = null;

			File folder = new File(worldDir);
			File[] dirs = folder.listFiles();

			// A missing or unreadable world folder gives a null listing and ends with code 100,
			// which done() reports as a missing save.
			if (dirs == null)
				return 100;

			// Chunk files are collected exactly three levels down: the world folder's subfolders
			// (except DIM-1), their child folders, then the plain files inside those.
			for (int i = 0; i < dirs.length; i++) 
			{
				if (dirs[i].isDirectory() && !"DIM-1".equals(dirs[i].getName())) 
				{
					File[] regionDirs = dirs[i].listFiles();

					if (regionDirs != null) 
					{
						for (int j = 0; j < regionDirs.length; j++) 
						{
							File[] regionFiles = regionDirs[j].listFiles();

							if (regionFiles != null) 
							{
								for (int k = 0; k < regionFiles.length; k++) 
								{
									if (regionFiles[k].isFile()) 
									{
										files.add(regionFiles[k]);

									}
								}
							}
						}
					}
				}
			}

			// Hell mode is chosen from the folder path alone; it changes where the column scan
			// starts in normal render type.
			boolean hellMode = false;
			if (worldDir.contains("DIM-1"))
			{
				hellMode = true;
				System.out.println("Rendering Hell World.");
			}

			// No chunk files means nothing to draw, so this also reports code 100 rather than
			// writing an empty image.
			if (files.size() == 0)
			{
				return 100;
			}

			try 
			{
				Graphics2D gc = null;
				BufferedImage image = null;

				long lastChunkTime = System.currentTimeMillis();
				int timeCount = 0;

				timeLeft = 0f;
				stage = 1;
				int i = 0;
				curChunk = 0;

				MiscUtil.p("Starting Timer.");
				long startTime = System.currentTimeMillis();

				// Top-down mode: one pass to find bounds, then each file is read again and drawn
				// as one 16x16 pixel tile per chunk.
				if (renderMode == 0)  // Normal render mode
				{
					int minXPos = 0;
					int minZPos = 0;
					int maxXPos = 0;
					int maxZPos = 0;

					chunkCount = 0;
					// First pass only reads each chunk's xPos and zPos to widen the bounds; files
					// that fail to parse are logged and left out of the count.
					for (int fileIndex = 0; fileIndex < files.size(); fileIndex++) 
					{
						if (this.isCancelled()) 
						{
							MiscUtil.p("Cancelled 1");
							return -1; // Cancelled
						}

						fis = new FileInputStream(files.get(fileIndex));
						Tag t = null;
						try
						{
							t = Tag.readFrom(fis);
						}
						catch (IOException e) 
						{
							System.out.println("IO Exception at " + files.get(fileIndex).toString() + ". Most likely due to a file not associated with a Minecraft save file.");
							e.printStackTrace();
						}
						fis.close();

						if(t!=null){
							Tag level = t.findTagByName("Level");
							Tag xPos = level.findTagByName("xPos");
							Tag zPos = level.findTagByName("zPos");

							if ((Integer) xPos.getValue() > maxXPos) {
								maxXPos = (Integer) xPos.getValue();
							}
							if ((Integer) xPos.getValue() < minXPos) {
								minXPos = (Integer) xPos.getValue();
							}
							if ((Integer) zPos.getValue() > maxZPos) {
								maxZPos = (Integer) zPos.getValue();
							}
							if ((Integer) zPos.getValue() < minZPos) {
								minZPos = (Integer) zPos.getValue();
							}

							chunkCount++;

							// The first pass alone drives the bar from 0 toward 100, e.g. file 30
							// of 120 gives 25 percent; the drawing pass then restarts it from 0.
							progress = (int) Math.floor(fileIndex * 100f / files.size());

							setProgress(Math.min(progress, 100));
						}
					}


					// Bounds are inclusive, so chunks from x -2 to 3 give width 6 and an image 96
					// pixels wide.
					int width = maxXPos - minXPos + 1;
					int height = maxZPos - minZPos + 1;
					image = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().getDefaultConfiguration().createCompatibleImage(16 * width, 16 * height, Transparency.TRANSLUCENT);
					gc = image.createGraphics();
					gc.setColor(bgColor);
					gc.fillRect(0, 0, image.getWidth(), image.getHeight());

					// Block IDs 0, 17 and 18 (air, trunk and leaf in the colour table) are treated
					// as see-through when cave rendering looks for the column top.
					ArrayList<Byte> caveModeDontRender = new ArrayList<Byte>();
					caveModeDontRender.add((byte) 0);
					caveModeDontRender.add((byte) 17);
					caveModeDontRender.add((byte) 18);

					while (i < files.size()) 
					{
						if (this.isCancelled()) 
						{
							MiscUtil.p("Cancelled 2");
							return -1; // Cancelled
						}

						curChunk++;

						// The time estimate is only refreshed once every 101 chunks, from the
						// milliseconds spent since the previous refresh and the number of files
						// still left.
						if (++timeCount > 100) 
						{
							long chunkDelta = System.currentTimeMillis() - lastChunkTime;
							lastChunkTime = System.currentTimeMillis();

							timeLeft = ((1f / chunkDelta) * 1000f / 100f) * ((files.size() - i));
							timeCount = 0;
						}


						FileInputStream chunkIn = new FileInputStream(files.get(i));

						Tag c = null;
						try
						{
							c = Tag.readFrom(chunkIn);
						}
						catch (IOException e) 
						{
							System.out.println("IO Exception at " + files.get(i).toString() + ". Most likely due to a file not associated with a Minecraft save file.");
							e.printStackTrace();
						}

						chunkIn.close();

						// A file that could not be parsed is skipped but still advances i, so
						// progress keeps moving.
						if(c==null){
							i++;
							continue;
						}

						Tag xPos = c.findTagByName("xPos");
						Tag zPos = c.findTagByName("zPos");

						Tag blocks = c.findTagByName("Blocks");

						int xpos = (Integer) xPos.getValue();
						int zpos = (Integer) zPos.getValue();

						// Shifting by the minimum makes chunk coordinates start at 0, so the tile
						// for chunk (xpos, zpos) begins at pixel (16*xpos, 16*zpos).
						xpos -= minXPos;
						zpos -= minZPos;

						byte[] bytes = (byte[]) blocks.getValue();

						Color pixelColour = new Color(255,255,255,0);

						// Block bytes are stored column by column with 128 heights per column and
						// x outermost, so index = y + z*128 + x*2048; x=1, z=2, y=5 reads entry
						// 2309.
						for (int x = 0; x < 16; x++)
						{
							for (int z = 0; z < 16; z++) 
							{
								if (type==1) // CAVE RENDER
								{
									int y=127;
									
									// Scans down from the top for the first block that is not air,
									// trunk or leaf; that height bounds the cave search below it.
									while ((y >= 0) && !notEqualTo(bytes[y+(z*128 + x*128*16)], caveModeDontRender))
									{
										y--;
									}
									
									if (y==0) y++;

									// Counts air blocks under that top and remembers the highest
									// one; more hidden air makes the pixel more opaque.
									int caveBlockCount = 0;
									int highestY = 0;
									for (int yi = 0; yi < y; yi++)
									{
										byte blockID = bytes[yi+(z*128 + x*128*16)];
										if (blockID==0)
										{
											caveBlockCount++;
											highestY = yi;
										}
									}
									// Each air block adds 25 alpha, so 10 air blocks give 250 and
									// 11 or more hit the 255 cap.
									int alpha = 25*caveBlockCount;
									if (alpha > 255) alpha = 255;

									// Colour runs from the opposite of the background toward a
									// brighter version by the highest air height; dividing by 255
									// keeps heights up to 127 in the lower half of the gradient.
									Color cHeight = ColourUtil.getGradientColor(ColourUtil.opposite(bgColor), ColourUtil.opposite(bgColor).brighter(), (int)(highestY/255f*100f));
									gc.setColor(new Color(cHeight.getRed(), cHeight.getGreen(), cHeight.getBlue(), alpha));
									gc.drawLine(xpos*16 + x, zpos*16 + z, xpos*16 + x, zpos*16 + z);
								}
								else if (type==2) // CUSTOM COLOUR RENDER
								{
									int y = 127;

									// Custom mode finds the highest block whose ID is in the
									// chosen list; a column with none draws nothing and keeps the
									// background.
									while (y >= 0 && !equalTo(bytes[y+(z*128 + x*128*16)], blockRender))
									{
										y--;
									}

									if (y >= 0)
									{
										// If the top chosen block is not fully opaque, every
										// chosen block in the column is blended in from the bottom
										// up so those below show through.
										if (getBlockColor(bytes[y+(z*128 + x*128*16)]).getAlpha() != 255) // We hit some transparency.
										{
											for (int yi = 0; yi < 128; yi++)
											{
												if (equalTo(bytes[yi+(z*128 + x*128*16)], blockRender))
												{
													pixelColour = ColourUtil.addToColour(pixelColour, getBlockColor(bytes[yi+(z*128 + x*128*16)]));
												}
											}
										}
										else
										{
											pixelColour = ColourUtil.addToColour(pixelColour, getBlockColor(bytes[y+(z*128 + x*128*16)]));
										}

										int yAbove = y+1;
										
										if (yAbove < 128)
										{
											// Depth shade grows as the surface gets lower: for a
											// top block at 63, 128-(64+30)=34, times 128/255 gives
											// 17, and with depthContrast 20 the factor
											// (50/100)*6=3 gives alpha 51. A block at 97 or higher
											// gets none.
											int alpha  = 128-(yAbove+30);
											if (alpha < 0) alpha = 0;
											alpha = (int) (alpha*(128f/255f));
											alpha = (int) (alpha*((depthContrast+30f)/100f *6f));
											if (alpha>255) alpha = 255;
											Color depthShade = new Color(0,0,0,alpha);
											pixelColour = ColourUtil.addToColour(pixelColour, depthShade);
										}

										// A flat black overlay from the darkness setting, 1.5
										// alpha per unit and capped at 255, so darkness 40 adds
										// alpha 60.
										int alpha2 = (int)(darkness*1.5f);
										if (alpha2>255) alpha2 = 255;
										pixelColour = ColourUtil.addToColour(pixelColour, new Color(0,0,0, alpha2));

										gc.setColor(pixelColour);
										gc.drawLine(xpos*16 + x, zpos*16 + z, xpos*16 + x, zpos*16 + z);
									}
								}

								else if (type==0) // NORMAL RENDER
								{
									int y=127;
									
									// In hell mode the scan first drops through the solid blocks
									// above the first air, so the map shows what lies under the
									// upper layer rather than the layer itself.
									if (hellMode)
									{
										while (y >= 0 && bytes[y+(z*128 + x*128*16)] != 0)
										{
											y--;
										}
									}
									
									// Skips down past blocks in the do-not-render list to the
									// first block that should be drawn.
									while ((y >= 0) && !notEqualTo(bytes[y+(z*128 + x*128*16)], dontRender))
									{
										y--;
									}

									// The surface height is kept at 1 or above so the index below
									// it stays in the column.
									if (y <= 0) y = 1;

									int surface = y;
									byte blockID = bytes[surface+(z*128 + x*128*16)];

									// Water IDs 8 and 9 are drawn by depth: the scan finds the
									// first non-water block below, and deeper water is more
									// opaque.
									if ((blockID == 8)||(blockID == 9))
									{
										int waterBottom = surface;
										while ((waterBottom > 0) && ((bytes[waterBottom+(z*128 + x*128*16)] == 8) || (bytes[waterBottom+(z*128 + x*128*16)] == 9)))
										{
											waterBottom--;
										}
										int waterHeight = surface-waterBottom;
										// Depth times the water alpha in the table (30), so 5
										// blocks of water give 150 and 9 or more reach the 255
										// cap.
										int alpha = (waterHeight*((Integer)blockColours[9][4])); 
										if (alpha > 255) alpha = 255;
										if (alpha < 0) alpha = 0;

										// Shallow water lets the first opaque block under it show
										// through with a blue tint before the water colour is laid
										// over it.
										if (alpha < 255)
										{
											int scan = waterBottom;
											while ((scan >= 0) && (getBlockColor(bytes[scan+(z*128 + x*128*16)]).getAlpha() != 255))
											{
												scan--;
											}
											pixelColour = getBlockColor(bytes[scan+(z*128 + x*128*16)]);

											Color waterTint = new Color(145,145,255,200);
											pixelColour = ColourUtil.addToColour(pixelColour, waterTint);
										}
										Color waterColour = getBlockColor(blockID);
										
										pixelColour = ColourUtil.addToColour(pixelColour, new Color(waterColour.getRed(), waterColour.getGreen(), waterColour.getBlue(), alpha));
									}
									else
									{
										// For other see-through top blocks (leaf, glass, flowers
										// and the like) every block from the first opaque one
										// below up to the surface is blended in upward order.
										if (getBlockColor(blockID).getAlpha() < 255)
										{
											int floorSurface = surface;
											while ((floorSurface >= 0) && (getBlockColor(bytes[floorSurface+(z*128 + x*128*16)]).getAlpha() != 255))
											{
												floorSurface--;
											}

											for (int j = floorSurface; j <= surface; j++)
											{
												pixelColour = ColourUtil.addToColour(pixelColour, getBlockColor(bytes[j+(z*128 + x*128*16)]));
											}
										}
										pixelColour = ColourUtil.addToColour(pixelColour, getBlockColor(blockID));
									}

									// Same depth shading as custom mode, measured from the block
									// above the surface.
									int yAbove = surface +1;
									if (yAbove < 128)
									{
										int alpha  = 128-(yAbove+30);
										if (alpha < 0) alpha = 0;
										alpha = (int) (alpha*(128f/255f));
										alpha = (int) (alpha*((depthContrast+30f)/100f *6f));
										if (alpha>255) alpha = 255;
										Color depthShade = new Color(0,0,0,alpha);
										pixelColour = ColourUtil.addToColour(pixelColour, depthShade);
									}

									int alpha2 = (int)(darkness*1.5f);
									if (alpha2>255) alpha2 = 255;
									pixelColour = ColourUtil.addToColour(pixelColour, new Color(0,0,0, alpha2));

									gc.setColor(pixelColour);
									gc.drawLine(xpos*16 + x, zpos*16 + z, xpos*16 + x, zpos*16 + z);
								}
							}
						}

						// Progress in the drawing pass is the share of files already handled,
						// capped at 100.
						progress = (int) Math.floor(i * 100f / files.size());
						setProgress(Math.min(progress, 100));

						i++;
					}
				}
				else if (renderMode == 1) // Oblique render mode, blocks shifted up by their height
				{

					// Oblique mode needs chunks by grid position rather than file order, so the
					// first pass maps each chunk's coordinates to its file; lookups rely on
					// Vec2int's equals and hashCode.
					HashMap<Vec2int, File> chunkMap = new HashMap<Vec2int, File>();

					int minXPos = 0;
					int minZPos = 0;
					int maxXPos = 0;
					int maxZPos = 0;

					chunkCount = 0;
					for (int fileIndex = 0; fileIndex < files.size(); fileIndex++) 
					{
						if (this.isCancelled()) 
						{
							MiscUtil.p("Cancelled 3");
							return -1; // Cancelled
						}

						FileInputStream chunkIn = new FileInputStream(files.get(fileIndex));
						Tag t = null;
						try
						{
							t = Tag.readFrom(chunkIn);
						}
						catch (IOException e) 
						{
							System.out.println("IO Exception at " + files.get(fileIndex).toString() + ". Most likely due to a file not associated with a Minecraft save file.");
							e.printStackTrace();
						}

						chunkIn.close();

						if (t!=null)
						{
							Tag level = t.findTagByName("Level");
							Tag xPos = level.findTagByName("xPos");
							Tag zPos = level.findTagByName("zPos");

							if ((Integer) xPos.getValue() > maxXPos) {
								maxXPos = (Integer) xPos.getValue();
							}
							if ((Integer) xPos.getValue() < minXPos) {
								minXPos = (Integer) xPos.getValue();
							}
							if ((Integer) zPos.getValue() > maxZPos) {
								maxZPos = (Integer) zPos.getValue();
							}
							if ((Integer) zPos.getValue() < minZPos) {
								minZPos = (Integer) zPos.getValue();
							}

							chunkMap.put(new Vec2int((Integer) xPos.getValue(), (Integer) zPos.getValue()), files.get(fileIndex));

							progress = (int) Math.floor(fileIndex * 100f / files.size());

							setProgress(Math.min(progress, 100));
							chunkCount++;
						}
					}

					int width = maxXPos - minXPos + 1;
					// Four extra chunk rows (64 pixels) give room for columns that are drawn above
					// their tile by their height.
					int height = maxZPos - minZPos + 1 + 4;

					image = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().getDefaultConfiguration().createCompatibleImage(16 * width, 16 * height, Transparency.TRANSLUCENT);
					gc = image.createGraphics();
					gc.setColor(bgColor);
					gc.fillRect(0, 0, image.getWidth(), image.getHeight());
					// Moves every later draw down 64 pixels so that the room added above is used
					// by raised columns.
					gc.translate(0, 64);

					// Chunks are drawn in increasing x then z, so tiles with larger z, drawn
					// later, paint over raised columns from smaller z.
					for (int xChunk = minXPos; xChunk <= maxXPos; xChunk++)
					{
						for (int zChunk = minZPos; zChunk <= maxZPos; zChunk++) 
						{
							if (this.isCancelled()) 
							{
								MiscUtil.p("Cancelled 4");
								return -1; // Cancelled
							}
							File fileChunk = chunkMap.get(new Vec2int(xChunk, zChunk));
							if (fileChunk != null)
							{
								FileInputStream chunkIn = new FileInputStream(fileChunk);
								// This read has no local catch, so a parse failure here ends the
								// whole render with code 102.
								Tag c = Tag.readFrom(chunkIn);
								chunkIn.close();

								Tag xPos = c.findTagByName("xPos");
								Tag zPos = c.findTagByName("zPos");

								Tag blocks = c.findTagByName("Blocks");

								int xpos = (Integer) xPos.getValue();
								int zpos = (Integer) zPos.getValue();

								xpos -= minXPos;
								zpos -= minZPos;

								byte[] bytes = (byte[]) blocks.getValue();


								// Position of this chunk in the full bounding grid, empty cells
								// included: with z from 0 to 4 (5 rows), chunk (2,3) gets
								// 2*5+3=13, which is 65 percent of a 4-by-5 grid.
								int gridIndex = ((xChunk - minXPos) * (maxZPos - minZPos + 1) + (zChunk - minZPos));

								if (++timeCount > 100) 
								{
									long chunkDelta = System.currentTimeMillis() - lastChunkTime;
									lastChunkTime = System.currentTimeMillis();

									timeLeft = 1f / chunkDelta * 1000 / 100 * (width * (maxZPos - minZPos + 1) - gridIndex);
									timeCount = 0;
								}

								curChunk++;
								Color pixelColour = new Color(255,255,255,0);

								for (int x = 0; x < 16; x++)
								{
									for (int z = 0; z < 16; z++) 
									{
										if (type==1) // CAVE RENDER
										{
											// The same see-through IDs as the top-down cave mode,
											// built for each column.
											ArrayList<Byte> caveModeDontRender = new ArrayList<Byte>();
											caveModeDontRender.add((byte) 0);
											caveModeDontRender.add((byte) 17);
											caveModeDontRender.add((byte) 18);


											int y = 127;
											// Finds the highest block that is not air, trunk or
											// leaf; if none is found topLevel stays 0.
											int topLevel = 0;
											while (y >= 0)
											{
												if (notEqualTo(bytes[y+(z*128 + x*128*16)], caveModeDontRender))
												{
													topLevel = y;
													break;
												}
												y--;
											}

											// Each air block up to that top is drawn as a raised
											// pixel, with the colour building up from one air
											// block to the next.
											for (y = 0; y <= topLevel; y++)
											{
												if (bytes[y+(z*128 + x*128*16)] == 0)
												{
													Color airColour = ColourUtil.getGradientColor(ColourUtil.opposite(bgColor), ColourUtil.opposite(bgColor).brighter(), (int)(y/255f*100f));
													airColour = new Color(airColour.getRed(), airColour.getGreen(), airColour.getBlue(), 150);

													pixelColour = ColourUtil.addToColour(pixelColour, airColour);

													int alpha  = 128-(y+30);
													if (alpha < 0) alpha = 0;
													alpha = (int) (alpha*(128f/255f));
													alpha = (int) (alpha*((depthContrast+30f)/100f *6f));
													int alpha2 = alpha + (int)(darkness*1.5f);
													if (alpha2>255) alpha2 = 255;

													if ((bytes[y+(z*128 + x*128*16)] != 8) &&
															(bytes[y+(z*128 + x*128*16)] != 9) &&
															(bytes[y+(z*128 + x*128*16)] != 10) &&
															(bytes[y+(z*128 + x*128*16)] != 11))
													{
														pixelColour = ColourUtil.addToColour(pixelColour, new Color(0,0,0, alpha2));
													}

													gc.setColor(pixelColour);
													// A block at height y lands y pixels above its tile
													// position, which is what gives the oblique look.
													gc.drawLine(xpos*16 + x, zpos*16 + z-y, xpos*16 + x, zpos*16 + z-y);

													// A faint dark pixel just below each drawn block
													// shades its lower edge; a later block on that pixel
													// covers it.
													gc.setColor(new Color(0,0,0,50));
													gc.drawLine(xpos*16 + x, zpos*16 + z-y+1, xpos*16 + x, zpos*16 + z-y+1);
												}
											}

										}
										else if (type==2) // CUSTOM COLOUR RENDER
										{
											for (int y = 0; y <= 127; y++)
											{
												// Only blocks that are in the chosen list and not in
												// the do-not-render list are drawn in custom mode.
												if (notEqualTo(bytes[y+(z*128 + x*128*16)], dontRender) && equalTo(bytes[y+(z*128 + x*128*16)], blockRender))
												{
													// A block is skipped only when the blocks above it,
													// in front of it (z+1) and above-in-front are all
													// chosen and opaque; the above-in-front block lands
													// on the same pixel and is drawn later, so it would
													// cover this one. Blocks at z=15 are never skipped.
													if (!((y < 127) && 
															equalTo(bytes[y+1+(z*128 + x*128*16)], blockRender) && 
															(getBlockColor(bytes[y+1+(z*128 + x*128*16)]).getAlpha() == 255) &&
															(z < 15) &&
															equalTo(bytes[y+((z+1)*128 + x*128*16)], blockRender) &&
															(getBlockColor(bytes[y+((z+1)*128 + x*128*16)]).getAlpha() == 255) &&
															equalTo(bytes[y+1+((z+1)*128 + x*128*16)], blockRender) &&
															(getBlockColor(bytes[y+1+((z+1)*128 + x*128*16)]).getAlpha() == 255)
															)
															)
													{
														pixelColour = getBlockColor(bytes[y+(z*128 + x*128*16)]);

														int alpha  = 128-(y+30);
														if (alpha < 0) alpha = 0;
														alpha = (int) (alpha*(128f/255f));
														alpha = (int) (alpha*((depthContrast+30f)/100f *6f));
														int alpha2 = alpha + (int)(darkness*1.5f);
														if (alpha2>255) alpha2 = 255;

														if ((bytes[y+(z*128 + x*128*16)] != 8) &&
																(bytes[y+(z*128 + x*128*16)] != 9) &&
																(bytes[y+(z*128 + x*128*16)] != 10) &&
																(bytes[y+(z*128 + x*128*16)] != 11))
														{
															pixelColour = ColourUtil.addToColour(pixelColour, new Color(0,0,0, alpha2));
														}

														gc.setColor(pixelColour);
														gc.drawLine(xpos*16 + x, zpos*16 + z-y, xpos*16 + x, zpos*16 + z-y);

														if (getBlockColor(bytes[y+(z*128 + x*128*16)]).getAlpha() == 255)
														{
															gc.setColor(new Color(0,0,0,50));
															gc.drawLine(xpos*16 + x, zpos*16 + z-y+1, xpos*16 + x, zpos*16 + z-y+1);
														}
													}
												}
											}
										}
										else if (type==0) // NORMAL RENDER
										{
											// In hell mode drawing stops at the first air block
											// below the top, leaving out the upper layer;
											// otherwise the whole column up to 127 is drawn.
											int top = 127;
											if (hellMode)
											{
												int y = 127;
												while (y >= 0 && bytes[y+(z*128 + x*128*16)] != 0)
													{
														y--;
													}
													
													if (y <= 0) y = 1;
													top = y;
											}
											
											for (int y = 0; y <= top; y++)
											{
												if (notEqualTo(bytes[y+(z*128 + x*128*16)], dontRender))
												{
													// The same covering test as in custom mode, using
													// the do-not-render list in place of the chosen
													// list.
													if ((y < 127) && 
															notEqualTo(bytes[y+1+(z*128 + x*128*16)], dontRender) &&
															(getBlockColor(bytes[y+1+(z*128 + x*128*16)]).getAlpha() == 255) &&
															(z < 15) &&
															notEqualTo(bytes[y+((z+1)*128 + x*128*16)], dontRender) &&
															(getBlockColor(bytes[y+((z+1)*128 + x*128*16)]).getAlpha() == 255) &&
															notEqualTo(bytes[y+1+((z+1)*128 + x*128*16)], dontRender) &&
															(getBlockColor(bytes[y+1+((z+1)*128 + x*128*16)]).getAlpha() == 255)
															)
													{
														continue;
													}

													pixelColour = getBlockColor(bytes[y+(z*128 + x*128*16)]);

													int alpha  = 128-(y+30);
													if (alpha < 0) alpha = 0;
													alpha = (int) (alpha*(128f/255f));
													alpha = (int) (alpha*((depthContrast+30f)/100f *6f));
													int alpha2 = alpha + (int)(darkness*1.5f);
													if (alpha2>255) alpha2 = 255;

													// Water and lava (IDs 8 to 11) keep their plain
													// table colour; all other blocks get the depth and
													// darkness shading.
													if ((bytes[y+(z*128 + x*128*16)] != 8) &&
															(bytes[y+(z*128 + x*128*16)] != 9) &&
															(bytes[y+(z*128 + x*128*16)] != 10) &&
															(bytes[y+(z*128 + x*128*16)] != 11))
													{
														pixelColour = ColourUtil.addToColour(pixelColour, new Color(0,0,0, alpha2));
													}

													gc.setColor(pixelColour);
													gc.drawLine(xpos*16 + x, zpos*16 + z-y, xpos*16 + x, zpos*16 + z-y);

													if (getBlockColor(bytes[y+(z*128 + x*128*16)]).getAlpha() == 255)
													{
														gc.setColor(new Color(0,0,0,50));
														gc.drawLine(xpos*16 + x, zpos*16 + z-y+1, xpos*16 + x, zpos*16 + z-y+1);
													}
												}
											}
										}
									}
								}

								// Progress follows the grid position, so empty grid cells still
								// count toward 100.
								progress = (int) Math.floor(gridIndex * 100f / (width * (maxZPos - minZPos + 1)));

								setProgress(Math.min(progress, 100));

								i++;
							}
						}
					}
				}
				// The output file name is the current date text with colons and spaces replaced by
				// dashes, which keeps it usable as a file name.
				Date d = new Date();
				String filename = d.toString();
				filename = filename.replace(':', '-').replace(' ', '-');
				File imageFile = new File(saveDir + File.separatorChar + filename + "." + filetype);

				// The image is written in the format named by filetype, which is also the file
				// extension.
				imageFile.createNewFile();
				ImageIO.write(image, filetype, imageFile);

				setProgress(100);

				// The Graphics2D is only released after the image has been written.
				gc.dispose();

				MiscUtil.p("Time Taken: " + (System.currentTimeMillis() - startTime));

			}
			catch (FileNotFoundException e) 
			{
				// Code 101 is reported by done() as a file not found error.
				e.printStackTrace();
				return 101;
			}
			catch (IOException e) 
			{
				// Any other I/O failure, including an unparsed chunk in the oblique pass, becomes
				// code 102.
				e.printStackTrace();
				return 102;
			}

			return 1;
		}

		/**
		 * Collects doInBackground's result; get() on a cancelled worker throws
		 * CancellationException, so a cancel and any failed run both map to -1.
		 */
		private int checkForSuccess() 
		{
			try 
			{
				return task.get().intValue();
			} 
			catch (InterruptedException e) 
			{
				MiscUtil.p("InterruptedException");
				return -1;
			} 
			catch (ExecutionException e) 
			{
				MiscUtil.p("ExecutionException");
				e.printStackTrace();
				return -1;
			}
			catch (CancellationException e) 
			{
				MiscUtil.p("CancellationException");
				return -1;
			}
		}

		/**
		 * Runs on the Swing event thread after the worker finishes; codes that match no case fall
		 * to the default message.
		 */
		@Override
		public void done() 
		{
			System.out.println("Done.");

			String message = "";
			String title = "";

			switch (checkForSuccess()) 
			{
			case -1:
				message = "Cancelled.";
				title = "Cancelled.";
				break;

			case 1:
				message = "Success!";
				title = "Image rendered.";
				break;

			case 100:
				message = "Woops!";
				title = "Could not find world save.";
				break;

			case 101:
				message = "Erm!";
				title = "File not found exception.";
				break;

			case 102:
				message = "Oh dear!";
				title = "IO Exception.";
				break;

			default:
				message = "Extraordinary.";
				title = "Something wierd happened. Did you divide by zero?";
			}

			JOptionPane.showMessageDialog(parent, message, title, JOptionPane.WARNING_MESSAGE);
			// Re-enabled here as well as in propertyChange, so the button comes back even when the
			// last progress event came before the task finished.
			MineMap.renderButton.setEnabled(true);
		}
	}

	/**
	 * Rows are indexed by block ID: label, then red, green, blue and alpha. An alpha below 255 is
	 * what the renderers test to treat a block as see-through, and row 9's alpha doubles as the
	 * per-block water opacity.
	 */
	public static Object[][] blockColours = {
			{"0 - Air",					0,		0,		0,		0},
			{"1 - Rock",				120,	120,	120,	255},
			{"2 - Grass",				93,		206,	63,		255},
			{"3 - Dirt",				127,	100,	60,		255},
			{"4 - Stone",				115,	115,	115,	255},
			{"5 - Wood",				150,	130,	75,		255},
			{"6 - Shrub",				91,		111,	36,		255},
			{"7 - Blackrock",			64,		64,		64,		255},
			{"8 - Water",				44,		76,		255,	30},
			{"9 - Still Water",			35,		50,		255,	30},
			{"10 - Lava",				250,	185,	15,		255},
			{"11 - Still Lava",			240,	170,	15,		255},
			{"12 - Sand",				228,	224,	179,	255},
			{"13 - Gravel",				133,	124,	123,	255},
			{"14 - Gold Rock",			139,	130,	110,	255},
			{"15 - Iron Rock",			134,	124,	118,	255},
			{"16 - Coal",				70,		70,		71,		255},
			{"17 - Trunk",				103,	78,		50,		255},
			{"18 - Leaf",				90,		230,	80,		220},
			{"19 - Sponge",				160,	160,	50,		250},
			{"20 - Glass",				230,	230,	230,	20},
			{"21 - Red",				255,	0,		0,		255},
			{"22 - Orange",				255,	200,	0,		255},
			{"23 - Yellow",				255,	255,	0,		255},
			{"24 - Light Green",		100,	200,	150,	255},
			{"25 - Green",				0,		255,	0,		255},
			{"26 - Aqua Green",			0,		255,	150,	255},
			{"27 - Cyan",				30,		200,	150,	255},
			{"28 - Light Blue",			100,	100,	255,	255},
			{"29 - Blue",				0,		0,		255,	255},
			{"30 - Purple",				200,	50,		200,	255},
			{"31 - Light Purple",		220,	80,		240,	255},
			{"32 - Pink",				255,	200,	200,	255},
			{"33 - Dark Pink",			200,	130,	130,	255},
			{"34 - Dark Grey",			100,	100,	100,	255},
			{"35 - Light Grey",			200,	200,	200,	255},
			{"36 - White",				0,		0,		0,		255},
			{"37 - Yellow Flower",		230,	230,	100,	100},
			{"38 - Red Flower",			230,	100,	100,	100},
			{"39 - Mushroom",			143,	114,	95,		100},
			{"40 - Red Mushroom",		200,	60,		60,		100},
			{"41 - Gold Solid",			210,	200,	70,		255},
			{"42 - Iron",				182,	182,	182,	255},
			{"43 - Staircase full",		126,	126,	126,	255},
			{"44 - Staircase step",		139,	139,	139,	255},
			{"45 - Brick",				144,	100,	100,	255},
			{"46 - TNT",				100,	45,		30,		255},
			{"47 - Bookcase",			126,	100,	60,		255},
			{"48 - Stonevine",			80,		90,		80,		255},
			{"49 - Obsidian",			15,		15,		25,		255},
			{"50 - Torch",				255,	255,	25,		255},
			{"51 - Fire",				230,	170,	23,		200},
			{"52 - Mob Spawner",		210,	100,	210,	255},
			{"53 - Wooden Stairs",		134,	110,	70,		255},
			{"54 - Chest",				115,	80,		30,		255},
			{"55 - Redstone Wire",		150,	30,		30,		255},
			{"56 - Diamond Ore",		115,	125,	145,	255},
			{"57 - Diamond Block",		85,		170,	170,	255},
			{"58 - Workbench",			108,	70,		40,		255},
			{"59 - Crops",				106,	150,	110,	255},
			{"60 - Soil",				90,		60,		30,		255},
			{"61 - Furnace",			90,		90,		90,		255},
			{"62 - Burning Furnace",	90,		90,		90,		255},
			{"63 - Sign Post",			150,	130,	80,		255},
			{"64 - Wooden Door",		140,	100,	50,		255},
			{"65 - Ladder",				130,	115,	90,		255},
			{"66 - Minecart Tracks",	130,	120,	100,	255},
			{"67 - Cobblestone Stairs",	76,		76,		76,		255},
			{"68 - Wall Sign",			156,	126,	77,		255},
			{"69 - Lever",				118,	109,	96,		255},
			{"70 - Stone Pressure Plate",119,	119,	119,	255},
			{"71 - Iron Door",			168,	168,	168,	255},
			{"72 - Wooden Pressure Plate", 144,	117,	73,		255},
			{"73 - Redstone Ore",		99,		90,		90,		255},
			{"74 - Glowing Redstone Ore", 99,	90,		90,		255},
			{"75 - Redstone Torch Off",	117,	100,	90,		255},
			{"76 - Redstone Torch On",	175,	100,	80,		255},
			{"77 - Stone Button",		100,	100,	100,	255},
			{"78 - Snow",				230,	244,	244,	255},
			{"79 - Ice",				120,	150,	227,	130},
			{"80 - Snow Block",			190,	200,	200,	255},
			{"81 - Cactus",				12,		90,		20,		255},
			{"82 - Clay",				124,	124,	140,	255},
			{"83 - Reed",				143,	165,	120,	255},
			{"84 - Jukebox",			100,	65,		50,		255},
			{"85 - Fence",				110,	100,	75,		255},
			{"86 - Pumpkin",			156,	98,		15,		255},
			{"87 - Netherstone",		96,		51,		50,		255},
			{"88 - Slow Sand",			71,		55,		44,		255},
			{"89 - Lightstone",			120,	98,		56,		255},
			{"90 - Portal",				57,		24,		104,	175},
			{"91 - Jack-O-Lantern",		158,	100,	16,		255},
	};


	/**
	 * Looks up the table row for a block ID; block bytes are signed, so IDs of 128 and above
	 * arrive negative and, like IDs past the table, give black.
	 */
	private Color getBlockColor(int id)
	{
		if (id>=0 && id<blockColours.length)
			return new Color(((Integer)blockColours[id][1]).intValue(), ((Integer)blockColours[id][2]).intValue(), ((Integer)blockColours[id][3]).intValue(), ((Integer)blockColours[id][4]).intValue());
		else
			return Color.BLACK;
	}


	/**
	 * Returns false as soon as the block is in the list. Comparing Byte objects with == works here
	 * because autoboxing a byte always returns the one cached Byte for that value.
	 */
	public boolean notEqualTo(Byte block, ArrayList<Byte> dontRender)
	{
		for (Byte element : dontRender)
		{
			if (block == element) return false;
		}
		return true;
	}

	/**
	 * Returns true if the byte matches any ID in the list by value; an empty list never matches.
	 */
	public boolean equalTo(byte block, ArrayList<Byte> blockIds)
	{
		for (int i = 0; i < blockIds.size(); i++) 
		{
			if (block == blockIds.get(i).byteValue()) 
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Must create the monitor before starting the task, since progress events from the task go
	 * straight to it.
	 */
	public void renderWorld(Component parent, RenderSettings rs) 
	{

		progressMonitor = new ProgressMonitor(parent, "Rendering World", "", 0, 100);
		progressMonitor.setProgress(0);

		task = new Task(parent, rs);

		task.addPropertyChangeListener(this);
		task.execute();
	}


	/**
	 * Called for each property event of the task; only "progress" events update the monitor.
	 */
	@Override
	public void propertyChange(PropertyChangeEvent evt) 
	{

		if ("progress" == evt.getPropertyName())
		{
			int progress = (Integer) evt.getNewValue();
			progressMonitor.setProgress(progress);
			String note = ".";
			// The note shows 1 to 10 dots that cycle with the chunk count, e.g. curChunk 23 gives
			// 4 dots.
			for (int i = 0; i < (curChunk % 10); i++) 
			{
				note += ".";
			}

			if (stage == 0) note = "";

			progressMonitor.setNote(note);

			// Cancelling the monitor asks the task to stop without interrupting it; the worker
			// notices at its next isCancelled check and returns -1.
			if (progressMonitor.isCanceled() || task.isDone()) 
			{
				Toolkit.getDefaultToolkit().beep();
				if (progressMonitor.isCanceled()) 
				{
					task.cancel(false);
				}

				MineMap.renderButton.setEnabled(true);
			}
		}
	}

}
