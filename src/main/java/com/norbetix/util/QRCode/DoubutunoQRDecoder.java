/*
 * Reads a QR code from an image file and keeps 108 bytes rebuilt from its raw codewords. The
 * constructor only stores the file. getBaseBytes returns null until decode succeeds or
 * setBaseBytes is called. decode binarizes the image, locates the symbol, decodes it, then gives
 * the raw bytes to pickupHeader.
 */
package com.norbetix.util.QRCode;

import com.google.zxing.ChecksumException;
import com.google.zxing.FormatException;
import com.google.zxing.NotFoundException;
import com.google.zxing.client.j2se.BufferedImageLuminanceSource;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.DecoderResult;
import com.google.zxing.common.DetectorResult;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.decoder.Decoder;
import com.google.zxing.qrcode.detector.Detector;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * 2次元コードをデコードする。
 *
 */
public class DoubutunoQRDecoder {
	File file = null;
	byte[] baseBytes = null;
	
	/**
	 * デコードする画像ファイルを指定する。
	 * @param file
	 */
	public DoubutunoQRDecoder(File file) {
		this.file = file;
	}

	public void decode() throws IOException {
		BufferedImage image = ImageIO.read(file);
		try {
			BitMatrix matrix = (new HybridBinarizer(new BufferedImageLuminanceSource(image))).getBlackMatrix();
			Detector detector = new Detector(matrix);
			DetectorResult detected = detector.detect();
			Decoder decoder = new Decoder();
			DecoderResult result = decoder.decode(detected.getBits());
			baseBytes = pickupHeader(result.getRawBytes());
		} catch (NotFoundException e) {
			// Each zxing failure becomes an IllegalArgumentException that carries only the
			// message, and baseBytes keeps its previous value.
			throw new IllegalArgumentException(e.getMessage());
		} catch (FormatException e) {
			throw new IllegalArgumentException(e.getMessage());
		} catch (ChecksumException e) {
			throw new IllegalArgumentException(e.getMessage());
		}
	}

	/**
	 * 2次元コードを８ビットずつに戻す。
	 * @param bytes ２次元コードデータ
	 * @return 元に戻したデータ
	 */
	protected byte[] pickupHeader(byte[] bytes) {
		List<Byte> out = new ArrayList<Byte>();

		// Reads bytes[2] through bytes[110], so the raw data must hold at least 111 bytes. The
		// result is always 108 bytes.
		for (int p = 2; p < 110; p++) {
			byte hi = (byte) ((0xf & bytes[p]) << 4);
			byte lo = (byte) ((0xf0 & bytes[p + 1]) >> 4);
			// Joins the low nibble of bytes[p] with the high nibble of bytes[p+1]; for example,
			// 0x4A and 0xB7 give 0xAB.
			out.add((byte) (hi + lo));
		}

		byte[] result = new byte[out.size()];
		
		for (int p = 0; p < out.size(); p++) {
			result[p] = out.get(p);
		}
		return result;
	}

	/**
	 * @return baseBytes
	 */
	public byte[] getBaseBytes() {
		return baseBytes;
	}

	/**
	 * @param baseBytes セットする baseBytes
	 */
	public void setBaseBytes(byte[] baseBytes) {
		this.baseBytes = baseBytes;
	}

	/**
	 * @return file
	 */
	public File getFile() {
		return file;
	}


}
