package com.norbetix.util.image;

import java.awt.Color;
import java.util.HashMap;
import java.util.Map;

/**
 * Holds one colour with a counter and its recorded nearest neighbour. The static part maps colours
 * to the codes in colorTable and back.
 */
public class ColorInfo {
	int count = 0;
	Color color = null;
	ColorInfo nearColorInfo = null;
	/**
	 * Stays 99999.9 until getNearColor records the distance to nearColorInfo.
	 */
	double distance = 99999.9;

	/**
	 * @return count
	 */
	public int getCount() {
		return count;
	}

	/**
	 * @param count セットする count
	 */
	public void setCount(int count) {
		this.count = count;
	}

	/**
	 * @return color
	 */
	public Color getColor() {
		return color;
	}

	/**
	 * @param color セットする color
	 */
	public void setColor(Color color) {
		this.color = color;
	}

	/**
	 * 色数カウンタ加算。
	 */
	public ColorInfo countup() {
		// Returns this so a lookup can be counted in one chain, e.g. table.get(key).countup().
		count++;
		return this;
	}

	/**
	 * @return nearColorInfo
	 */
	public ColorInfo getNearColorInfo() {
		return nearColorInfo;
	}

	/**
	 * @param nearColorInfo セットする nearColorInfo
	 */
	public void setNearColorInfo(ColorInfo nearColorInfo) {
		this.nearColorInfo = nearColorInfo;
	}

	/**
	 * @return distance
	 */
	public double getDistance() {
		return distance;
	}

	/**
	 * @param distance セットする distance
	 */
	public void setDistance(double distance) {
		this.distance = distance;
	}

	/**
	 * リストの中から一番近い色を見つける
	 * 
	 * @param colorTable
	 * @return
	 */
	public Color getNearColor(Map<Integer, ColorInfo> colorTable) {
		Color me = getColor();
		// RGB distance is at most sqrt(3 * 255²) ≈ 441.7, so any candidate beats this start value.
		double min = 99999.90;
		ColorInfo near = null;
		for (Integer key : colorTable.keySet()) {
			Color u = colorTable.get(key).getColor();
			double distance = Math.sqrt(Math.pow(u.getRed() - me.getRed(), 2) + Math.pow(u.getGreen() - me.getGreen(), 2) + Math.pow(u.getBlue() - me.getBlue(), 2));
			// Entries equal to this colour are skipped, so the result is the nearest other colour.
			// Ties keep the first key met in keySet order.
			if (!me.equals(u) && min > distance) {
				min = distance;
				near = colorTable.get(key);
			}
		}
		setNearColorInfo(near);
		setDistance(min);
		// If the map is empty or holds only this colour, near stays null and this line throws
		// NullPointerException.
		return near.getColor();
	}

	/**
	 * どうぶつの森の色テーブルから一番近い色を見つける
	 * 
	 * @return
	 */
	public Color getNearColorByTable() {
		Color me = getColor();
		double min = 99999.90;
		int[] near = null;
		// Unlike getNearColor, an exact table colour matches itself at distance 0, and ties keep
		// the earliest row. nearColorInfo and distance are left unchanged.
		for (int t[] : colorTable) {
			double distance = Math.sqrt(Math.pow(t[R] - me.getRed(), 2) + Math.pow(t[G] - me.getGreen(), 2) + Math.pow(t[B] - me.getBlue(), 2));
			if (min > distance) {
				min = distance;
				near = t;
			}
		}

		return new Color(near[R], near[G], near[B]);
	}

	private static Map<Color, Integer> colorMap = null;
	private static Map<Integer, Color> codeMap = null;

	/**
	 * Column indexes into each colorTable row: red, green, blue, then the code. Codes in each
	 * group of nine run from n*16 to n*16+8 (16 to 24 for the second group), and the grey rows use
	 * n*16+15, from 15 to 239.
	 */
	public static final int R = 0;
	public static final int G = 1;
	public static final int B = 2;
	public static final int CODE = 3;

	/** どうぶつの森の色テーブル */
	public static final int[][] colorTable = {
			{ 255, 239, 255, 0 },
			{ 255, 154, 173, 1 }, // たらこ　　１
			{ 239, 85, 156, 2 }, // もも　　　２
			{ 255, 101, 173, 3 }, // さくら　　３
			{ 255, 00, 99, 4 }, // 赤　　　　４
			{ 189, 69, 115, 5 }, // ばら　　　５
			{ 206, 00, 82, 6 }, // 赤紫　　　６
			{ 156, 00, 49, 7 }, // らん　　　７
			{ 82, 32, 49, 8 }, // 深紅　　　８

			{ 255, 186, 206, 16 }, // あんず　　１０
			{ 255, 117, 115, 17 }, // さんご　　１１
			{ 222, 48, 16, 18 }, // とまと　　１２
			{ 255, 85, 66, 19 }, // かき　　　１３
			{ 255, 00, 00, 20 }, // あか　　　１４
			{ 206, 101, 99, 21 }, // ベニがら　１５
			{ 189, 69, 66, 22 }, // チェリー　１６
			{ 189, 00, 00, 23 }, // 紅色　　　１７
			{ 140, 32, 33, 24 }, // ぐんじょう１８

			{ 222, 207, 189, 32 }, // ともだち　　　２０
			{ 255, 207, 99, 33 }, // うりのみ　　　２１
			{ 222, 101, 33, 34 }, // かぼちゃ　　　２２
			{ 255, 170, 33, 35 }, // みかん　　　　２３
			{ 255, 101, 00, 36 }, // おれんじ　　　２４
			{ 189, 138, 82, 37 }, // ほし　　　　　２５
			{ 222, 69, 00, 38 }, // あまかん　　　２６
			{ 189, 69, 00, 39 }, // オレンジ　　　２７
			{ 99, 48, 16, 40 }, // チョコレート　２８

			{ 255, 239, 222, 48 }, // バナナ　　　３０
			{ 255, 223, 206, 49 }, // シトラス　　３１
			{ 255, 207, 173, 50 }, // こがねいろ　３２
			{ 255, 186, 140, 51 }, // ひよこ　　　３３
			{ 255, 170, 140, 52 }, // コットン　　３４
			{ 222, 138, 99, 53 }, // ベージュ　　３５
			{ 189, 101, 66, 54 }, // ラテ　　　　３６
			{ 156, 85, 49, 55 }, // シナモン　　３７
			{ 140, 69, 33, 56 }, // はちみつ　　３８

			{ 255, 207, 255, 64 }, // なのはな　　４０
			{ 239, 138, 255, 65 }, // れもん　　　４１
			{ 206, 101, 222, 66 }, // きみどり　　４２
			{ 189, 138, 206, 67 }, // マチス　　　４３
			{ 206, 00, 255, 68 }, // むらさき　　４４
			{ 156, 101, 156, 69 }, // パンジー　　４５
			{ 140, 00, 173, 70 }, // 紫　　　　　４６
			{ 82, 00, 115, 71 }, // ブドウ　　　４７
			{ 49, 00, 66, 72 }, // 紫紺　　　　４８

			{ 255, 186, 255, 80 }, // なでしこ　　５０
			{ 255, 154, 255, 81 }, // 桃色　　　　５１
			{ 222, 32, 189, 82 }, // マゼンタ　　５２
			{ 255, 85, 239, 83 }, // ライラック　５３
			{ 255, 00, 206, 84 }, // 赤紫　　　　５４
			{ 140, 85, 115, 85 }, // ディープ　　５５
			{ 189, 00, 156, 86 }, // 紫赤　　　　５６
			{ 140, 00, 99, 87 }, // マルーン　　５７
			{ 82, 00, 66, 88 }, // プラム　　　５８

			{ 222, 186, 156, 96 }, // なつくさ　　６０
			{ 206, 170, 115, 97 }, // ココア　　　６１
			{ 115, 69, 49, 98 }, // ビター　　　６２
			{ 173, 117, 66, 99 }, // カカオ　　　６３
			{ 156, 48, 00, 100 }, // きんいろ　　６４
			{ 115, 48, 33, 101 }, // ストーン　　６５
			{ 82, 32, 00, 102 }, // おちば　　　６６
			{ 49, 16, 00, 103 }, // ブラウン　　６７
			{ 33, 16, 00, 104 }, // コーヒー　　６８

			{ 255, 255, 206, 112 }, // コーン　　７０
			{ 255, 255, 115, 113 }, // バターミルク７１
			{ 222, 223, 33, 114 }, // 黄色　　　　５２
			{ 255, 255, 00, 115 }, // きいろ　　　７３
			{ 255, 223, 00, 116 }, // こがね　　　７４
			{ 206, 170, 00, 117 }, // からし　　　７５
			{ 156, 154, 00, 118 }, // うきくさ　　７６
			{ 140, 117, 00, 119 }, // たんぽぽ　　７７
			{ 82, 85, 00, 120 }, // おりいろ　　　７８

			{ 222, 186, 255, 128 }, // ライム　　　８０
			{ 189, 154, 239, 129 }, // スプラウト　８１
			{ 99, 48, 206, 130 }, // ふじいろ　　８２
			{ 156, 85, 255, 131 }, // ペール　　　８３
			{ 99, 00, 255, 132 }, // 藤色　　　　　８４
			{ 82, 69, 140, 133 }, // 灰紫　　　　　８５
			{ 66, 00, 156, 134 }, // すみれ　　　８６
			{ 33, 00, 99, 135 }, // 紺紫　　　　　８７
			{ 33, 16, 49, 136 }, // タロイモ　　　８８

			{ 189, 186, 255, 144 }, // ルリ　　　　９０
			{ 140, 154, 255, 145 }, // みずいろ　　９１
			{ 49, 48, 173, 146 }, // 紺色　　　　９２
			{ 49, 85, 239, 147 }, // アオイ　　　９３
			{ 00, 00, 255, 148 }, // あお　　　　９４
			{ 49, 48, 140, 149 }, // ブルー　　　９５
			{ 00, 00, 173, 150 }, // 青紫　　　　９６
			{ 16, 16, 99, 151 }, // こん　　　　９７
			{ 00, 00, 33, 152 }, // 紺　　　　　９８

			{ 156, 239, 189, 160 }, // ミント　　　１００
			{ 99, 207, 115, 161 }, // マリン　　　１０１
			{ 33, 101, 16, 162 }, // ジャングル　１０２
			{ 66, 170, 49, 163 }, // ペパーミント１０３
			{ 00, 138, 49, 164 }, // みどり　　　　１０４
			{ 82, 117, 82, 165 }, // ペーパー　　１０５
			{ 33, 85, 00, 166 }, // ゴケ　　　　１０６
			{ 16, 48, 33, 167 }, // エメラルド　１０７
			{ 00, 32, 16, 168 }, // 緑黒　　　　１０８

			{ 222, 255, 189, 176 }, // うぐいす　　１１０
			{ 206, 255, 140, 177 }, // レモン　　　１１１
			{ 140, 170, 82, 178 }, // あおくさ　　１１２
			{ 173, 223, 140, 179 }, // メロン　　　１１３
			{ 140, 255, 00, 180 }, // なずな　　　１１４
			{ 173, 186, 156, 181 }, // つゆくさ　　１１５
			{ 99, 186, 00, 182 }, // おどり草　　１１６
			{ 82, 154, 00, 183 }, // 草色　　　　１１７
			{ 49, 101, 00, 184 }, // えんど　　　１１８

			{ 189, 223, 255, 192 }, // シロ　　　１２０
			{ 115, 207, 255, 193 }, // ソラ　　　１２１
			{ 49, 85, 156, 194 }, // コバル　　１２２
			{ 99, 154, 255, 195 }, // アイス　　１２３
			{ 16, 117, 255, 196 }, // あい　　　１２４
			{ 66, 117, 173, 197 }, // スカイ　　１２５
			{ 33, 69, 115, 198 }, // アクア　　１２６
			{ 00, 32, 115, 199 }, // 青紺　　　１２７
			{ 00, 16, 66, 200 }, // アジナゾ　１２８

			{ 173, 255, 255, 208 }, // アオミドリ　１３０
			{ 82, 255, 255, 209 }, // にじ　　　　１３１
			{ 00, 138, 189, 210 }, // はつうみ　　１３２
			{ 82, 186, 206, 211 }, // ダスティー　１３３
			{ 00, 207, 255, 212 }, // スミレニジイロ１３４
			{ 66, 154, 173, 213 }, // ソーダ　　　１３５
			{ 00, 101, 140, 214 }, // ネービー　　１３６
			{ 00, 69, 82, 215 }, // みずあさぎ　１３７
			{ 00, 32, 49, 216 }, // アオグレー　１３８

			{ 206, 255, 239, 224 }, // なだしお　　１４０
			{ 173, 239, 222, 225 }, // パール　　　１４１
			{ 49, 207, 173, 226 }, // あおあお　　１４２
			{ 82, 239, 189, 227 }, //海の色　　　１４３
			{ 00, 255, 206, 228 }, // うみいろ　　１４４
			{ 115, 170, 173, 229 }, // チェレステ　１４５
			{ 00, 170, 156, 230 }, // あお大島　　１４６
			{ 00, 138, 115, 231 }, // イカスミ　　１４７
			{ 00, 69, 49, 232 }, // あおみどり　１４８

			{ 173, 255, 173, 240 }, // にじあお　　１５０
			{ 115, 255, 115, 241 }, // みず　　　　１５１
			{ 99, 223, 66, 242 }, // いけみず　　１５２
			{ 00, 255, 00, 243 }, // あおむし　　１５３
			{ 33, 223, 33, 244 }, // 緑　　　　　１５４
			{ 82, 186, 82, 245 }, // エダ　　　　１５５
			{ 00, 186, 00, 246 }, // おいしげる　１５６
			{ 00, 138, 00, 247 }, // あさつき　　１５７
			{ 33, 69, 33, 248 }, // 暗緑　　　　１５８

			{ 255, 255, 255, 15 }, // みずたま　　００
			{ 239, 239, 239, 31 }, // しろ　　　　０１
			{ 222, 223, 222, 47 }, // グレー　　　０２
			{ 206, 207, 206, 63 }, // シロ　　　　０３
			{ 189, 186, 189, 79 }, // ねずみ　　　０４
			{ 173, 170, 173, 95 }, // くろ　　　　０５
			{ 156, 154, 156, 111 }, // ダークグレー０６
			{ 140, 138, 140, 127 }, // グレー　　　０７
			{ 115, 117, 115, 143 }, // ダスト　　　０８
			{ 99, 101, 99, 159 }, // チャコ　　　０９
			{ 82, 85, 82, 175 }, // すみ　　　　１０
			{ 66, 69, 66, 191 }, // コール　　　１１
			{ 49, 48, 49, 207 }, // キグルミ　　１２
			{ 33, 32, 33, 223 }, // ヨル　　　　１３
			{ 00, 00, 00, 239 } // くろねこ　　１４
	};

	/**
	 * 色からコードを取得する
	 * @param color
	 * @return
	 */
	public int getColorNumber(Color color) {
		if (colorMap == null) {
			setupColorMap();
		}
		// Only exact table colours are found. Any other colour gets null, and unboxing it to int
		// throws NullPointerException, so snap a colour with getNearColorByTable first.
		return colorMap.get(color);
	}

	/**
	 * コードから色を取得する
	 * @param code
	 * @return
	 */
	public Color getColor(Integer code) {
		if (codeMap == null) {
			setupColorMap();
		}
		// Returns null for a code that is not in colorTable.
		return codeMap.get(code);
	}

	/**
	 * 色情報マップを作る。
	 */
	protected void setupColorMap() {
		// Both static maps are built together on the first lookup and shared by all instances. A
		// colour listed twice would keep the code of its later row in colorMap.
		colorMap = new HashMap<Color, Integer>();
		codeMap = new HashMap<Integer, Color>();
		for (int[] table : colorTable) {
			Color c = new Color(table[R], table[G], table[B]);
			colorMap.put(c, table[CODE]);
			codeMap.put(table[CODE], c);
		}
	}
}
