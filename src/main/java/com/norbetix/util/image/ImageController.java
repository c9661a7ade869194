/*
 * Loads an image, shrinks it, cuts it to at most 15 colors and renders a zoomed, numbered grid
 * with a legend. process does all of this in one pass and only then sets image, miniImage, data
 * and colorTable, which stay null before that; size must be set first. The helper passes repaint
 * an image in place, one pixel at a time through a zero-length drawLine.
 */
package com.norbetix.util.image;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

public class ImageController {

	File f = null;
	BufferedImage image = null;
	BufferedImage miniImage = null;
	List<List<Integer>> data = null;
	int size = 96;
	/**
	 * Edge in pixels of one enlarged cell; it also scales the font and the legend rows.
	 */
	int colorDotSize = 16;
	UniqMap colorTable = null;

	public ImageController(String filename) {
		f = new File(filename);
	}

	/**
	 * Never enlarges: a picture narrower than size keeps its width. The height keeps the aspect
	 * ratio and is floored, so 400x300 at size 96 gives 96x72.
	 */
	public BufferedImage shrink(BufferedImage image, int size) {
		BufferedImage resize = null;

		if(image.getWidth() < size){
			size = image.getWidth();
		}
		
		int w = size;
		int h = (int)(image.getHeight() * 1.0/image.getWidth() * size);
		resize = new BufferedImage(w, h , BufferedImage.TYPE_INT_RGB);
		
		Graphics g = resize.getGraphics();
		g.drawImage(image.getScaledInstance(w, h, Image.SCALE_AREA_AVERAGING), 0, 0, resize.getWidth(),resize.getHeight(), null);
		g.dispose();
		
		return resize;
	}

	/**
	 * Snaps each pixel to its nearest table color, then merges one pair per pass while more than
	 * 15 colors remain. In each pass, every ColorInfo finds its nearest neighbor and the pair with
	 * the smallest distance is taken. The less common color takes the other's RGB, and on a tie
	 * the picked color takes its neighbor's. The picture is then repainted and recounted, so codes
	 * stay within 0 to 14.
	 */
	protected BufferedImage thin15Color(BufferedImage image) {
		BufferedImage rescale = image;

		rescale = convertNearColor(rescale);

		Map<Integer, ColorInfo> colorTable = emergence(rescale);

		// merge the closest pair of colors until at most 15 remain
		while (colorTable.size() > 15) {
			for (Integer c : colorTable.keySet()) {
				ColorInfo me = colorTable.get(c);
				me.getNearColor(colorTable);
			}

			double min = 9999.9;
			Integer target = -1;
			for (Integer c : colorTable.keySet()) {
				double d = colorTable.get(c).getDistance();

				if (min > d) {
					min = d;
					target = c;
				}
			}

			ColorInfo me = colorTable.get(target);
			ColorInfo nearInfo = me.getNearColorInfo();
			if(me.getCount() > nearInfo.getCount()){
				nearInfo.setColor(me.getColor());
			}else{
				me.setColor(nearInfo.getColor());
			}
			
			rescale = rescaleColor(rescale, colorTable);
			
			colorTable = emergence(rescale);
		}

		return rescale;
	}
	
	/**
	 * Repaints in place and returns the same image, reusing one ColorInfo for every pixel.
	 */
	protected BufferedImage convertNearColor(BufferedImage image){
		Graphics g = image.getGraphics();
		int x = image.getWidth();
		int y = image.getHeight();
		ColorInfo colorInfo = new ColorInfo();
		
		for (int py = 0; py < y; py++) {
			for (int px = 0; px < x; px++) {
				int c = image.getRGB(px, py);
				colorInfo.setColor(new Color(c));
				g.setColor(colorInfo.getNearColorByTable());
				g.drawLine(px, py, px, py);
			}
		}
		g.dispose();
		
		return image;
	}
	
	/**
	 * While more than 16 colors remain, the low bits of each channel are set to 1, with bit
	 * running from 1 to 7. For bit 2 the mask is 3, so a red value of 200 becomes 203.
	 */
	protected BufferedImage thinColor(BufferedImage image) {
		BufferedImage rescale = image;

		UniqMap uniq = null;

		for (int bit = 1; bit <= 7; bit++) {
			uniq = countColors(rescale);
			if (uniq.size() <= 16)
				break;

			uniq = bitshift(uniq, bit);
			rescale = rescale(rescale, uniq);
		}

		return rescale;
	}

	/**
	 * Replaces each key's code with the masked Color. Only values of existing keys change, so
	 * iterating the key set meanwhile is allowed.
	 */
	protected UniqMap bitshift(UniqMap uniq, int bit) {
		for (Object org : uniq.keySet()) {
			Color param = new Color((Integer) org);
			int bitLen = (int) Math.pow(2, bit) - 1;
			Color c = new Color(param.getRed() | bitLen, param.getGreen() | bitLen, param.getBlue() | bitLen);
			uniq.put(org, c);
		}

		return uniq;
	}
	
	/**
	 * map needs an entry for every RGB in the image, which emergence of the same image supplies.
	 */
	protected BufferedImage rescaleColor(BufferedImage image, Map<Integer, ColorInfo> map) {
		Graphics g = image.getGraphics();

		int x = image.getWidth();
		int y = image.getHeight();

		for (int py = 0; py < y; py++) {
			for (int px = 0; px < x; px++) {
				int c = image.getRGB(px, py);
				g.setColor(map.get(c).getColor());
				g.drawLine(px, py, px, py);
			}
		}

		return image;
	}
	
	/**
	 * Like rescaleColor, but the map values are Colors, as bitshift leaves them.
	 */
	protected BufferedImage rescale(BufferedImage image, Map map) {
		Graphics g = image.getGraphics();

		int x = image.getWidth();
		int y = image.getHeight();

		for (int py = 0; py < y; py++) {
			for (int px = 0; px < x; px++) {
				int c = image.getRGB(px, py);
				Color col = (Color)map.get(c);
				g.setColor(col);
				g.drawLine(px, py, px, py);
			}
		}

		return image;
	}

	protected UniqMap countColors(BufferedImage image) {
		UniqMap uniq = new UniqMap();

		int x = image.getWidth();
		int y = image.getHeight();

		for (int py = 0; py < y; py++) {
			for (int px = 0; px < x; px++) {
				int c = image.getRGB(px, py);
				uniq.getUniq(c);
			}
		}

		return uniq;
	}

	/**
	 * Counts pixels per RGB and stores whatever countup returns for the existing or new ColorInfo.
	 */
	protected Map<Integer, ColorInfo> emergence(BufferedImage image) {
		Map<Integer, ColorInfo> emergence = new HashMap<Integer, ColorInfo>();
		int x = image.getWidth();
		int y = image.getHeight();

		for (int py = 0; py < y; py++) {
			for (int px = 0; px < x; px++) {
				int c = image.getRGB(px, py);
				
				ColorInfo info = null;
				if(emergence.containsKey(c)){
					info = emergence.get(c);
				}else{
					info = new ColorInfo();
					info.setColor(new Color(c));
				}
				emergence.put(c, info.countup());
			}
       	}

		return emergence;
	}
	
	public void process() {
		List<List<Integer>> rows = new ArrayList<List<Integer>>();
		UniqMap uniq = new UniqMap();

		BufferedImage bigImage = null;
		try {
			int infoAreaWidth = 60;
			int wx = colorDotSize;
			int wy = colorDotSize;

			BufferedImage image = ImageIO.read(f);

			image = shrink(image, size);
			image = thin15Color(image);

			// infoAreaWidth grows so that the mini picture fits beside 40% of 60: a width of 96
			// gives 24+96 = 120.
			if (infoAreaWidth < (int) (infoAreaWidth * 0.4) + image.getWidth())
				infoAreaWidth = (int) (infoAreaWidth * 0.4) + image.getWidth();

			int bufferX = image.getWidth() * wx + infoAreaWidth;
			int bufferY = image.getHeight() * wy;
			// The minimum height covers 16 legend rows, a spacer and the mini picture. For 96x72
			// that is 256+16+72 = 344, below the 72*16 = 1152 grid.
			if (bufferY < colorDotSize * 16 + colorDotSize + image.getHeight())
				bufferY = colorDotSize * 16 + colorDotSize + image.getHeight();

			bigImage = new BufferedImage(bufferX, bufferY, BufferedImage.TYPE_INT_RGB);

			Graphics g = bigImage.getGraphics();
			g.setColor(Color.WHITE);
			g.fillRect(0, 0, bufferX, bufferY);
			// Drawing into a box of width*16 by height*16 blows each pixel up into a 16x16 cell.
			g.drawImage(image.getScaledInstance(image.getWidth(), image.getHeight(), Image.SCALE_AREA_AVERAGING), 0, 0,
					image.getWidth() * wx, image.getHeight() * wy, null);

			Font font = new Font("Arial", Font.PLAIN, (int) (colorDotSize * 0.8));
			g.setFont(font);

			int x = image.getWidth();
			int y = image.getHeight();
			int adjustX = 0;
			int adjustY = 0;

			for (int py = 0; py < y; py++) {
				List<Integer> row = new ArrayList<Integer>();

				for (int px = 0; px < x; px++) {
					int c = image.getRGB(px, py);
					// The first color seen gets 0, so the top-left color is code 0. rows records
					// the codes in scan order.
					Integer uniqColorCode = uniq.getUniq(c);
					row.add(uniqColorCode);
					String code = uniqColorCode + "";

					if (code.length() == 1)
						adjustX = colorDotSize / 4;
					else
						adjustX = 0;

					adjustY = (int) (colorDotSize * 0.9);
					g.setColor(Color.BLACK);
					g.drawString(code, px * wx + adjustX + 1, py * wy + adjustY);
					g.setColor(Color.WHITE);
					g.drawString(code, px * wx + adjustX, py * wy + adjustY - 1);
					g.drawRect(px * wx, py * wy, wx, wy);
				}

				rows.add(row);
			}

			// Lines are drawn every 16 cells and doubled every 32, the block size that Entry packs
			// into QR tiles.
			for (int py = 0; py < y; py++) {
				for (int px = 0; px < x; px++) {
					if (px % 16 == 0) {
						g.setColor(Color.BLACK);
						g.drawLine((px * wx), (py * wy), (px * wx), (py * wy) + wy);
					}

					if (py % 16 == 0) {
						g.setColor(Color.BLACK);
						g.drawLine((px * wx), (py * wy), (px * wx) + wx, (py * wy));
					}

					if (px % 32 == 0) {
						g.setColor(Color.BLACK);
						g.drawLine((px * wx) + 1, (py * wy), (px * wx) + 1, (py * wy) + wy);
					}

					if (py % 32 == 0) {
						g.setColor(Color.BLACK);
						g.drawLine((px * wx), (py * wy) + 1, (px * wx) + wx, (py * wy) + 1);
					}
				}
			}

			for (Object o : uniq.keySet()) {
				Color c = new Color((Integer) o);
				g.setColor(c);
				// Each legend swatch sits on the row equal to its code.
				g.fillRect(image.getWidth() * wx + (int) (infoAreaWidth * 0.2), (Integer) uniq.get(o) * colorDotSize,
						(int) (infoAreaWidth * 0.4), colorDotSize);
				g.setColor(Color.BLACK);
				g.drawString(uniq.get(o) + "", image.getWidth() * wx + (int) (infoAreaWidth * 0.65), (Integer) uniq
						.get(o) * colorDotSize + (int) (colorDotSize * 0.9));
			}

			// Centers the mini picture below the legend in the info area: (120-96)/2 = 12.
			g.drawImage(image, image.getWidth() * wx + (infoAreaWidth - image.getWidth()) / 2, uniq.size() * colorDotSize
					+ colorDotSize, null);

			this.image = bigImage;
			this.miniImage = image;
			data = rows;
			colorTable = uniq;
		} catch (IOException e) {
			System.out.println("fail.");
			throw new UncheckedIOException(e);
		}
	}

	public BufferedImage getImage() {
		return image;
	}
	public List<List<Integer>> getData() {
		return data;
	}
	public int getSize() {
		return size;
	}
	public void setSize(int size) {
		this.size = size;
	}
	public UniqMap getColorTable() {
		return colorTable;
	}
	public BufferedImage getMiniImage() {
		return miniImage;
	}
	public int getColorDotSize() {
		return colorDotSize;
	}
	public File getFile() {
		return f;
	}

}
