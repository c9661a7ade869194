/*
 * Checks colour rules in ColorInfo and ImageController: matching a colour to the nearest table
 * colour or to the nearest other colour of a map, thinning an image to 15 colours, and shrinking
 * to a width.
 */
package com.norbetix.util.image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class ColorRulesTest {

	@Test
	public void nearestTableColourAndNearestOtherColour() {
		ColorInfo info = new ColorInfo();
		info.setColor(new Color(250, 5, 100));
		// (250, 5, 100) lies sqrt(25 + 25 + 1) from (255, 0, 99), the table colour expected to
		// win, whose number is 4.
		assertEquals(new Color(255, 0, 99), info.getNearColorByTable());
		assertEquals(4, info.getColorNumber(new Color(255, 0, 99)));

		Map<Integer, ColorInfo> table = new HashMap<Integer, ColorInfo>();
		for (int grey : new int[] { 0, 10, 40 }) {
			table.put(grey, new ColorInfo());
			table.get(grey).setColor(new Color(grey, grey, grey));
		}
		// Its own colour is passed over.
		assertEquals(Color.BLACK, table.get(10).getNearColor(table));
		// Grey 10 is sqrt(3 * 10^2) = sqrt(300) from black and sqrt(3 * 30^2) = sqrt(2700) from
		// grey 40, so black wins and its distance is kept.
		assertEquals(Math.sqrt(300), table.get(10).getDistance(), 1e-9);
	}

	@Test
	public void thinningGivesTheNearestPairTheMoreFrequentColour() {
		// Whichever of white and pink fills row 1 outnumbers the other, so the other one is the
		// colour dropped.
		assertFalse(colours(thin(Color.WHITE)).containsKey(PINK.getRGB()));
		assertFalse(colours(thin(PINK)).containsKey(Color.WHITE.getRGB()));
	}

	@Test
	public void shrinkKeepsTheAspectAndNeverEnlarges() {
		ImageController controller = new ImageController("none");
		// 400x300 at width 96 scales by 96 / 400, giving a height of 300 * 96 / 400 = 72.
		BufferedImage small = controller.shrink(new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB), 96);
		assertEquals(96, small.getWidth());
		assertEquals(72, small.getHeight());
		assertEquals(40, controller.shrink(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), 96).getWidth());
	}

	/** The table's colour nearest to white, nearer than any two greys are. */
	private static final Color PINK = new Color(255, 239, 255);

	/**
	 * Thins the 15 greys of the table and pink, a row of each and a row of the colour given.
	 */
	private static BufferedImage thin(Color many) {
		BufferedImage image = new BufferedImage(16, 2, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < 16; x++) {
			// Row 0 takes table entries 144 to 158 and entry 0 at x = 15; row 1 is 16 dots of the
			// colour given, so it has 17 dots against its neighbour's one.
			int[] c = ColorInfo.colorTable[x < 15 ? 144 + x : 0];
			image.setRGB(x, 0, new Color(c[ColorInfo.R], c[ColorInfo.G], c[ColorInfo.B]).getRGB());
			image.setRGB(x, 1, many.getRGB());
		}
		BufferedImage thinned = new ImageController("none").thin15Color(image);
		assertEquals(15, colours(thinned).size());
		assertTrue(colours(thinned).containsKey(many.getRGB()));
		return thinned;
	}

	private static Map<Integer, ColorInfo> colours(BufferedImage image) {
		return new ImageController("none").emergence(image);
	}
}
