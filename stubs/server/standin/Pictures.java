package standin;

/*
 * Stand-in for the backend's picture files (part of the stand-in backend server): the QR image of
 * an agent's card, and the head pictures, insurer logos and photos the seed names, drawn here.
 * Every file is at least 1500 bytes, since the app's LoadImage drops smaller downloads.
 */

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.CRC32;

import javax.imageio.ImageIO;

class Pictures {

	/** A QR code of text, 300 × 300 pixels. */
	static byte[] qr(String text) throws Exception {
		BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300);
		BufferedImage img = new BufferedImage(m.getWidth(), m.getHeight(), BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < m.getHeight(); y++)
			for (int x = 0; x < m.getWidth(); x++)
				img.setRGB(x, y, m.get(x, y) ? 0x000000 : 0xffffff);
		return png(img);
	}

	/** A picture for a name: a colour gradient with a light circle, the colour taken from the name. */
	static byte[] picture(String name) throws IOException {
		Color c = new Color(Color.HSBtoRGB((name.hashCode() & 0xff) / 255f, 0.5f, 0.85f));
		BufferedImage img = new BufferedImage(200, 200, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		for (int y = 0; y < 200; y++) {
			g.setColor(new Color(c.getRed() * (400 - y) / 400, c.getGreen() * (400 - y) / 400, c.getBlue() * (400 - y) / 400));
			g.drawLine(0, y, 199, y);
		}
		g.setColor(new Color(255, 255, 255, 160));
		g.fillOval(50, 40, 100, 100);
		g.dispose();
		return png(img);
	}

	/** Encodes img as PNG, padded with a text chunk up to 1500 bytes. */
	static byte[] png(BufferedImage img) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		byte[] b = out.toByteArray();
		if (b.length >= 1500)
			return b;
		// a tEXt chunk goes in before the closing IEND chunk (its last 12 bytes)
		byte[] text = new byte[1500 - b.length];
		System.arraycopy("Comment\0".getBytes("ISO-8859-1"), 0, text, 0, 8);
		for (int i = 8; i < text.length; i++)
			text[i] = ' ';
		ByteArrayOutputStream chunk = new ByteArrayOutputStream();
		chunk.write(b, 0, b.length - 12);
		writeInt(chunk, text.length);
		byte[] type = "tEXt".getBytes("ISO-8859-1");
		chunk.write(type);
		chunk.write(text);
		CRC32 crc = new CRC32();
		crc.update(type);
		crc.update(text);
		writeInt(chunk, (int) crc.getValue());
		chunk.write(b, b.length - 12, 12);
		return chunk.toByteArray();
	}

	private static void writeInt(ByteArrayOutputStream out, int v) {
		out.write(v >>> 24);
		out.write(v >>> 16);
		out.write(v >>> 8);
		out.write(v);
	}
}
