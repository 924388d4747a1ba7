/*
 * Part of the stand-in for the platform's servers (see PlatformServer): writes the small
 * placeholder PNGs it serves as promotion and push images (a solid background with one centred
 * rectangle), with the JDK's javax.imageio.
 */
package standin;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;

import javax.imageio.ImageIO;

final class Png {

	private Png() {
	}

	/** width x height RGB image of colour background with a rectangle of colour shape over its middle half. */
	static byte[] encode(int width, int height, int background, int shape) {
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				boolean inside = x >= width / 4 && x < width * 3 / 4 && y >= height / 4 && y < height * 3 / 4;
				image.setRGB(x, y, inside ? shape : background);
			}
		}

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			ImageIO.write(image, "png", out);
		} catch (IOException e) {
			// only the stream can fail, and a ByteArrayOutputStream does not
			throw new UncheckedIOException(e);
		}
		return out.toByteArray();
	}
}
