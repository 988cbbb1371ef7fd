// Replacement for the maker's utility library: image helpers.
package axs.util.image;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;

public class ImageUtils
{
	/** Decodes the bytes (any format ImageIO reads); getImage() of the result gives the image. */
	public static ImageIcon getImage(byte[] bytes)
	{
		try {
			BufferedImage img = ImageIO.read(new ByteArrayInputStream(bytes));
			if (img == null)
				throw new IllegalArgumentException("Unknown image format");
			return new ImageIcon(img);
		}
		catch (IOException e) {
			throw new IllegalArgumentException("Cannot read image", e);
		}
	}
}
