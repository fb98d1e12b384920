/*
 * Holds the options for one render as a mutable set of values. The constructor takes all ten
 * fields at once, and each field has a plain getter and setter. No value is checked or copied, so
 * the two byte lists are shared with whoever passed them in or reads them back, and changes made
 * through either reference show up here.
 */
package org.evraria.minemap;

import java.awt.Color;
import java.util.ArrayList;

public class RenderSettings {

	int renderMode;
	int type;
	ArrayList<Byte> blockRender;
	String worldDir;
	String saveDir;
	String filetype;
	Color bgColour;
	int depthContrast;
	int darkness;
	ArrayList<Byte> dontRender;

	
	/**
	 * Takes the arguments in field order with no validation, so null strings, colour or lists are
	 * kept as given.
	 */
	public RenderSettings(int renderMode, int type, ArrayList<Byte> blockRender, String worldDir, String saveDir, String filetype, Color bgColour, int depthContrast, int darkness, ArrayList<Byte> dontRender) {
		this.renderMode = renderMode;
		this.type = type;
		this.blockRender = blockRender;
		this.worldDir = worldDir;
		this.saveDir = saveDir;
		this.filetype = filetype;
		this.bgColour = bgColour;
		this.depthContrast = depthContrast;
		this.darkness = darkness;
		this.dontRender = dontRender;
	}

	@Override
	public String toString() {
		// Prints every field except type, one per line; the lists use ArrayList's own format, such
		// as [1, 2].
		return (
		"RenderMode: "+renderMode+
		"\nBlockRender: "+blockRender+
		"\nWorld Dir: "+worldDir+
		"\nSave Dir: "+saveDir+
		"\nFiletype: "+filetype+
		"\nBGColour: "+bgColour+
		"\nDepth Contrast: "+depthContrast+
		"\nDarkness: "+darkness+
		"\nDontRender: "+dontRender
		);
	}

	public int getRenderMode() {
		return renderMode;
	}

	public void setRenderMode(int renderMode) {
		this.renderMode = renderMode;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public ArrayList<Byte> getBlockRender() {
		return blockRender;
	}

	public void setBlockRender(ArrayList<Byte> blockRender) {
		this.blockRender = blockRender;
	}

	public String getWorldDir() {
		return worldDir;
	}

	public void setWorldDir(String worldDir) {
		this.worldDir = worldDir;
	}

	public String getSaveDir() {
		return saveDir;
	}

	public void setSaveDir(String saveDir) {
		this.saveDir = saveDir;
	}

	public String getFiletype() {
		return filetype;
	}

	public void setFiletype(String filetype) {
		this.filetype = filetype;
	}

	public Color getBgColour() {
		return bgColour;
	}

	public void setBgColour(Color bgColour) {
		this.bgColour = bgColour;
	}

	public int getDepthContrast() {
		return depthContrast;
	}

	public void setDepthContrast(int depthContrast) {
		this.depthContrast = depthContrast;
	}

	public int getDarkness() {
		return darkness;
	}

	public void setDarkness(int darkness) {
		this.darkness = darkness;
	}

	public ArrayList<Byte> getDontRender() {
		return dontRender;
	}

	/**
	 * Replaces the list reference rather than its contents, so a list returned earlier by
	 * getDontRender no longer reflects this object.
	 */
	public void setDontRender(ArrayList<Byte> dontRender) {
		this.dontRender = dontRender;
	}
	
}
