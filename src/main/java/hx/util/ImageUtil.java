/*
 * Writes a JPEG copy of an image file that is 100 pixels wide and keeps the original proportions.
 */
package hx.util;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * 
 * @ClassName: ImageUtil
 * @注释:生成缩略图<br>
 */
public class ImageUtil {
	/** 缩略图宽度 */
	private static final int SMALL_WIDTH = 100;

	/**
	 * 生成JPEG缩略图，宽100像素，高度按比例
	 * @param image 原图片
	 * @param jpgPath 缩略图保存路径
	 * @throws IOException 原文件不是可读的图片，或写入失败
	 */
	public static void makeSmallImage(File image, String jpgPath) throws IOException {
		BufferedImage src = ImageIO.read(image);
		// ImageIO.read returns null when no installed reader knows the format, so that case
		// becomes an IOException.
		if (src == null) {
			throw new IOException("不是可读的图片:" + image);
		}
		// The height uses integer arithmetic, so a 300 by 200 image gives 200*100/300 = 66. A very
		// wide image would round down to 0, so the height is at least 1.
		int height = Math.max(1, src.getHeight() * SMALL_WIDTH / src.getWidth());
		BufferedImage small = new BufferedImage(SMALL_WIDTH, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = small.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g.drawImage(src, 0, 0, SMALL_WIDTH, height, null);
		g.dispose();
		ImageIO.write(small, "jpg", new File(jpgPath));
	}
}
