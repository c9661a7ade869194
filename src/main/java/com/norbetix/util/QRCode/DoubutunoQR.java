package com.norbetix.util.QRCode;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.client.j2se.MatrixToImageWriter;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.awt.image.BufferedImage;
import java.io.UnsupportedEncodingException;
import java.util.EnumMap;
import java.util.Map;

/**
 * 図案ひとつ（32x32ドット）の2次元コードを作る。
 * DoubutunoQRDecoder が読み戻す 620 バイトのデータを、バイトモードの2次元コードにする。
 */
public class DoubutunoQR {
	String title = null;
	String userName = null;
	String village = null;
	byte[] header = null;
	byte[] data = null;
	Map<Integer, Integer> colors = null;

	/**
	 * ユーザー名と村の名前を指定する。IDは0になる。
	 * @param title 図案の名前
	 * @param userName ユーザー名
	 * @param village 村の名前
	 * @param data 1バイトに2ドットずつの512バイト
	 * @param colors 画像のコード(0-14)から色コードへのマップ
	 */
	public DoubutunoQR(String title, String userName, String village, byte[] data, Map<Integer, Integer> colors) {
		this.title = title;
		this.userName = userName;
		this.village = village;
		this.data = data;
		this.colors = colors;
	}

	/**
	 * 自分の2次元コードから読んだヘッダを元にする。ユーザーと村のIDと名前はヘッダのまま。
	 * @param title 図案の名前
	 * @param header DoubutunoQRDecoder で読んだ108バイト
	 * @param data 1バイトに2ドットずつの512バイト
	 * @param colors 画像のコード(0-14)から色コードへのマップ
	 */
	public DoubutunoQR(String title, byte[] header, byte[] data, Map<Integer, Integer> colors) {
		this.title = title;
		this.header = header;
		this.data = data;
		this.colors = colors;
	}

	/**
	 * 2次元コードの画像を作る。
	 * @return 700x700 の白黒画像
	 * @throws UnsupportedEncodingException
	 */
	public BufferedImage create() throws UnsupportedEncodingException {
		// 0x00 title, 0x2A user id and name, 0x40 village id and name, 0x58 palette,
		// 0x68-0x69 0x0A 0x09 (normal design), 0x6C the 512 bytes of dots.
		byte[] record = new byte[0x6C + 512];
		if (header == null) {
			putString(record, 0x2C, userName, 9);
			putString(record, 0x42, village, 9);
		} else {
			System.arraycopy(header, 0, record, 0, Math.min(header.length, 0x6C));
		}
		putString(record, 0x00, title, 20);
		for (int i = 0; i < 15; i++) {
			Integer code = colors.get(i);
			record[0x58 + i] = code == null ? 0 : code.byteValue();
		}
		record[0x68] = 0x0A;
		record[0x69] = 0x09;
		System.arraycopy(data, 0, record, 0x6C, 512);

		// No CHARACTER_SET hint, so no ECI is written before the bytes.
		Map<EncodeHintType, Object> hints = new EnumMap<EncodeHintType, Object>(EncodeHintType.class);
		hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.M);
		try {
			BitMatrix matrix = new QRCodeWriter().encode(new String(record, "ISO-8859-1"), BarcodeFormat.QR_CODE, 700, 700, hints);
			return MatrixToImageWriter.toBufferedImage(matrix);
		} catch (WriterException e) {
			throw new IllegalArgumentException(e.getMessage());
		}
	}

	/**
	 * 文字列を UTF-16LE で書く。入りきらない分は切り、残りは0にする。
	 */
	protected void putString(byte[] record, int offset, String s, int chars) throws UnsupportedEncodingException {
		byte[] bytes = s.getBytes("UTF-16LE");
		for (int p = 0; p < chars * 2; p++) {
			record[offset + p] = p < bytes.length ? bytes[p] : 0;
		}
	}
}
