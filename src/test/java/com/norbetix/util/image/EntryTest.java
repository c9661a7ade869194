/*
 * Runs Entry.main with the options a user would give and checks each output: the chart, the
 * 15-colour shrunken picture, the palette navigation and the sheet of 700x700 QR codes, decoded
 * back into their 620-byte records. Output names are the input path plus a suffix such as .bmp,
 * .png, _PN.png or _QR.png. Error cases run Entry in a separate JVM to read its exit status and
 * message.
 */
package com.norbetix.util.image;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.ResultMetadataType;
import com.google.zxing.client.j2se.BufferedImageLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.norbetix.util.QRCode.DoubutunoQR;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Each use of the program, run through Entry.main as a user runs it.
 */
public class EntryTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void chartHasSixteenPixelsADotAndTheLegend() throws IOException {
		String file = picture("picture.png", 80, 60);
		Entry.main(new String[] { "-s", "40", "-t", "bmp", file });
		BufferedImage chart = ImageIO.read(new File(file + ".bmp"));
		// The 80x60 picture shrinks to 40x30 at -s 40; each dot is 16 pixels square, and the
		// legend adds 24 + 40 pixels of width.
		assertEquals(40 * 16 + 24 + 40, chart.getWidth());
		assertEquals(30 * 16, chart.getHeight());
	}

	@Test
	public void shrinkOnlyWritesThePictureIn15TableColours() throws IOException {
		String file = picture("picture.png", 80, 60);
		Entry.main(new String[] { "-m", "-s", "40", file });
		BufferedImage mini = ImageIO.read(new File(file + ".png"));
		assertEquals(40, mini.getWidth());
		assertEquals(30, mini.getHeight());
		Map<Integer, Integer> codes = codes(mini);
		// tableCode throws for any colour not in ColorInfo.colorTable, so all 15 colours must be
		// exact table colours.
		assertEquals(15, codes.size());
		for (int rgb : codes.keySet())
			tableCode(rgb);
	}

	@Test
	public void paletteNavigationIsWrittenBesideTheChart() throws IOException {
		String file = picture("picture.png", 40, 30);
		Entry.main(new String[] { "-p", "-s", "40", file });
		BufferedImage navi = ImageIO.read(new File(file + "_PN.png"));
		assertEquals(240, navi.getWidth());
		// The 40x30 picture already has width 40; the navigation is 240 wide and 30 + 16 + 4 * 64
		// + 16 = 318 high, and the plain picture is written too.
		assertEquals(30 + 16 + 64 * 4 + 16, navi.getHeight());
		assertTrue(new File(file + ".png").isFile());
	}

	@Test
	public void qrCodesCarryTitleNamesPaletteAndDots() throws Exception {
		String file = picture("picture.png", 64, 72);
		Entry.main(new String[] { "-q", "-m", "-s", "64", "-n", "cat", "-u", "ハナコ", "-v", "もり", file });
		BufferedImage sheet = ImageIO.read(new File(file + "_QR.png"));
		// The 64x72 picture is not enlarged, so its 32x32 tiles form 2 columns and ceil(72 / 32) =
		// 3 rows, one QR code per tile.
		assertEquals(2 * 700, sheet.getWidth());
		assertEquals(3 * 700, sheet.getHeight());
		BufferedImage mini = ImageIO.read(new File(file + ".png"));
		// Tile column 1, row 2, whose title is the name followed by the column and row digits.
		byte[] record = record(sheet, 1, 2);
		assertEquals("cat12", text(record, 0x00, 20));
		assertEquals("ハナコ", text(record, 0x2C, 9));
		assertEquals("もり", text(record, 0x42, 9));
		assertPalette(mini, record);
		assertEquals(0x0A, record[0x68]);
		assertEquals(0x09, record[0x69]);
		// The tile holds dots 32-63 of rows 64-71; the rows below the picture are code 0.
		Map<Integer, Integer> codes = codes(mini);
		for (int i = 0; i < 32 * 32; i++) {
			int y = 64 + i / 32;
			int code = y < mini.getHeight() ? codes.get(mini.getRGB(32 + i % 32, y)) : 0;
			// Dot i sits in byte 0x6C + i / 2, even dots in the low nibble and odd ones in the
			// high; dot 1, for example, is bits 4 to 7 of byte 0x6C.
			assertEquals(code, record[0x6C + i / 2] >> (i % 2 * 4) & 0xf);
		}
	}

	@Test
	public void ownQrCodeGivesItsIdsAndNamesToTheNewCodes() throws Exception {
		byte[] header = new byte[108];
		header[0x2A] = 0x12;
		header[0x2B] = 0x34;
		header[0x40] = 0x56;
		header[0x41] = 0x78;
		System.arraycopy("タロウ".getBytes("UTF-16LE"), 0, header, 0x2C, 6);
		System.arraycopy("うみ".getBytes("UTF-16LE"), 0, header, 0x42, 4);
		File base = tmp.newFolder("base");
		// The QR code in the -b folder carries ids 0x12 0x34 and 0x56 0x78, with names in UTF-16LE
		// at 0x2C and 0x42.
		ImageIO.write(new DoubutunoQR("base", header, new byte[512], new HashMap<Integer, Integer>()).create(), "png", new File(base, "mine.png"));

		String file = picture("picture.png", 32, 32);
		// 23 characters and the tile's "00" are cut to the title's 20.
		String title = "abcdefghijklmnopqrstuvw";
		Entry.main(new String[] { "-q", "-m", "-b", base.getPath(), "-n", title, "-u", "ハナコ", file });
		byte[] record = record(ImageIO.read(new File(file + "_QR.png")), 0, 0);
		assertEquals(title.substring(0, 20), text(record, 0x00, 20));
		// Bytes 0x28 to 0x57, holding both ids and names, come from the base code, so its name
		// wins over -u.
		assertArrayEquals(Arrays.copyOfRange(header, 0x28, 0x58), Arrays.copyOfRange(record, 0x28, 0x58));
		assertPalette(ImageIO.read(new File(file + ".png")), record);
	}

	@Test
	public void helpPrintsTheUsageAndExits0() throws Exception {
		assertExit(0, "usage: java -jar", "-?");
	}

	@Test
	public void mistakesPrintTheirMessageAndExit1() throws Exception {
		String file = picture("picture.png", 8, 8);
		File empty = tmp.newFolder("empty");
		File two = tmp.newFolder("two");
		picture("two/a.png", 8, 8);
		picture("two/b.jpg", 8, 8);
		File notQr = tmp.newFolder("notqr");
		picture("notqr/c.png", 40, 40);
		// No file, a missing file, and a -b folder that is empty, holds two pictures or holds a
		// picture that is no QR code each end with status 1 and their own message.
		assertExit(1, "ファイル、ドレ？");
		assertExit(1, "ファイル、ナイヨ", new File(tmp.getRoot(), "none.png").getPath());
		assertExit(1, "アナタノ村ノ QRコードガ、ナイヨ", "-b", empty.getPath(), file);
		assertExit(1, "アナタノ村ノ QRコードハ、ドレ？", "-b", two.getPath(), file);
		assertExit(1, "アナタノ村ノ QRコードガ、ヘンダヨ", "-b", notQr.getPath(), file);
	}

	/** Draws a gradient of far more than 15 colours. */
	private String picture(String name, int w, int h) throws IOException {
		BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++)
				image.setRGB(x, y, new Color(x * 255 / w, y * 255 / h, (x + y) * 97 % 256).getRGB());
		File f = new File(tmp.getRoot(), name);
		ImageIO.write(image, name.substring(name.length() - 3), f);
		return f.getPath();
	}

	/** The image codes of the dots, numbered in the order they are first met. */
	private static Map<Integer, Integer> codes(BufferedImage mini) {
		// Keys are RGB values; the first colour met scanning rows from the top gets 0, the next
		// new one 1, and so on, which is the order palette slots are checked in.
		Map<Integer, Integer> codes = new HashMap<Integer, Integer>();
		for (int y = 0; y < mini.getHeight(); y++)
			for (int x = 0; x < mini.getWidth(); x++)
				if (!codes.containsKey(mini.getRGB(x, y)))
					codes.put(mini.getRGB(x, y), codes.size());
		return codes;
	}

	private static int tableCode(int rgb) {
		Color c = new Color(rgb);
		for (int[] t : ColorInfo.colorTable)
			if (t[ColorInfo.R] == c.getRed() && t[ColorInfo.G] == c.getGreen() && t[ColorInfo.B] == c.getBlue())
				return t[ColorInfo.CODE];
		throw new AssertionError("not in the colour table: " + c);
	}

	private static void assertPalette(BufferedImage mini, byte[] record) {
		for (Map.Entry<Integer, Integer> e : codes(mini).entrySet())
			assertEquals((byte) tableCode(e.getKey()), record[0x58 + e.getValue()]);
	}

	@SuppressWarnings("unchecked")
	private static byte[] record(BufferedImage sheet, int x, int y) throws Exception {
		BufferedImage tile = sheet.getSubimage(x * 700, y * 700, 700, 700);
		Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
		hints.put(DecodeHintType.PURE_BARCODE, true);
		Map<ResultMetadataType, Object> meta = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new BufferedImageLuminanceSource(tile))), hints).getResultMetadata();
		// The code is written as ISO-8859-1 bytes without ECI, so the first byte segment is the
		// record itself: 0x6C + 512 = 620 bytes.
		byte[] record = ((List<byte[]>) meta.get(ResultMetadataType.BYTE_SEGMENTS)).get(0);
		assertEquals(620, record.length);
		return record;
	}

	private static String text(byte[] record, int offset, int chars) throws IOException {
		String s = new String(record, offset, chars * 2, "UTF-16LE");
		// Names are zero-padded, so the text ends at the first NUL character.
		return s.indexOf(0) < 0 ? s : s.substring(0, s.indexOf(0));
	}

	private static void assertExit(int status, String message, String... args) throws Exception {
		// A separate JVM on the same class path lets waitFor return Entry's exit status; both
		// stdout encoding properties ask for UTF-8 so the Japanese messages read back unchanged.
		List<String> command = new ArrayList<String>(Arrays.asList(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-Dsun.stdout.encoding=UTF-8", "-Dstdout.encoding=UTF-8", "-cp", System.getProperty("java.class.path"), Entry.class.getName()));
		command.addAll(Arrays.asList(args));
		Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
		// Reading all output, with stderr merged in, before waitFor keeps the child from blocking
		// on a full pipe; the \A delimiter makes next() return everything.
		String out = new Scanner(p.getInputStream(), "UTF-8").useDelimiter("\\A").next();
		assertEquals(out, status, p.waitFor());
		assertTrue(out, out.contains(message));
	}
}
