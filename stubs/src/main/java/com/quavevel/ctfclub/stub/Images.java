/*
 * Stand-in for the club's server, written from the app's callers: the placeholder images it serves
 * (news, events, offers, card, level, captcha, QR and bar codes), generated as small PNGs.
 */
package com.quavevel.ctfclub.stub;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.URLDecoder;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

final class Images {

	/** Digits 0-9 in a 3x5 pixel font, row by row. */
	private static final String[] DIGITS = {"111101101101111", "010110010010111", "111001111100111", "111001111001111",
			"101101111001001", "111100111001111", "111100111101111", "111001001001001", "111101111101111", "111101111001111"};

	private Images() {
	}

	/**
	 * "/image/NAME.png": a solid 160x100 image in a colour taken from NAME; "captcha/CODE.png": the
	 * digits of CODE; "qr/TEXT.png" and "bar/TEXT.png": a QR code and a Code 128 bar code of TEXT.
	 */
	static byte[] forPath(String path) throws IOException {
		String name = URLDecoder.decode(path.replaceAll("\\.png$", ""), "UTF-8");
		if (name.startsWith("captcha/")) {
			return captcha(name.substring(8));
		}
		if (name.startsWith("qr/") || name.startsWith("bar/")) {
			boolean qr = name.startsWith("qr/");
			String text = name.substring(name.indexOf('/') + 1);
			try {
				return code(text, qr);
			} catch (Throwable e) { // zxing missing or text not encodable: a plain image instead
				return solid(qr ? 200 : 300, qr ? 200 : 80, 0x333333);
			}
		}
		int h = name.hashCode();
		return solid(160, 100, 0x404040 | (h & 0xbfbfbf));
	}

	static byte[] solid(int w, int h, int rgb) {
		int[] px = new int[w * h];
		java.util.Arrays.fill(px, rgb);
		return png(w, h, px);
	}

	/** The code's digits in dark grey on light grey, 8 pixels a font pixel. */
	static byte[] captcha(String code) {
		int scale = 8, w = (code.length() * 4 + 1) * scale, h = 7 * scale;
		int[] px = new int[w * h];
		java.util.Arrays.fill(px, 0xdddddd);
		for (int c = 0; c < code.length(); c++) {
			int d = code.charAt(c) - '0';
			if (d < 0 || d > 9) {
				continue;
			}
			for (int y = 0; y < 5; y++) {
				for (int x = 0; x < 3; x++) {
					if (DIGITS[d].charAt(y * 3 + x) == '1') {
						fill(px, w, (1 + c * 4 + x) * scale, (1 + y) * scale, scale, 0x222222);
					}
				}
			}
		}
		return png(w, h, px);
	}

	private static void fill(int[] px, int w, int x0, int y0, int size, int rgb) {
		for (int y = y0; y < y0 + size; y++) {
			for (int x = x0; x < x0 + size; x++) {
				px[y * w + x] = rgb;
			}
		}
	}

	private static byte[] code(String text, boolean qr) throws Exception {
		com.google.zxing.common.BitMatrix m = qr
				? new com.google.zxing.qrcode.QRCodeWriter().encode(text, com.google.zxing.BarcodeFormat.QR_CODE, 200, 200)
				: new com.google.zxing.oned.Code128Writer().encode(text, com.google.zxing.BarcodeFormat.CODE_128, 300, 80);
		int w = m.getWidth(), h = m.getHeight();
		int[] px = new int[w * h];
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				px[y * w + x] = m.get(x, y) ? 0x000000 : 0xffffff;
			}
		}
		return png(w, h, px);
	}

	/** An 8-bit RGB PNG of the pixels (0xRRGGBB, row by row). */
	static byte[] png(int w, int h, int[] px) {
		try {
			ByteArrayOutputStream raw = new ByteArrayOutputStream();
			DeflaterOutputStream z = new DeflaterOutputStream(raw);
			for (int y = 0; y < h; y++) {
				z.write(0); // filter: none
				for (int x = 0; x < w; x++) {
					int c = px[y * w + x];
					z.write(c >> 16 & 0xff);
					z.write(c >> 8 & 0xff);
					z.write(c & 0xff);
				}
			}
			z.close();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			DataOutputStream d = new DataOutputStream(out);
			d.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
			ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
			DataOutputStream i = new DataOutputStream(ihdr);
			i.writeInt(w);
			i.writeInt(h);
			i.write(new byte[]{8, 2, 0, 0, 0}); // 8 bits, RGB, deflate, no filter, no interlace
			chunk(d, "IHDR", ihdr.toByteArray());
			chunk(d, "IDAT", raw.toByteArray());
			chunk(d, "IEND", new byte[0]);
			return out.toByteArray();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void chunk(DataOutputStream d, String type, byte[] body) throws IOException {
		byte[] t = type.getBytes("US-ASCII");
		d.writeInt(body.length);
		d.write(t);
		d.write(body);
		CRC32 crc = new CRC32();
		crc.update(t);
		crc.update(body);
		d.writeInt((int) crc.getValue());
	}
}
