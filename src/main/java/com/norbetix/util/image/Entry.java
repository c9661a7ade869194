/*
 * Command-line front end that turns a picture into a numbered grid of at most 15 colors, plus
 * optional extras. main parses flags into locals, may read header bytes from the single image in a
 * -b directory, checks the input file and passes everything to generate. generate drives an
 * ImageController and writes outputs named after the input: the grid or shrunk picture, a "_PN"
 * palette sheet and a "_QR" mosaic built from 32x32 blocks of color codes.
 */
package com.norbetix.util.image;

import com.norbetix.util.QRCode.DoubutunoQR;
import com.norbetix.util.QRCode.DoubutunoQRDecoder;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import javax.imageio.ImageIO;

public class Entry {

	public static void main(String argv[]) {
		int size = 96;
		String type = "png";
		String file = "";
		boolean QR = false;
		boolean shrinkOnly = false;
		boolean paletteNavi = false;
		String village = "ゆぐどらしる";
		String userName = "ナニカ";
		// The default subject is a ten-digit timestamp from now(); -n replaces it.
		String subjectName = now();

		String base = null;
		// Stays null unless a -b directory yields decoded bytes; generateQRCode chooses header
		// bytes or the user and village names on that basis.
		byte header[] = null;

		if (argv.length == 0) {
			System.out.println("ファイル、ドレ？");
			System.exit(1);
		}

		// next names the variable that the coming plain argument fills. A value flag sets it, and
		// it resets to "file" after each value, so the last bare argument becomes the file: for
		// "-s 64 cat.png", "64" sets size and "cat.png" sets file.
		String next = "file";
		for (String arg : argv) {
			if (arg.equals("-s") || arg.equals("-S")) {
				next = "size";
				continue;
			} else if (arg.equals("-t") || arg.equals("-T")) {
				next = "type";
				continue;
			} else if (arg.equals("-v") || arg.equals("-V")) {
				next = "village";
				continue;
			} else if (arg.equals("-n") ||arg.equals("-N")) {
				next = "subjectName";
				continue;
			} else if (arg.equals("-u") ||arg.equals("-U")) {
				next = "userName";
				continue;
			} else if (arg.equals("-b") || arg.equals("-B")) {
				next = "base";
				continue;
			} else if (arg.equals("-q") || arg.equals("-Q")) {
				QR = true;
				continue;
			} else if (arg.equals("-m") || arg.equals("-M")) {
				shrinkOnly = true;
				continue;
			} else if (arg.equals("-p") || arg.equals("-P")) {
				paletteNavi = true;
				continue;
			} else if (arg.equals("-?")) {
				System.out
						.println("ドット絵ナニカ Copyright (c) 2012-2013 EXAMPLE SOFT");
				System.out
						.println("usage: java -jar dot-e-nanika.jar [-s <size(dot)> -t <type(png,jpg,bmp)> -v <village> -n <subject> -u <user> -b <your QR Code> -q -m -p -?] filename");
				System.out.println("-s The width of an output picture.");
				System.out.println("-t The format of an output picture.");
				System.out.println("-v The name of your village.");
				System.out.println("-u The name of you.");
				System.out.println("-b The place for your QR code image file(jpg, png, bmp).");
				System.out.println("-n The title of your picture.");
				System.out.println("-q Generate QR Code.");
				System.out.println("-m Perform only the reduction of the image.");
				System.out.println("-p Draw palette navigation.");
				System.out.println("-? HELP");
				System.exit(0);
			}

			// set data.
			if (next.equals("size"))	size = Integer.parseInt(arg);
			if (next.equals("type"))	type = arg;
			if (next.equals("village"))	village = arg;
			if (next.equals("subjectName"))	subjectName = arg;
			if (next.equals("userName"))	userName = arg;
			if (next.equals("file"))	file = arg;
			if (next.equals("base"))	base = arg;
			next = "file";
		}

		// A -b path that is not a directory is skipped and header stays null. Exactly one matching
		// image is required because only bases[0] is decoded; zero or several matches exit with
		// status 1.
		if (base != null) {
			File baseDir = new File(base);
			if (baseDir.isDirectory()) {
				File bases[] = baseDir.listFiles(new FilenameFilter() {
					@Override
					public boolean accept(File dir, String name) {
						return name.matches(".*\\.(png|PNG|jpg|JPG|jpeg|JPEG|bmp|BMP)");
					}
				});
				if (bases == null || bases.length == 0) {
					System.out.println("アナタノ村ノ QRコードガ、ナイヨ");
					System.exit(1);
				}
				if (bases.length != 1){
					System.out.println("アナタノ村ノ QRコードハ、ドレ？");
					System.exit(1);
				}
				try {
					// decode runs before getBaseBytes. Read failures and IllegalArgumentException
					// both end the program with status 1.
					DoubutunoQRDecoder dec = new DoubutunoQRDecoder(bases[0]);
					dec.decode();
					header = dec.getBaseBytes();
				} catch (IOException e) {
					System.out.println("アナタノ村ノ QRコードガ、ヨメナイヨ");
					System.exit(1);
				} catch (IllegalArgumentException e) {
					System.out.println("アナタノ村ノ QRコードガ、ヘンダヨ");
					System.exit(1);						
				}
			}
		}

		File f = new File(file);
		if (!f.isFile()) {
			System.out.println("ファイル、ナイヨ");
			System.exit(1);
		}

		Entry entry = new Entry();
		entry.generate(size, type, file, QR, village, userName, subjectName, shrinkOnly, paletteNavi, header);
	}

	/**
	 * Checks the file again so the method also holds when called without main. size goes in before
	 * process, and process runs before any getter, whose results are null until then. Names append
	 * to the whole input name, so "cat.png" with type png gives "cat.png_QR.png", "cat.png_PN.png"
	 * and "cat.png.png". With -m only the shrunk picture is written and -p has no effect.
	 * UnsupportedEncodingException is a subclass of IOException, so it must be caught first.
	 */
	protected void generate(int size, String type, String file, boolean QR, String village, String userName, String subjectName, boolean shrinkOnly, boolean paletteNavi, byte header[]) {
		File f = new File(file);
		if (!f.isFile()) {
			throw new RuntimeException("ファイナイヨ？？");
		}

		ImageController controller = new ImageController(file);
		controller.setSize(size);
		controller.process();
		try {
            if (QR) {
                BufferedImage qrImage = generateQRCode(controller, village, userName, subjectName, header);
                ImageIO.write(qrImage, type, new File(file + "_QR." + type));
            }
            if (shrinkOnly) {
                ImageIO.write(controller.getMiniImage(), type, new File(file + "." + type));
            }
            else {
                if (paletteNavi)
                    ImageIO.write(drawPaletteNavi(controller), type, new File(file + "_PN." + type));
                ImageIO.write(controller.getImage(), type, new File(file + "." + type));
            }
			System.out.println("あい");
		} catch (UnsupportedEncodingException e) {
			System.out.println("シラナイ、コトバダヨ");
		} catch (IOException e) {
			System.out.println("セーブデキナイヨ");
		}
	}

	protected BufferedImage drawPaletteNavi(ImageController controller) {
        int colorDot = controller.getColorDotSize();
        int margin = colorDot;
        UniqMap uniq = controller.getColorTable();

        // With colorDot and margin both 16, a 3x3 block is 48 wide with a 16 gap: the width
        // (48+16)*3+48 = 240 fits four blocks exactly. The height is the mini picture plus 16,
        // four block rows of 64, and 16 for the last row.
        BufferedImage image = new BufferedImage((colorDot*3+margin)*3+colorDot*3, controller.getMiniImage().getHeight()+margin+(colorDot*3+margin)*4+colorDot, BufferedImage.TYPE_INT_RGB);

        Graphics g = image.getGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, image.getWidth(), image.getHeight());
        Font font = new Font("Arial", Font.PLAIN, (int)(colorDot*0.8));
        g.setFont(font);

        g.drawImage(controller.getMiniImage(), margin/2, margin/2, null);
        int drawPos = controller.getMiniImage().getHeight() + margin;
        g.setColor(Color.BLACK);
        g.drawString("Palette navigation", controller.getMiniImage().getWidth()+margin, margin/2+controller.getMiniImage().getHeight()/2);

        int adjust = 0;
        for (int y=0;y<4;y++) {
            for (int x=0;x<4;x++) {
                for (int iy=0;iy<3;iy++) {
                    for (int ix=0;ix<3;ix++) {
                        // The index advances 3 per swatch row, 9 per block and 36 per block row:
                        // ix=2, iy=1, x=1, y=0 gives 2+3+9 = 14, covering indices 0 to 143.
                        int index = ix+iy*3+x*9+y*36;
                        int px = ix*colorDot+x*(colorDot*3+margin);
                        int py = drawPos + iy*colorDot+y*(colorDot*3+margin);
                        Color drawColor = new Color(ColorInfo.colorTable[index][ColorInfo.R], ColorInfo.colorTable[index][ColorInfo.G], ColorInfo.colorTable[index][ColorInfo.B]);
                        g.setColor(drawColor);
                        g.fillRect(px, py, colorDot, colorDot);
                        // The lookup uses the exact RGB, so a code appears only where the reduced
                        // picture holds that table color.
                        if (uniq.containsKey(drawColor.getRGB())) {
                            String code = "" + uniq.get(drawColor.getRGB());
                            if (code.length() == 1)
                                adjust = colorDot/4;
                            else
                                adjust = 0;
                                
                            // Single-digit codes shift right by a quarter cell. The text is drawn
                            // in black one pixel lower-right, then in white, which gives a shadow.
                            g.setColor(Color.BLACK);
                            g.drawString(code, px+adjust+1, py+(int)(colorDot*0.9));
                            g.setColor(Color.WHITE);
                            g.drawString(code, px+adjust, py+(int)(colorDot*0.9)-1);
                        }
                    }
                }
            }
        }
        // Table indices 144 to 158 fill one row of 15 swatches, 15*16 = 240 wide, matching the
        // image width.
        for (int x=0;x<15;x++) {
            int px = x*colorDot;
            int py = drawPos+(colorDot*3+margin)*4;
            Color drawColor = new Color(ColorInfo.colorTable[144+x][ColorInfo.R], ColorInfo.colorTable[144+x][ColorInfo.G], ColorInfo.colorTable[144+x][ColorInfo.B]);
            g.setColor(drawColor);
            g.fillRect(px, py, colorDot, colorDot);
            if (uniq.containsKey(drawColor.getRGB())) {
                String code = "" + uniq.get(drawColor.getRGB());
                if (code.length() == 1)
                    adjust = colorDot/4;
                else
                    adjust = 0;
                    
                g.setColor(Color.BLACK);
                g.drawString(code, px+adjust+1, py+(int)(colorDot*0.9));
                g.setColor(Color.WHITE);
                g.drawString(code, px+adjust, py+(int)(colorDot*0.9)-1);
            }
        }
        return image;
	}

	/**
	 * colors maps each code to the number ColorInfo gives its RGB. The code rows are cut into
	 * 32x32 blocks, each packed into 512 bytes and turned into one QR image, and the images are
	 * laid out in the same grid.
	 */
	protected BufferedImage generateQRCode(ImageController controller, String village, String userName, String subjectName, byte header[]) throws IOException {
		List<List<Integer>> rows = controller.getData();
		UniqMap colorTable = controller.getColorTable();
		Map<Integer, Integer> colors = new HashMap<Integer, Integer>();
		ColorInfo colorChange = new ColorInfo();
		for (Object c : colorTable.keySet()) {
			colors.put((Integer)colorTable.get(c), colorChange.getColorNumber(new Color((Integer)c)));
		}

		// Block counts round up: 96 columns give 3 and 100 give 4.
		int width = rows.get(0).size() / 32;
		if (rows.get(0).size() % 32 != 0)
			width++;

		int height = rows.size() / 32;
		if (rows.size() % 32 != 0)
			height++;

		// process numbers colors in scan order, so the top-left pixel's code is 0. Each block is
		// pre-filled with it, so cells beyond the picture's edge in a partial block keep that
		// value.
		Integer bgcolor = rows.get(0).get(0);

		byte canvas[][][] = new byte[height][width][];
		for (int y=0;y<height;y++) {
			for (int x=0;x<width;x++) {
				byte one[] = new byte[32*32/2];
				for (int j=0;j<one.length;j++)
					one[j] = bgcolor.byteValue();

				canvas[y][x] = one;
			}
		}

		// each 32x32 tile packs two 4-bit color codes per byte
		int y=0;
		for (List<Integer> row : rows) {
			int x=0;
			for (Integer cell : row) {
				// A cell's place in its block is row*32+column. Even places take the low four bits
				// and odd places the high four. Rows run left to right, so the even cell is
				// written first, and the odd cell adds its code shifted by four: codes 3 then 5
				// give 0x53. This needs codes below 16, which the 15-color limit keeps.
				boolean isLow = ((y%32)*32+(x%32)) % 2 == 0;
				canvas[y/32][x/32][((y%32)*32+(x%32))/2] = isLow ? 
						cell.byteValue() : 
						(byte)((cell.byteValue()<<4)+canvas[y/32][x/32][((y%32)*32+(x%32))/2]);
				x++;
			}
			y++;
		}

		BufferedImage qrImage = null;
		Graphics g = null;
		for (int tileY=0;tileY<height;tileY++) {
			for (int x=0;x<width;x++) {
                // Column then row are appended, so subject "cat" gives "cat00", "cat10", and so
                // on.
                String subSubject = subjectName + x + tileY;
                DoubutunoQR qr = null;
                
                if (header == null) {
                    qr = new DoubutunoQR(subSubject, userName, village, canvas[tileY][x], colors);
                }
                else {
                    qr = new DoubutunoQR(subSubject, header, canvas[tileY][x], colors);
                }
                
				BufferedImage img = qr.create();
				// The mosaic is sized from the first QR image times the block counts, and each
				// image is placed at its column and row times that size.
				if (qrImage == null) {
					qrImage = new BufferedImage(img.getWidth() * width, img.getHeight() * height, BufferedImage.TYPE_INT_RGB);
					g = qrImage.getGraphics();
				}
				g.drawImage(img, x*img.getWidth(), tileY*img.getHeight(), null);
			}
		}

		if (g != null)
			g.dispose();

		return qrImage;
	}

	/**
	 * Formats the current time as yyMMddHHmm in the Asia/Tokyo zone.
	 */
	protected static String now() {
		Date date = new Date();
		SimpleDateFormat df = new SimpleDateFormat("yyMMddHHmm");
		TimeZone tz = TimeZone.getTimeZone("Asia/Tokyo");
		df.setTimeZone(tz);
		return df.format(date);
	}
}
