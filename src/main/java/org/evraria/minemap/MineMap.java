/*
 * Builds and runs a Swing window for setting up and starting a map render of a world directory.
 * initializeGui creates the widgets across four tabs. setFields fills in defaults and then
 * overlays values from two binary files in the working directory. The Render button gathers every
 * widget's value into a RenderSettings and passes it to MapGen.renderWorld. Settings and the
 * shared MapGen.blockColours table are read at startup and written back by dispose, which also
 * ends the process. The widget fields exist only after initializeGui, so the settings load, the
 * settings save and the render handler all depend on setVisible having run initialize first.
 */
package org.evraria.minemap;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFormattedTextField;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;
import javax.swing.table.TableColumn;

import org.evraria.math.MathUtil;
import org.evraria.util.StringUtil;

/**
 * The frame is its own listener. Buttons and radio buttons report through actionPerformed and are
 * told apart by action command, while the four colour fields report every key event so the preview
 * can refresh.
 */
public class MineMap extends JFrame implements ActionListener, KeyListener {
	/* -------------------------------------------------
	 * Main class and GUI
	 * -------------------------------------------------
	 */
	
	private static final long serialVersionUID = -3726900414619671593L;
	
	/**
	 * Written as the first long of both saved files. Loading either file stops as soon as its
	 * leading long differs from this value, leaving the current values untouched.
	 */
	public static long versionNum = 3;
	
	/**
	 * Static so it can be reached without a reference to this frame. actionPerformed disables it
	 * once a render starts, and nothing in this class enables it again.
	 */
	public static JButton renderButton;
	
	/**
	 * Not editable, so it changes only through setFields, loadSettings and the directory chooser
	 * in actionPerformed.
	 */
	JTextField worldDirField;
	JTextField saveDirField;
	
	/**
	 * Holds "png" and "gif". The selected string is saved as text and passed to the render as the
	 * output type.
	 */
	JComboBox filetypeCombo;
	
	/**
	 * Projection group. The selected button becomes index 0, 1 or 2 in the render settings.
	 */
	JRadioButton topDown;
	JRadioButton oblique;
	JRadioButton isometric;
	
	/**
	 * Mode group, also mapped to 0, 1 or 2. Each of these buttons fires blockFieldUpdate when
	 * clicked.
	 */
	JRadioButton land;
	JRadioButton cave;
	JRadioButton block;
	
	JButton chooseWorldDir;
	JButton chooseSaveDir;
	
	/**
	 * Comma separated block IDs, read only in Blocks mode. It is enabled only while the Blocks
	 * button is selected.
	 */
	JTextField blockNum;
	
	/**
	 * Both sliders run from 0 to 100 and pass their raw value to the render.
	 */
	JSlider depthContrastSlider;
	JSlider darknessSlider;
	
	/**
	 * Formatted fields for the background colour. Each holds an Integer, which the preview and the
	 * render clamp to 0..255, while saveSettings writes the value unclamped.
	 */
	JFormattedTextField redField;
	JFormattedTextField greenField;
	JFormattedTextField blueField;
	JFormattedTextField alphaField;
	JPanel colourPanel;
	
	/**
	 * A checked box keeps its blocks in the render. Each unchecked box adds its block IDs to the
	 * exclusion list built in actionPerformed.
	 */
	JCheckBox snow;
	JCheckBox ice;
	JCheckBox water;
	JCheckBox lava;
	JCheckBox trees;
	JCheckBox fire;
	JCheckBox redstone;
	
	JTable colourTable;
	
	/**
	 * Guards initializeGui so that repeated setVisible calls build the widgets only once.
	 */
	private boolean initialized = false;
	
    public MineMap() {
        super("MineMap - Sam Porter");
    }
    
    /**
     * setFields reads the widget fields, so it must follow initializeGui. setVisible calls this on
     * every show, so each call reruns setFields and reloads both saved files, though the widgets
     * are built only once. DISPOSE_ON_CLOSE makes closing the window call the overridden dispose,
     * which saves and exits.
     */
    public void initialize() {
    	initializeGui();
    	setFields();
    	
    	setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
    }
    
    private void print(String message) {
    	System.out.println(message);
    }
    
    /**
     * Lays out pairs as rows of a two-column grid. Entry i of first goes in column 0,
     * right-aligned and unstretched, and entry i of second goes in column 1, stretched across the
     * spare width; with two entries each, the rows land at gridy 0 and 1. Unequal array lengths
     * return null, so callers must pass matching arrays.
     */
    private JPanel getDoubleGridBagRows(JComponent[] first, JComponent[] second) {
    	if (first.length != second.length) return null;
    	
    	JPanel addPane = new JPanel();
    	addPane.setBackground(Color.ORANGE);
    	addPane.setLayout(new GridBagLayout());
    	GridBagConstraints c = new GridBagConstraints();
    	c.anchor = GridBagConstraints.EAST;
    	
    	for (int i = 0; i < first.length; i++) {
    		// The same constraints object is reused for every add, so each setting that the second
    		// cell changed is reset here before the next row's label.
    		c.fill = GridBagConstraints.NONE;
    		c.insets = new Insets(5,5,5,5);
    		c.gridy = i;
    		c.gridx = 0;
    		c.weightx = 0;
   		
    		addPane.add(first[i],c);
    		
    		c.insets = new Insets(0,0,0,5);
    		c.weightx = 1;
    		c.gridx = 1;
    		c.fill = GridBagConstraints.HORIZONTAL;
    		
    		addPane.add(second[i],c);
    		
    		// Add rows
    		addPane.add(Box.createRigidArea(new Dimension(0,2)),c);
    	}
    	
    	return addPane;
    }

	/**
	 * Refreshes the preview panel from the four fields. Text that fails to parse is reset to 0,
	 * for example "abc" becomes 0. A field holding 300 previews as 255 but still holds 300; the
	 * render clamps it the same way. Alpha is checked too, but the preview is always opaque.
	 */
	private void setColourChooserBackground() {
    	int red;
    	int green;
    	int blue;
    	int alpha;
    	
    	// If something invalid is put in the colour boxes, they will be reset
    	try {
    		redField.commitEdit();
    	} catch (ParseException e) { redField.setValue(new Integer(0)); };
    	
    	try {
    		greenField.commitEdit();
    	} catch (ParseException e) { greenField.setValue(new Integer(0)); };
    	
    	try {
    		blueField.commitEdit();
    	} catch (ParseException e) { blueField.setValue(new Integer(0)); };
    	
    	try {
    		alphaField.commitEdit();
    	} catch (ParseException e) { alphaField.setValue(new Integer(0)); };
    	
    	red = (Integer) redField.getValue();
    	green = (Integer) greenField.getValue();
    	blue = (Integer) blueField.getValue();
    	alpha = (Integer) alphaField.getValue();
    	
    	red = MathUtil.bounds(red, 0, 255);
    	green = MathUtil.bounds(green, 0, 255);
    	blue = MathUtil.bounds(blue, 0, 255);
    	alpha = MathUtil.bounds(alpha, 0, 255);
    	
    	Color bgcolor = new Color(red, green, blue, 255);
    	
    	colourPanel.setBackground(bgcolor);
    }
	
    /**
     * Builds the Settings tab: a three-column block of directory and filetype rows, then the two
     * radio groups, then the block list. worldDirField, saveDirField and filetypeCombo are placed
     * here but created in initializeGui before this call; reversing that order would put nulls
     * into the row arrays.
     */
    private void setupSettingsTab(JPanel panel) {
    	chooseWorldDir  = new JButton("Dir");
    	chooseSaveDir = new JButton("Dir");
    	blockNum = new JTextField("");
    	blockNum.setToolTipText("Seperate block ID's with commas. e.g. (2, 3, 4, 12)");
    	
    	chooseWorldDir.addActionListener(this);
    	chooseSaveDir.addActionListener(this);
    	
    	chooseWorldDir.setActionCommand("chooseWorldDir");
    	chooseSaveDir.setActionCommand("chooseSaveDir");
    	
    	// The Dir buttons take no focus, so clicking them leaves keyboard focus where it was.
    	chooseWorldDir.setFocusable(false);
    	chooseSaveDir.setFocusable(false);
    	
    	panel.setLayout(new GridBagLayout());
    	
    	JComponent[] first = { new JLabel("World Dir: "), new JLabel("Save Dir: "), new JLabel("Filetype: ")};
    	JComponent[] second = { worldDirField, saveDirField, filetypeCombo};
    	// The filetype row has no button, so an empty label fills column 2 and keeps this array as
    	// long as the other two.
    	JComponent[] third = { chooseWorldDir, chooseSaveDir, new JLabel("")}; 
    	
    	GridBagConstraints c = new GridBagConstraints();
    	c.anchor = GridBagConstraints.PAGE_START;
    	c.fill = GridBagConstraints.HORIZONTAL;
    	c.weighty = 0; c.weightx = 1; c.gridx = 0; c.gridy = 0;
    	c.ipady = 0;
    	
    	// Directories, Filetype
    	panel.add(getTripleGridBagRows(first, second, third),c);
    	
    	// Radio buttons
    	c.gridy = 1; c.insets = new Insets(5,0,0,0);
    	panel.add(getRadioBoxes(),c);
    	
    	// Block panel
    	c.gridy = 2; c.weighty = 1;
    	
    	// Block list field (as arrays so we can use getDoubleGridBagRows())
    	JComponent[] blockLabels = { new JLabel("Blocks: ")};
    	JComponent[] blockFields = { blockNum};
    	
    	// This last row is added with weighty 1, so it absorbs the spare height. Anchored at
    	// PAGE_START, that keeps the rows above pinned to the top of the tab.
    	panel.add(getDoubleGridBagRows(blockLabels, blockFields),c);
    }
    
    /**
     * Builds the Rendering tab: two labelled sliders, then a row of four colour fields whose key
     * events drive the preview through the key listener methods.
     */
    private void setupRenderingTab(JPanel panel) {
    	panel.setLayout(new GridBagLayout());
    	
    	// Slider for depth contrast
    	depthContrastSlider = new JSlider(SwingConstants.HORIZONTAL, 0,100,75);
    	// Depth contrast starts at 75 and day-night at 0; loadSettings may overwrite both.
    	depthContrastSlider.setMajorTickSpacing(50);
    	depthContrastSlider.setMinorTickSpacing(5);
    	depthContrastSlider.setPaintTicks(true);
    	
    	depthContrastSlider.setBackground(Color.ORANGE);
    	depthContrastSlider.setBorder(BorderFactory.createEmptyBorder(5,5,5,5));
    	
    	// Slider for day - night darkness
    	darknessSlider = new JSlider(SwingConstants.HORIZONTAL, 0,100,0);
    	darknessSlider.setMajorTickSpacing(50);
    	darknessSlider.setMinorTickSpacing(5);
    	darknessSlider.setPaintTicks(true);
    	
    	darknessSlider.setBackground(Color.ORANGE);
    	darknessSlider.setBorder(BorderFactory.createEmptyBorder(5,5,5,5));
    	
    	// These will be added in via panel.add(getDoubleGridBagRows())
    	
    	JComponent[] first = { new JLabel("Depth Contrast: "), new JLabel("Day - Night: ")};
    	JComponent[] second = { depthContrastSlider, darknessSlider};
    	
    	GridBagConstraints c = new GridBagConstraints();
    	c.anchor = GridBagConstraints.PAGE_START;
    	c.fill = GridBagConstraints.HORIZONTAL;
    	c.weighty = 0; c.weightx = 1; c.gridx = 0; c.gridy = 0;
    	c.ipady = 0;
    	
        panel.add(getDoubleGridBagRows(first, second),c);
        
        c.gridy = 1;
        c.weighty = 1;
        c.insets = new Insets(5,0,0,0);
        
        // Background colour picker
    	
    	redField = new JFormattedTextField(new Integer(0));
    	// Each colour field is 40 by 20 pixels and reports its key events to this frame, so every
    	// keystroke refreshes the preview panel.
    	redField.setPreferredSize(new Dimension(40,20));
    	redField.setActionCommand("colourRefresh");
    	redField.addKeyListener(this);
    	
    	greenField = new JFormattedTextField(new Integer(0));
    	greenField.setPreferredSize(new Dimension(40,20));
    	greenField.addKeyListener(this);
    	
    	blueField = new JFormattedTextField(new Integer(0));
    	blueField.setPreferredSize(new Dimension(40,20));
    	blueField.addKeyListener(this);
    	
    	alphaField = new JFormattedTextField(new Integer(0));
    	alphaField.setPreferredSize(new Dimension(40,20));
    	alphaField.addKeyListener(this);
    	alphaField.setBackground(new Color(220,220,220));
    	
        JPanel bgColorPanel = new JPanel(new BorderLayout());
        bgColorPanel.setBackground(Color.ORANGE);
        panel.add(bgColorPanel,c);
        
        // Colour chooser text fields label
        
        JLabel bgColourLabel = new JLabel("BG Colour: ");
        bgColourLabel.setBorder(BorderFactory.createEmptyBorder(5,5,5,5));
        bgColorPanel.add(bgColourLabel);
        
        // colourPanel both holds the four fields and serves as the swatch whose background
        // setColourChooserBackground repaints.
        colourPanel = new JPanel();
        
    	colourPanel.add(redField);
    	colourPanel.add(greenField);
    	colourPanel.add(blueField);
    	colourPanel.add(alphaField);
    	
    	bgColorPanel.add(colourPanel,BorderLayout.EAST);

        panel.add(bgColorPanel,c);
    }
    
    /**
     * Builds the Blocks tab: seven checkboxes, all selected at start, one per block group the
     * render can leave out. The label and box arrays must stay in matching order and length, or
     * getDoubleGridBagRows returns null.
     */
    private void setupBlocksTab(JPanel panel) {
    	panel.setLayout(new GridBagLayout());
    	
    	snow = new JCheckBox();
    	snow.setBackground(Color.ORANGE);
    	snow.setSelected(true);
    	
    	ice = new JCheckBox();
    	ice.setBackground(Color.ORANGE);
    	ice.setSelected(true);
    	
    	water = new JCheckBox();
    	water.setBackground(Color.ORANGE);
    	water.setSelected(true);
    	
    	lava = new JCheckBox();
    	lava.setBackground(Color.ORANGE);
    	lava.setSelected(true);
    	
    	trees = new JCheckBox();
    	trees.setBackground(Color.ORANGE);
    	trees.setSelected(true);
    	
    	fire = new JCheckBox();
    	fire.setBackground(Color.ORANGE);
    	fire.setSelected(true);
    	
    	redstone = new JCheckBox();
    	redstone.setBackground(Color.ORANGE);
    	redstone.setSelected(true);
    	
    	JComponent[] first = { new JLabel("Show Snow: "), new JLabel("Show Ice: "), new JLabel("Show Water: "), 
    			new JLabel("Show Lava: "), new JLabel("Show Trees: "), new JLabel("Show Fire: "), new JLabel("Show Redstone: ")};
    	JComponent[] second = { snow, ice, water, lava, trees, fire, redstone };
    	
    	GridBagConstraints c = new GridBagConstraints();
    	c.anchor = GridBagConstraints.PAGE_START;
    	c.fill = GridBagConstraints.HORIZONTAL;
    	// weighty 1 gives the single grid all the spare height, and PAGE_START keeps it at the
    	// top.
    	c.weighty = 1; c.weightx = 1; c.gridx = 0; c.gridy = 0;
    	c.ipady = 0;
    	
        panel.add(getDoubleGridBagRows(first, second),c);
    }
    
    /**
     * Builds the Colours tab as a table over ColourTableModel inside a scroll pane that fills the
     * tab in both directions.
     */
    private void setupColoursTab(JPanel panel) {
    	panel.setLayout(new GridBagLayout());
    	
    	ColourTableModel model = new ColourTableModel();
    	colourTable = new JTable(model);

    	TableColumn column = colourTable.getColumnModel().getColumn(0); // Allow the column with block names to be wider
    	
    	column.setPreferredWidth(150);
    	colourTable.setBackground(Color.ORANGE);
    	
    	JScrollPane scrollPane = new JScrollPane(colourTable);
    	// Makes the table paint the whole viewport even when it has fewer rows than fit, so the
    	// orange background also covers the empty area.
    	colourTable.setFillsViewportHeight(true);
    	
    	GridBagConstraints c = new GridBagConstraints();
    	c.anchor = GridBagConstraints.PAGE_START;
    	c.fill = GridBagConstraints.BOTH;
    	c.weighty = 1; c.weightx = 1; c.gridx = 0; c.gridy = 0;
    	c.ipady = 0;
    	
        panel.add(scrollPane,c);
    }
    
    /**
     * Three-column version of getDoubleGridBagRows with no length check. second and third are
     * indexed up to first's length, so they need at least that many entries. It sets the preferred
     * size on the passed components themselves: the middle ones get width 1 so their width comes
     * only from weightx, and the third-column ones get a fixed 55 by 20.
     */
    private JPanel getTripleGridBagRows(JComponent[] first, JComponent[] second, JComponent[] third) {
    	JPanel addPane = new JPanel();
    	addPane.setBackground(Color.ORANGE);
    	addPane.setLayout(new GridBagLayout());
    	GridBagConstraints c = new GridBagConstraints();
    	c.anchor = GridBagConstraints.EAST;
    	
    	for (int i = 0; i < first.length; i++) {
    		c.fill = GridBagConstraints.NONE;
    		c.insets = new Insets(5,5,5,5);
    		c.gridx = 0;
    		c.gridy = i;
   		
    		c.weightx = 0;
    		addPane.add(first[i],c);
    		
    		c.insets = new Insets(0,0,0,5);
    		c.gridx = 1;
    		c.weightx = 1;
    		c.fill = GridBagConstraints.HORIZONTAL;
    		second[i].setPreferredSize(new Dimension(1,20));
    		
    		addPane.add(second[i],c);
    		
    		c.weightx = 0;
    		c.gridx = 2;
    		c.fill = GridBagConstraints.NONE;
    		third[i].setPreferredSize(new Dimension(55,20));
    		
    		addPane.add(third[i],c);
    		
    		// Add rows
    		addPane.add(Box.createRigidArea(new Dimension(0,2)),c);
    	}
    	
    	return addPane;
    }
    
    /**
     * Builds two independent three-button groups side by side. Each row adds a projection button
     * with RELATIVE width, then a mode button with REMAINDER, which ends the row, giving three
     * rows. Top-down and Land start selected, and Isometric is disabled, so it cannot be clicked.
     */
    private JPanel getRadioBoxes() {
    	JPanel panel = new JPanel();
    	
    	panel.setBackground(Color.ORANGE);
    	
        panel.setLayout(new GridBagLayout());
        
        topDown  = new JRadioButton("Top-down");
        topDown.setBackground(Color.ORANGE); topDown.setSelected(true);
        topDown.setFocusable(false);
        
        oblique  = new JRadioButton("Oblique");
        oblique.setBackground(Color.ORANGE); oblique.setFocusable(false);
        oblique.setEnabled(true);
        
        isometric = new JRadioButton("Isometric");
        isometric.setBackground(Color.ORANGE); isometric.setFocusable(false);
        isometric.setEnabled(false);
        
        land = new JRadioButton("Land");
        land.setBackground(Color.ORANGE); land.setSelected(true);
        land.setFocusable(false);
        // The three mode buttons share the blockFieldUpdate command, so actionPerformed tells them
        // apart by event source.
        land.addActionListener(this); land.setActionCommand("blockFieldUpdate");
        
        cave = new JRadioButton("Cave");
        cave.setBackground(Color.ORANGE); cave.setFocusable(false);
        cave.setEnabled(true);
        cave.addActionListener(this); cave.setActionCommand("blockFieldUpdate");
        
        block = new JRadioButton("Blocks");
        block.setBackground(Color.ORANGE); block.setFocusable(false);
        block.setEnabled(true);
        block.addActionListener(this); block.setActionCommand("blockFieldUpdate");
        
        // Separate ButtonGroups keep one selection per column independently.
        ButtonGroup projectionGroup = new ButtonGroup();
        projectionGroup.add(topDown); projectionGroup.add(oblique); projectionGroup.add(isometric);
        
        ButtonGroup modeGroup = new ButtonGroup();
        modeGroup.add(land); modeGroup.add(cave); modeGroup.add(block);
        
        GridBagConstraints c = new GridBagConstraints(); c.anchor = GridBagConstraints.WEST; c.fill = GridBagConstraints.HORIZONTAL;
        c.gridwidth = GridBagConstraints.RELATIVE; //next-to-last
        c.weightx = 0;
        panel.add(topDown,c);
        c.weightx = 1;
        c.gridwidth = GridBagConstraints.REMAINDER;
        panel.add(land,c);
        
        c.gridwidth = GridBagConstraints.RELATIVE; //next-to-last
        c.weightx = 0;
        panel.add(oblique,c);
        c.weightx = 1;
        c.gridwidth = GridBagConstraints.REMAINDER;
        panel.add(cave,c);
        
        c.gridwidth = GridBagConstraints.RELATIVE;
        c.weightx = 0;
        panel.add(isometric,c);
        c.weightx = 1;
        c.gridwidth = GridBagConstraints.REMAINDER;
        panel.add(block,c);
        
        panel.add(Box.createRigidArea(new Dimension(0,2)),c);
    	
    	return panel;
    }
    
    /**
     * Builds the whole window once; the initialized flag makes later calls return at once.
     */
    private void initializeGui() {
    	if (initialized) return;
    	initialized = true;
    	
        // Use the cross-platform look and feel
        try {
            // The look and feel is set before any component is created, so every widget picks it
            // up. If setting it fails, the stack trace is printed and the default look and feel
            // stays.
            UIManager.setLookAndFeel(
                UIManager.getCrossPlatformLookAndFeelClassName());
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (UnsupportedLookAndFeelException e) {
            e.printStackTrace();
        }
        
        // Set window size
        setSize(420,300);
        setMinimumSize(new Dimension(420,300));

        // Place the GUI in the center of the screen
        Dimension windowSize  = getSize();
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();  
        // Centres the window. On a 1920 by 1080 screen with the 420 by 300 size, it is placed at
        // (750, 390).
        setLocation(screenSize.width/2 - windowSize.width/2, screenSize.height/2 - windowSize.height/2);
        
        // Grab and setup the content. This is where all the GUI goes.
        Container pane = getContentPane();
        
        pane.setLayout(new BorderLayout());
        
        // Main panel holding the tabs and the bottom bar
        JPanel mainPanel = new JPanel(new BorderLayout());
        mainPanel.setBorder(BorderFactory.createEmptyBorder(5,5,5,5));
        mainPanel.setBackground(Color.BLACK);
        
        JPanel bottomPanel = new JPanel(); bottomPanel.setLayout(new BoxLayout(bottomPanel,BoxLayout.LINE_AXIS));
        bottomPanel.setBackground(Color.BLACK);
        bottomPanel.setBorder(BorderFactory.createEmptyBorder(5,0,0,0));
        
        // Panels
        JPanel settingsPanel = new JPanel(new BorderLayout());
        settingsPanel.setBackground(Color.BLACK);
        
        JPanel settingsTab = new JPanel();
        settingsTab.setBackground(Color.WHITE);
        settingsTab.setBorder(BorderFactory.createEmptyBorder(5,5,5,5));
        
        JPanel renderingTab = new JPanel(); 
        renderingTab.setBackground(Color.WHITE);
        renderingTab.setBorder(BorderFactory.createEmptyBorder(5,5,5,5));
        
        JPanel blocksTab = new JPanel();
        blocksTab.setBackground(Color.WHITE);
        blocksTab.setBorder(BorderFactory.createEmptyBorder(5,5,5,5));
        
        JPanel coloursTab = new JPanel();
        coloursTab.setBackground(Color.WHITE);
        coloursTab.setBorder(BorderFactory.createEmptyBorder(5,5,5,5));
        
        // JTabbedPane
        JTabbedPane tabbedPane = new JTabbedPane();
        // Tabs can also be reached with mnemonic keys 1 to 4, in tab order.
        tabbedPane.addTab("Settings",settingsTab); tabbedPane.setMnemonicAt(0,KeyEvent.VK_1);
        tabbedPane.addTab("Rendering",renderingTab); tabbedPane.setMnemonicAt(1,KeyEvent.VK_2);
        tabbedPane.addTab("Blocks",blocksTab); tabbedPane.setMnemonicAt(2,KeyEvent.VK_3);
        tabbedPane.addTab("Colours",coloursTab); tabbedPane.setMnemonicAt(3,KeyEvent.VK_4);
        settingsPanel.add(tabbedPane);
        
        // For MineMap label
        JLabel minemapLabel = new JLabel("MineMap"); minemapLabel.setForeground(Color.white);
        
        // For world locations, save locations
        worldDirField = new JTextField(10); worldDirField.setActionCommand("worldDirField"); worldDirField.addActionListener(this);
    	worldDirField.setEditable(false);
    	
        saveDirField = new JTextField(10); saveDirField.setActionCommand("saveDirField"); saveDirField.addActionListener(this);
        saveDirField.setEditable(false);
        
        String[] filetypes = {"png", "gif"};
        // The array constructor selects the first entry, png, by default.
        filetypeCombo = new JComboBox<String>(filetypes);
        
        setupSettingsTab(settingsTab);
        setupRenderingTab(renderingTab);
        setupBlocksTab(blocksTab);
        setupColoursTab(coloursTab);
        
        /****** Bottom Panel ******/
        
        // MineMap label
        bottomPanel.add(minemapLabel);
        
        // Push the render button to the right
        bottomPanel.add(Box.createHorizontalGlue());
        
        // The "Render" button
        renderButton = new JButton("Render");
        
        renderButton.setBackground(Color.BLACK);
        renderButton.setOpaque(true);
        renderButton.setForeground(Color.WHITE);
        // actionPerformed matches this command with contains, not equals.
        renderButton.setActionCommand("render");
        renderButton.addActionListener(this);
        renderButton.setPreferredSize(new Dimension(80, 20));
        renderButton.setFocusable(false);
                
        bottomPanel.add(renderButton);
        
        mainPanel.add(bottomPanel,BorderLayout.SOUTH);
        
        mainPanel.add(settingsPanel);
       
        // Add the mainPanel
        add(mainPanel);
    }
    
    /**
     * Fills defaults first, then lets loadSettings and loadColours overwrite them, so a missing
     * file or a version mismatch leaves these defaults in place. The preview is refreshed last to
     * match whatever colour values ended up in the fields.
     */
    private void setFields() {
    	String currentDir = "";
    	
        try {
			// The canonical path of a File with an empty name is the working directory. If that
			// lookup fails, both directory fields stay empty.
			currentDir = new File("").getCanonicalPath();
		} catch (IOException e) { e.printStackTrace(); }
		
        worldDirField.setText(currentDir);
        saveDirField.setText(currentDir);
        
        redField.setValue(new Integer(0));
        greenField.setValue(new Integer(0));
        blueField.setValue(new Integer(0));
        alphaField.setValue(new Integer(0));
        
        // Disabled because Land starts selected; loadSettings re-enables it when the saved mode is
        // Blocks.
        blockNum.setEnabled(false);
        
        loadSettings(); // Will not overwrite if doesn't exist
        loadColours();
        
        setColourChooserBackground();
    }
    
    /* *********************************************************************
     * *************************** i/o routines ****************************
     * *********************************************************************/
    
    private void saveSettings() {
    	// Both files live in the working directory and are written with DataOutputStream. The
    	// settings below carry no field names, so their order, version first, must match
    	// loadSettings read for read. loadSettings rejects a file whose version differs, so a
    	// change to this order made in both methods should come with a new versionNum.
    	File settingsFile = new File("minemap.settings");
    	File colourFile = new File("minemap.colours");

        
        // createNewFile only makes sure the files exist; opening the output streams below
        // truncates any earlier content.
        try { settingsFile.createNewFile(); colourFile.createNewFile(); } catch (IOException ex) { ex.printStackTrace(); }
        
        try {
        	FileOutputStream settingsFileOut = new FileOutputStream(settingsFile);
        	DataOutputStream settingsOut = new DataOutputStream(settingsFileOut);
        	
        	settingsOut.writeLong(versionNum);
        	
        	settingsOut.writeUTF(worldDirField.getText());
        	settingsOut.writeUTF(saveDirField.getText());
        	
        	settingsOut.writeUTF((String) filetypeCombo.getSelectedItem());
        	
        	settingsOut.writeBoolean(topDown.isSelected());
        	settingsOut.writeBoolean(oblique.isSelected());
        	settingsOut.writeBoolean(isometric.isSelected());
        	
        	settingsOut.writeBoolean(land.isSelected());
        	settingsOut.writeBoolean(cave.isSelected());
        	settingsOut.writeBoolean(block.isSelected());
        	
        	settingsOut.writeUTF(blockNum.getText());
        	
        	settingsOut.writeInt(depthContrastSlider.getValue());
        	
        	// Colour values are stored as they sit in the fields, so a field holding 300 is
        	// written as 300.
        	settingsOut.writeInt((Integer) redField.getValue());
        	settingsOut.writeInt((Integer) greenField.getValue());
        	settingsOut.writeInt((Integer) blueField.getValue());
        	settingsOut.writeInt((Integer) alphaField.getValue());
        	
        	settingsOut.writeInt(darknessSlider.getValue());
        	
        	settingsOut.writeBoolean(snow.isSelected());
        	settingsOut.writeBoolean(ice.isSelected());
        	settingsOut.writeBoolean(water.isSelected());
        	settingsOut.writeBoolean(lava.isSelected());
        	settingsOut.writeBoolean(trees.isSelected());
        	settingsOut.writeBoolean(fire.isSelected());
        	settingsOut.writeBoolean(redstone.isSelected());
        	settingsOut.close();
        	
        	// Colour file
        	
        	FileOutputStream colourFileOut = new FileOutputStream(colourFile);
        	DataOutputStream colourOut = new DataOutputStream(colourFileOut);
        	
        	// The colour file holds versionNum and then, for each row of MapGen.blockColours in
        	// order, columns 1 to 4 as ints. It stores no row count, so loadColours assumes the
        	// table has the same length.
        	colourOut.writeLong(versionNum);
        	
        	for (int i = 0; i < MapGen.blockColours.length; i++) {
        		for (int channel = 1; channel <= 4; channel++) {
    				int colour = 0;
    				// Table cells may hold Integer, Byte or String. A Byte widens with its sign,
    				// so -1 stays -1, and a String goes through Integer.decode, so "0x1F" writes
    				// 31. Any other type ends the process with status -1 part way through the
    				// colour file.
    				if (MapGen.blockColours[i][channel] instanceof Integer) {
    					colour = ((Integer) MapGen.blockColours[i][channel]);
    				} else if (MapGen.blockColours[i][channel] instanceof Byte) {
    					System.out.println("Byte");
    					colour = ((Byte) MapGen.blockColours[i][channel]);
    				} else if (MapGen.blockColours[i][channel] instanceof String) {
    					colour = Integer.decode((String) MapGen.blockColours[i][channel]);
    				} else {
    					print("Something wierd.");
    					System.exit(-1);
    				}
    				
    				colourOut.writeInt(colour);
    			}
        	}
        	colourOut.close();
        } catch (FileNotFoundException e) { e.printStackTrace(); } catch (IOException e) { e.printStackTrace(); }
    }
    
    /**
     * Reads the settings in exactly the order saveSettings writes them. A missing file returns at
     * once, and a wrong version returns after reading only the version, so in both cases the
     * widgets keep their current values. A file cut short raises an IOException at the failing
     * read, which is printed, and the widgets already read keep their new values.
     */
    private void loadSettings() {
    	File settingsFile = new File("minemap.settings");
    	if (!settingsFile.exists()) return;
    	
    	try (FileInputStream settingsFileIn = new FileInputStream(settingsFile)) {
        	DataInputStream settingsIn = new DataInputStream(settingsFileIn);
        	
        	// Check version num matches
        	long version = settingsIn.readLong();
        	if (version != versionNum) {
        		System.out.println("Save file matches the wrong version, using defaults.");
        		return;
        	}
        	
        	worldDirField.setText(settingsIn.readUTF());
        	saveDirField.setText(settingsIn.readUTF());
        	
        	// A stored string that is not in the combo leaves the current choice unchanged.
        	filetypeCombo.setSelectedItem(settingsIn.readUTF());
        	
        	// saveSettings writes one true per group, and selecting that button deselects the
        	// others in its group.
        	topDown.setSelected(settingsIn.readBoolean());
        	oblique.setSelected(settingsIn.readBoolean());
        	isometric.setSelected(settingsIn.readBoolean());
        	
        	land.setSelected(settingsIn.readBoolean());
        	cave.setSelected(settingsIn.readBoolean());
        	block.setSelected(settingsIn.readBoolean());
        	
        	// The block list is toggled here as well, because setSelected fires no action event,
        	// so the blockFieldUpdate handler does not run.
        	if (block.isSelected()) blockNum.setEnabled(true); else blockNum.setEnabled(false);
        	
        	blockNum.setText(settingsIn.readUTF());
        	
        	depthContrastSlider.setValue(settingsIn.readInt());
        	
        	// Each int is autoboxed to Integer, matching the casts used when saving and rendering.
        	redField.setValue(settingsIn.readInt());
        	greenField.setValue(settingsIn.readInt());
        	blueField.setValue(settingsIn.readInt());
        	alphaField.setValue(settingsIn.readInt());
        	
        	darknessSlider.setValue(settingsIn.readInt());
        	
        	snow.setSelected(settingsIn.readBoolean());
        	ice.setSelected(settingsIn.readBoolean());
        	water.setSelected(settingsIn.readBoolean());
        	lava.setSelected(settingsIn.readBoolean());
        	trees.setSelected(settingsIn.readBoolean());
        	fire.setSelected(settingsIn.readBoolean());
        	redstone.setSelected(settingsIn.readBoolean());
    	} catch (FileNotFoundException e) { e.printStackTrace(); } catch (IOException e) {  e.printStackTrace(); }
    }
    
    /**
     * Overwrites columns 1 to 4 of every MapGen.blockColours row with ints, in the order
     * saveSettings writes them. It touches no widgets. Loaded cells become Integer, one of the
     * types saveSettings accepts. A short file stops mid-table with the IOException printed,
     * leaving the remaining cells as they were.
     */
    public void loadColours() {
    	File colourFile = new File("minemap.colours");
    	if (!colourFile.exists()) return;
    	
    	try (FileInputStream colourFileIn = new FileInputStream(colourFile)) {
        	DataInputStream colourIn = new DataInputStream(colourFileIn);
        	
        	// Check version num matches
        	long version = colourIn.readLong();
        	if (version != versionNum) {
        		System.out.println("Colour file matches the wrong version, using defaults.");
        		return;
        	}
        	
        	for(int i = 0; i < MapGen.blockColours.length; i++) {
        		MapGen.blockColours[i][1] = colourIn.readInt();
        		MapGen.blockColours[i][2] = colourIn.readInt();
        		MapGen.blockColours[i][3] = colourIn.readInt();
        		MapGen.blockColours[i][4] = colourIn.readInt();
        	}
        	
    	} catch (FileNotFoundException e) { e.printStackTrace(); } catch (IOException e) {  e.printStackTrace(); }
    }
    
    /**
     * Closing the window lands here through DISPOSE_ON_CLOSE. Settings and colours are saved, and
     * then System.exit ends the process with status 0; super.dispose is not called.
     */
    @Override
    public void dispose() {
    	saveSettings();
    	System.out.println("Saving.");
    	System.exit(0);
    }
    

    /**
     * Every call runs initialize before the frame is shown or hidden, so the widgets exist first.
     * A call with false also reruns setFields and reloads both files.
     */
    @Override
    public void setVisible(boolean visible) {
    	initialize();
    	super.setVisible(visible);
    }
    
    /**
     * With no arguments the window opens. Any argument at all only prints the usage text and exits
     * with status -1, without parsing the flags.
     */
    public static void main(String args[]) {    	
    	if (args.length < 1) {
	        MineMap gui = new MineMap();
	        gui.setVisible(true);
    	} else {
    		
    		System.out.println();
    		System.out.println("----------------------------------------------------------------");
    		System.out.println("Use: MineMap [parameters]");
    		System.out.println("----------------------------------------------------------------");
    		System.out.println();
    		System.out.println("NONE OF THESE WORK YET - USE THE GUI");
    		System.out.println();
    		System.out.println("Neccessary:");
    		System.out.println();
    		System.out.println("\t-w\t\tWorld Dir.");
    		System.out.println("\t-s\t\tSave Dir.");
    		System.out.println("\t-t\t\tType - ('Top-down'/'Oblique'/'Isometric').");
    		System.out.println("\t-m\t\tMode - ('Land'/'Cave'/'Blocks').");
    		System.out.println("\tIf 'Blocks' mode selected, blocks can be set with the -b tag. (e.g. '-b 23, 24, 25'");
    		System.out.println();
    		System.out.println("Optional:");
    		System.out.println();
    		System.out.println("\t-f\t\tFiletype - ('png'/'gif') - 'png' default.");
    		System.out.println("\t-d\t\tDepth Contrast - [0 - 100] - 75 default.");
    		System.out.println("\t-n\t\tDay-Night - [0 - 100] - 0 default.");
    		System.out.println("\t-g\t\tBG Color - ('<Red>,<Green>,<Blue>') - Black default");
    		System.out.println("\t-b\t\tBlocks - Blocks to show (<siwltfr> Snow, Ice, Water, Lava, Trees, Fire, Redstone) - <wltfr> default.");
			System.out.println("\t-c\t\tColours - Colour file Dir.");
			System.out.println("");
    		System.out.println();
    		System.out.println("NONE OF THESE WORK YET - USE THE GUI");
    		System.out.println();
	        System.exit(-1);
    	}
    }
    
	/**
	 * Dispatches on the action command. Render builds the exclusion list from the checkboxes,
	 * reads the block list in Blocks mode, works out the projection and mode indices, and hands a
	 * RenderSettings to MapGen.renderWorld. The two directory commands open choosers, and
	 * blockFieldUpdate toggles the block list field.
	 */
	@Override
	public void actionPerformed(ActionEvent e) {
		// The command is matched with contains, so any command with "render" in it starts a
		// render; none of the other commands set in this class contain it.
		if (e.getActionCommand().contains("render")) {
			System.out.println("Rendering " + worldDirField.getText() + ".");
			
			ArrayList<Byte> dontRender = new ArrayList<Byte>();
			// Block 0 is always excluded, whatever the checkboxes say.
			dontRender.add((byte) 0);
			
			if (!snow.isSelected()) dontRender.add((byte) 78); // Snow + layer
			if (!ice.isSelected()) dontRender.add((byte) 79); // Ice
			if (!water.isSelected()) {
				dontRender.add((byte) 8); // Water + flowing
				dontRender.add((byte) 9);
			}
			
			if (!lava.isSelected()) {
				dontRender.add((byte) 10); // Lava + flowing
				dontRender.add((byte) 11);
			}
			
			if (!trees.isSelected()) {
				dontRender.add((byte) 17); // Log
				dontRender.add((byte) 18); // Leaf
			}
			
			if (!fire.isSelected()) dontRender.add((byte) 51); // Fire
			
			if (!redstone.isSelected()) dontRender.add((byte) 55); // Redstone wire
			

			
			MapGen mapGen = new MapGen();
			
			// stringBlocks stays null when the field is empty. blockRender stays empty outside
			// Blocks mode or when no blocks are given, and the render still runs with that empty
			// list.
			ArrayList<String> stringBlocks = null;
			
			ArrayList<Byte> blockRender = new ArrayList<Byte>();
			if (block.isSelected()) {
				blockRender = new ArrayList<Byte>();
				if (!blockNum.getText().equals("")) stringBlocks = StringUtil.stringListToArrayList(blockNum.getText()); else System.out.println("You're in block mode, and you've not specified any blocks.");
				if (stringBlocks != null) {
					// Every entry from the list must parse with Byte.parseByte, so IDs have to lie
					// in -128..127. An entry such as "200" or "abc" is reported and nothing is
					// rendered.
					try {
						for (String s : stringBlocks) blockRender.add(Byte.parseByte(s));
					} catch (NumberFormatException ex) {
						JOptionPane.showMessageDialog(this, "Block IDs must be numbers up to 127.", "Woops!", JOptionPane.WARNING_MESSAGE);
						return;
					}
				}
			}
			
			// Projection index: top-down 0, oblique 1, isometric 2, and -1 only if none is
			// selected.
			int mode = -1;
			if (topDown.isSelected()) mode = 0; else if (oblique.isSelected()) mode = 1;
			else if (isometric.isSelected()) mode = 2;
			
			// Mode index: land 0, cave 1, blocks 2, and -1 only if none is selected.
			int type = -1;
			if (land.isSelected()) { type = 0; } else if (cave.isSelected()) { type = 1; } else if (block.isSelected()) { type = 2; }
			
			// As in the preview, each value is clamped to 0..255, the range Color accepts.
			RenderSettings rs = new RenderSettings(mode, type, blockRender, worldDirField.getText(), saveDirField.getText(), (String) filetypeCombo.getSelectedItem(), 
					new Color(MathUtil.bounds((Integer) redField.getValue(), 0, 255), MathUtil.bounds((Integer) greenField.getValue(), 0, 255), MathUtil.bounds((Integer) blueField.getValue(), 0, 255), MathUtil.bounds((Integer) alphaField.getValue(), 0, 255)), 
							depthContrastSlider.getValue(), darknessSlider.getValue(), dontRender);
			
			mapGen.renderWorld(this, rs);
			
			renderButton.setEnabled(false);
		} else if (e.getActionCommand().equals("chooseWorldDir")) { // Open a JFileChooser so we can browse for a world
			   // The chooser opens at the current field path and accepts only directories.
			   // Cancelling leaves the field unchanged, and a chosen path is stored in canonical
			   // form.
			   final JFileChooser  jfc = new JFileChooser(worldDirField.getText());
			   jfc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
			   int returnVal = jfc.showDialog(MineMap.this, "Choose World");
				if (returnVal == JFileChooser.APPROVE_OPTION) {
					try {
						worldDirField.setText(jfc.getSelectedFile().getCanonicalPath());
					} catch (IOException ex) { ex.printStackTrace(); }
				}
		} else if (e.getActionCommand().equals("chooseSaveDir")) {
			// Same flow as the world chooser, for the output directory.
			final JFileChooser  jfc = new JFileChooser(saveDirField.getText());
			jfc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
			int returnVal = jfc.showDialog(MineMap.this, "Choose Save Directory");
			if (returnVal == JFileChooser.APPROVE_OPTION) {
				try {
					saveDirField.setText(jfc.getSelectedFile().getCanonicalPath());
				} catch (IOException ex) { ex.printStackTrace(); }
			}
		} else if (e.getActionCommand().equals("blockFieldUpdate")) {
			// Only the Blocks button enables the list; Land and Cave disable it.
			if (e.getSource() == block) {
				blockNum.setEnabled(true);
			} else {
				blockNum.setEnabled(false);
			}
		}
	}

	/**
	 * All three key callbacks refresh the preview. keyPressed and keyTyped run before the
	 * character reaches the field's text, so keyReleased is the call that shows the finished edit.
	 */
	@Override
	public void keyPressed(KeyEvent e) {
		setColourChooserBackground();
	}

	@Override
	public void keyReleased(KeyEvent e) {
		setColourChooserBackground();
	}

	@Override
	public void keyTyped(KeyEvent e) {
		setColourChooserBackground();
	}
}
