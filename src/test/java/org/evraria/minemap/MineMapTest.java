/*
 * Drives the MineMap window through Swing and checks its start-up defaults, its controls, what a
 * render prints and writes, and the settings it saves and restores. Helpers open a window, search
 * component trees for a type, wait for a shown dialog and click Render while capturing standard
 * output. Several tests point the world directory at a folder that does not exist, so the render
 * ends in the not-found dialog and only the printed settings are checked. MapGen.blockColours is
 * static and shared by every window, so tests that edit it put the old cell back in a finally
 * block.
 */
package org.evraria.minemap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import javax.imageio.ImageIO;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFormattedTextField;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import minecraft.SampleWorld;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MineMapTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Runs call on the event dispatch thread, waits for it and returns its result. A checked
	 * exception is rewrapped because the Runnable cannot throw one; invokeAndWait then throws
	 * InvocationTargetException on the test thread, as it also does when an assertion inside call
	 * fails.
	 */
	static <T> T onEdt(Callable<T> call) throws Exception {
		AtomicReference<T> result = new AtomicReference<T>();
		SwingUtilities.invokeAndWait(() -> {
			try {
				result.set(call.call());
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		return result.get();
	}

	static MineMap open() throws Exception {
		return onEdt(() -> {
			MineMap window = new MineMap();
			window.setVisible(true);
			return window;
		});
	}

	/**
	 * Depth-first search that looks inside nested containers and returns the first component of
	 * the type, or null if there is none.
	 */
	static <T extends Component> T find(Container in, Class<T> type) {
		for (Component c : in.getComponents()) {
			if (type.isInstance(c)) return type.cast(c);
			if (c instanceof Container) {
				T found = find((Container) c, type);
				if (found != null) return found;
			}
		}
		return null;
	}

	/** Waits for a shown dialog holding a T, such as the result dialog or a folder chooser. */
	static <T extends Component> JDialog dialogWith(Class<T> type) throws Exception {
		// Polls every 50 ms for up to 400 rounds, about 20 seconds, because the dialog can appear
		// after the caller's own call has returned.
		for (int i = 0; i < 400; i++) {
			for (Window w : Window.getWindows()) {
				if (w instanceof JDialog && w.isShowing() && find((JDialog) w, type) != null) return (JDialog) w;
			}
			Thread.sleep(50);
		}
		throw new AssertionError("no dialog with a " + type.getSimpleName());
	}

	/** Clicks Render, closes the result dialog, and returns what was printed, the dialog's message and its title. */
	static String[] render() throws Exception {
		// Output is captured only while the click runs, and the real stream is put back even if
		// the click throws.
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			onEdt(() -> { MineMap.renderButton.doClick(); return null; });
		} finally {
			System.setOut(out);
		}
		JDialog dialog = dialogWith(JOptionPane.class);
		String[] result = {printed.toString(), (String) find(dialog, JOptionPane.class).getMessage(), dialog.getTitle()};
		onEdt(() -> { dialog.dispose(); return null; });
		return result;
	}

	@Test
	public void startOpensFourTabsWithDefaults() throws Exception {
		MineMap w = open();
		JTabbedPane tabs = find(w.getContentPane(), JTabbedPane.class);
		assertEquals(4, tabs.getTabCount());
		String[] titles = {"Settings", "Rendering", "Blocks", "Colours"};
		for (int i = 0; i < 4; i++) assertEquals(titles[i], tabs.getTitleAt(i));
		// Both directory fields start at the canonical path of the working directory.
		String cwd = new File("").getCanonicalPath();
		assertEquals(cwd, w.worldDirField.getText());
		assertEquals(cwd, w.saveDirField.getText());
		assertEquals("png", w.filetypeCombo.getSelectedItem());
		assertTrue(w.topDown.isSelected() && w.land.isSelected());
		assertFalse(w.blockNum.isEnabled());
		assertEquals(75, w.depthContrastSlider.getValue());
		assertEquals(0, w.darknessSlider.getValue());
		for (JFormattedTextField f : new JFormattedTextField[] {w.redField, w.greenField, w.blueField, w.alphaField}) assertEquals(0, f.getValue());
		for (JCheckBox box : new JCheckBox[] {w.snow, w.ice, w.water, w.lava, w.trees, w.fire, w.redstone}) assertTrue(box.isSelected());
	}

	@Test
	public void anyArgumentPrintsUsageAndExits() throws Exception {
		// Runs a separate JVM on the same class path, since an argument ends that process with
		// exit status 255, which would also end this test run.
		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		Process p = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), MineMap.class.getName(), "-w")
				.redirectErrorStream(true).start();
		String printed = new String(p.getInputStream().readAllBytes());
		assertEquals(255, p.waitFor());
		assertTrue(printed.contains("NONE OF THESE WORK YET - USE THE GUI"));
	}

	@Test
	public void dirButtonChoosesACanonicalFolderAndCancelKeepsTheField() throws Exception {
		MineMap w = open();
		File chosen = tmp.newFolder("chosen");
		for (boolean approve : new boolean[] {true, false}) {
			String before = w.worldDirField.getText();
			// The click is queued with invokeLater, so this thread stays free to find and drive
			// the chooser while the click is still running. The chooser must open in the folder
			// the field already names.
			SwingUtilities.invokeLater(w.chooseWorldDir::doClick);
			JFileChooser chooser = find(dialogWith(JFileChooser.class), JFileChooser.class);
			assertEquals(new File(before).getCanonicalFile(), chooser.getCurrentDirectory().getCanonicalFile());
			onEdt(() -> {
				// The chooser is given chosen/. as its selection: approving must put the folder's
				// canonical path in the field, and cancelling must leave the field unchanged.
				chooser.setSelectedFile(new File(chosen, "."));
				if (approve) chooser.approveSelection(); else chooser.cancelSelection();
				return null;
			});
			assertEquals(approve ? chosen.getCanonicalPath() : before, onEdt(w.worldDirField::getText));
		}
	}

	@Test
	public void blocksModeEnablesTheFieldAndPassesItsIds() throws Exception {
		MineMap w = open();
		// Only Blocks mode enables the ID field; choosing Land or Cave afterwards disables it
		// again.
		onEdt(() -> {
			w.block.doClick();
			assertTrue(w.blockNum.isEnabled());
			w.land.doClick();
			assertFalse(w.blockNum.isEnabled());
			w.block.doClick();
			w.cave.doClick();
			assertFalse(w.blockNum.isEnabled());
			w.block.doClick();
			w.blockNum.setText("2, 3, 41");
			// With no world at this path, the render stops at the not-found dialog after printing
			// its settings.
			w.worldDirField.setText(new File(tmp.getRoot(), "missing").getPath());
			return null;
		});
		String[] result = render();
		assertTrue(result[0].contains("BlockRender: [2, 3, 41]"));
		assertEquals("Could not find world save.", result[2]);
	}

	@Test
	public void colourFieldsRefreshThePreviewOnKeys() throws Exception {
		MineMap w = open();
		onEdt(() -> {
			// Red is typed out of range and green is not a number. The preview is expected to
			// clamp 300 to 255 and read abc as 0; the red field keeps 300 and the green field
			// shows 0.
			String[] typed = {"300", "abc", "128"};
			JFormattedTextField[] fields = {w.redField, w.greenField, w.blueField};
			for (int i = 0; i < 3; i++) {
				fields[i].setText(typed[i]);
				// Sent to the field's own key listeners, as focus would route the keystroke.
				KeyEvent key = new KeyEvent(fields[i], KeyEvent.KEY_RELEASED, System.currentTimeMillis(), 0, KeyEvent.VK_0, '0');
				for (KeyListener listener : fields[i].getKeyListeners()) listener.keyReleased(key);
			}
			assertEquals(new Color(255, 0, 128), w.colourPanel.getBackground());
			assertEquals(300, w.redField.getValue());
			assertEquals("300", w.redField.getText());
			assertEquals(0, w.greenField.getValue());
			assertEquals("0", w.greenField.getText());
			w.worldDirField.setText(new File(tmp.getRoot(), "missing").getPath());
			return null;
		});
		// The render takes the field clamped, as the preview shows it.
		assertTrue(render()[0].contains("BGColour: java.awt.Color[r=255,g=0,b=128]"));
	}

	@Test
	public void untickedBlocksAreLeftOutOfTheRender() throws Exception {
		MineMap w = open();
		onEdt(() -> {
			// Unticking water adds its IDs 8 and 9 to ID 0 in the list of blocks left out.
			w.water.setSelected(false);
			w.worldDirField.setText(new File(tmp.getRoot(), "missing").getPath());
			return null;
		});
		assertTrue(render()[0].contains("DontRender: [0, 8, 9]"));
	}

	@Test
	public void renderButtonWritesTheImageAndIsEnabledAgain() throws Exception {
		File world = tmp.newFolder("world");
		File save = tmp.newFolder("save");
		// The sample world spans three chunks in x, so the oblique image is 3 × 16 = 48 pixels
		// wide.
		SampleWorld.main(new String[] {world.getPath()});
		MineMap w = open();
		onEdt(() -> {
			w.worldDirField.setText(world.getPath());
			w.saveDirField.setText(save.getPath());
			w.oblique.doClick();
			return null;
		});
		assertEquals("Success!", render()[1]);
		assertEquals(48, ImageIO.read(save.listFiles()[0]).getWidth());
		// The button is polled for up to 5 seconds because it can be enabled again after the
		// dialog has already been shown.
		for (int i = 0; i < 100 && !MineMap.renderButton.isEnabled(); i++) Thread.sleep(50);
		assertTrue(MineMap.renderButton.isEnabled());
	}

	@Test
	public void editedColourIsUsedByTheNextRender() throws Exception {
		// Cell [41][1] is the red value of block 41. It is saved so it can be put back, since the
		// static table outlives this test.
		Object saved = MapGen.blockColours[41][1];
		try {
			File world = RenderTest.chunkWorld(tmp.newFolder("world"), new int[] {0, 0, 0, 15, 64, 15, 41});
			File save = tmp.newFolder("save");
			MineMap w = open();
			onEdt(() -> {
				// The edit goes through the table's own editor, so stopCellEditing commits the
				// text through the model's setValueAt, as a user's edit would.
				w.colourTable.editCellAt(41, 1);
				((JTextField) w.colourTable.getEditorComponent()).setText("0");
				w.colourTable.getCellEditor().stopCellEditing();
				w.worldDirField.setText(world.getPath());
				w.saveDirField.setText(save.getPath());
				return null;
			});
			assertEquals(Integer.valueOf(0), MapGen.blockColours[41][1]);
			assertEquals("Success!", render()[1]);
			Color gold = new Color(ImageIO.read(save.listFiles()[0]).getRGB(3, 3));
			// A red value of 0 with green kept shows that the edited row, not the old one, was
			// used.
			assertTrue(gold.getRed() == 0 && gold.getGreen() > 50);
		} finally {
			MapGen.blockColours[41][1] = saved;
		}
	}

	@Test
	public void closingSavesSettingsThatTheNextStartRestores() throws Exception {
		// Both files are written to the working directory, so the finally block deletes them.
		File settings = new File("minemap.settings");
		File colours = new File("minemap.colours");
		Object saved = MapGen.blockColours[41][1];
		try {
			MineMap w = open();
			onEdt(() -> {
				w.worldDirField.setText("/some/world");
				w.saveDirField.setText("/some/save");
				w.filetypeCombo.setSelectedItem("gif");
				w.oblique.setSelected(true);
				w.block.doClick();
				w.blockNum.setText("2, 41");
				w.depthContrastSlider.setValue(30);
				w.darknessSlider.setValue(60);
				w.redField.setValue(12);
				w.alphaField.setValue(78);
				w.water.setSelected(false);
				w.colourTable.setValueAt(7, 41, 1);
				// dispose() saves and then exits the JVM, so its save is called alone.
				Method save = MineMap.class.getDeclaredMethod("saveSettings");
				save.setAccessible(true);
				save.invoke(w);
				return null;
			});
			// The cell in memory is reset before the next start, so a 7 read back there can only
			// come from the saved colour file.
			MapGen.blockColours[41][1] = saved;

			MineMap next = open();
			assertEquals("/some/world", next.worldDirField.getText());
			assertEquals("/some/save", next.saveDirField.getText());
			assertEquals("gif", next.filetypeCombo.getSelectedItem());
			assertTrue(next.oblique.isSelected() && next.block.isSelected() && next.blockNum.isEnabled());
			assertEquals("2, 41", next.blockNum.getText());
			assertEquals(30, next.depthContrastSlider.getValue());
			assertEquals(60, next.darknessSlider.getValue());
			assertEquals(12, next.redField.getValue());
			assertEquals(78, next.alphaField.getValue());
			assertFalse(next.water.isSelected());
			assertTrue(next.snow.isSelected());
			assertEquals(7, next.colourTable.getValueAt(41, 1));

			MapGen.blockColours[41][1] = saved;
			for (File file : new File[] {settings, colours}) {
				byte[] bytes = Files.readAllBytes(file.toPath());
				// With one byte of each saved file overwritten, the next start is expected to
				// ignore both files and show the defaults and the table's original colour.
				bytes[7] = 2;
				Files.write(file.toPath(), bytes);
			}
			MineMap other = open();
			assertEquals(new File("").getCanonicalPath(), other.worldDirField.getText());
			assertTrue(other.topDown.isSelected() && other.land.isSelected() && other.water.isSelected());
			assertEquals(saved, other.colourTable.getValueAt(41, 1));
		} finally {
			settings.delete();
			colours.delete();
			MapGen.blockColours[41][1] = saved;
		}
	}
}
