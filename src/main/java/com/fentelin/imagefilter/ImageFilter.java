package com.fentelin.imagefilter;

/**
 * 照片特效：在ARGB像素数组上原地处理，带蒙版的特效用同样大小的蒙版像素。成功返回0，参数不对返回-1
 */
public class ImageFilter {

	/**
	 * 老照片：褐色调，再乘上纹理蒙版
	 */
	public static int nativeEffectOld(int[] pixels, int[] mask, int width,
			int height) {
		if (!valid(pixels, width, height) || !valid(mask, width, height)) {
			return -1;
		}
		// valid() only guarantees length >= width*height. Elements beyond that are left unchanged.
		for (int i = 0; i < width * height; i++) {
			int c = pixels[i];
			int r = red(c), g = green(c), b = blue(c);
			int m = mask[i];
			// The red weights sum to 1351, so white gives 344 before the mask. argb() clamps the
			// result to 255.
			pixels[i] = argb(c, (393 * r + 769 * g + 189 * b) / 1000 * red(m)
					/ 255, (349 * r + 686 * g + 168 * b) / 1000 * green(m) / 255,
					(272 * r + 534 * g + 131 * b) / 1000 * blue(m) / 255);
		}
		return 0;
	}

	/**
	 * 黑白
	 */
	public static int nativeEffectGrayscale(int[] pixels, int width, int height) {
		if (!valid(pixels, width, height)) {
			return -1;
		}
		for (int i = 0; i < width * height; i++) {
			int gray = gray(pixels[i]);
			pixels[i] = argb(pixels[i], gray, gray, gray);
		}
		return 0;
	}

	/**
	 * 素描：白底，明暗变化处（与右、下邻点的灰度差）画深色线条
	 */
	public static int nativeEffectSketch(int[] pixels, int width, int height) {
		if (!valid(pixels, width, height)) {
			return -1;
		}
		int[] gray = new int[width * height];
		for (int i = 0; i < gray.length; i++) {
			gray[i] = gray(pixels[i]);
		}
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				int i = y * width + x;
				// On the right or bottom edge the neighbour is the pixel itself, so its difference
				// is 0.
				int right = gray[x + 1 < width ? i + 1 : i];
				int down = gray[y + 1 < height ? i + width : i];
				// Example: differences of 30 and 20 give 255 - 100 = 155. Any sum over 127 clamps
				// to 0, a solid dark line.
				int v = 255 - 2 * (Math.abs(gray[i] - right) + Math.abs(gray[i]
						- down));
				pixels[i] = argb(pixels[i], v, v, v);
			}
		}
		return 0;
	}

	/**
	 * 鱼眼：中心圆内向外凸起放大，再乘上镜头蒙版
	 */
	public static int nativeEffectFishEye(int[] pixels, int[] mask, int width,
			int height) {
		if (!valid(pixels, width, height) || !valid(mask, width, height)) {
			return -1;
		}
		// Samples come from a copy because pixels is overwritten while later outputs still read
		// earlier positions.
		int[] src = pixels.clone();
		float cx = width / 2f, cy = height / 2f;
		float radius = Math.min(width, height) / 2f;
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				int i = y * width + x;
				float dx = x - cx, dy = y - cy;
				// r is the distance as a fraction of the inscribed circle's radius. Points with r
				// >= 1 keep their own colour but still get the mask.
				float r = (float) Math.sqrt(dx * dx + dy * dy) / radius;
				int c = src[i];
				if (r < 1) {
					// 距中心r处取r*r处的点
					int sx = Math.min(width - 1, (int) (cx + dx * r));
					int sy = Math.min(height - 1, (int) (cy + dy * r));
					c = src[sy * width + sx];
				}
				int m = mask[i];
				pixels[i] = argb(c, red(c) * red(m) / 255, green(c) * green(m)
						/ 255, blue(c) * blue(m) / 255);
			}
		}
		return 0;
	}

	/**
	 * LOMO 1：提高对比度，再乘上暗角蒙版
	 */
	public static int nativeEffectLomo1(int[] pixels, int[] mask, int width,
			int height) {
		if (!valid(pixels, width, height) || !valid(mask, width, height)) {
			return -1;
		}
		for (int i = 0; i < width * height; i++) {
			int c = pixels[i];
			int m = mask[i];
			pixels[i] = argb(c, contrast(red(c), 1.3f) * red(m) / 255,
					contrast(green(c), 1.3f) * green(m) / 255,
					contrast(blue(c), 1.3f) * blue(m) / 255);
		}
		return 0;
	}

	/**
	 * LOMO 2：高对比、偏暖，四角压暗
	 */
	public static int nativeEffectLomo2(int[] pixels, int width, int height) {
		if (!valid(pixels, width, height)) {
			return -1;
		}
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				int i = y * width + x;
				int c = pixels[i];
				float v = vignette(x, y, width, height);
				// The +15 on red and -15 on blue come before the vignette factor, so the tint
				// fades toward the corners too.
				pixels[i] = argb(c, (int) ((contrast(red(c), 1.4f) + 15) * v),
						(int) (contrast(green(c), 1.4f) * v),
						(int) ((contrast(blue(c), 1.4f) - 15) * v));
			}
		}
		return 0;
	}

	/**
	 * LOMO 3：交叉冲印色调（红绿提亮、蓝色压低偏黄绿），四角压暗
	 */
	public static int nativeEffectLomo3(int[] pixels, int width, int height) {
		if (!valid(pixels, width, height)) {
			return -1;
		}
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				int i = y * width + x;
				int c = pixels[i];
				float v = vignette(x, y, width, height);
				pixels[i] = argb(c, (int) (contrast(red(c), 1.5f) * v),
						(int) (contrast(green(c), 1.2f) * v),
						(int) ((blue(c) * 0.7f + 40) * v));
			}
		}
		return 0;
	}

	/**
	 * 阿宝色：蓝通道取绿通道的值，绿色变青蓝、肤色偏粉
	 */
	public static int nativeEffectAbaose(int[] pixels, int width, int height) {
		if (!valid(pixels, width, height)) {
			return -1;
		}
		for (int i = 0; i < width * height; i++) {
			int c = pixels[i];
			pixels[i] = argb(c, red(c), green(c), green(c));
		}
		return 0;
	}

	/**
	 * 底片
	 */
	public static int nativeEffectInvert(int[] pixels, int width, int height) {
		if (!valid(pixels, width, height)) {
			return -1;
		}
		for (int i = 0; i < width * height; i++) {
			int c = pixels[i];
			pixels[i] = argb(c, 255 - red(c), 255 - green(c), 255 - blue(c));
		}
		return 0;
	}

	/**
	 * 日系：提亮、降低对比和饱和度、偏冷
	 */
	public static int nativeEffectRixi(int[] pixels, int width, int height) {
		if (!valid(pixels, width, height)) {
			return -1;
		}
		for (int i = 0; i < width * height; i++) {
			int c = pixels[i];
			int gray = gray(c);
			// Example: white gives (765+255)*85/400 = 216, plus 35 = 251 for red. The 85/400
			// compresses the range before the offsets lift it.
			pixels[i] = argb(c, (red(c) * 3 + gray) * 85 / 400 + 35,
					(green(c) * 3 + gray) * 85 / 400 + 40,
					(blue(c) * 3 + gray) * 85 / 400 + 55);
		}
		return 0;
	}

	/**
	 * 飞雪：按蒙版的透明度把蒙版以滤色叠加上去
	 */
	public static int nativeEffectFeixue(int[] pixels, int[] mask, int width,
			int height) {
		if (!valid(pixels, width, height) || !valid(mask, width, height)) {
			return -1;
		}
		for (int i = 0; i < width * height; i++) {
			int c = pixels[i];
			int m = mask[i];
			// The mask's alpha scales the blend; a = 0 leaves the pixel unchanged.
			int a = m >>> 24;
			pixels[i] = argb(c, screen(red(c), red(m), a),
					screen(green(c), green(m), a), screen(blue(c), blue(m), a));
		}
		return 0;
	}

	/**
	 * 美白：对数曲线提亮，暗部提得多、亮部提得少
	 */
	public static int nativeEffectMeibai(int[] pixels, int width, int height) {
		if (!valid(pixels, width, height)) {
			return -1;
		}
		int[] curve = new int[256];
		for (int v = 0; v < 256; v++) {
			// The curve keeps 0 at 0 and 255 at 255. Example: 64 maps to 103, so dark tones gain
			// the most.
			curve[v] = (int) (255 * Math.log(1 + v / 255.0 * 3) / Math.log(4));
		}
		for (int i = 0; i < width * height; i++) {
			int c = pixels[i];
			pixels[i] = argb(c, curve[red(c)], curve[green(c)], curve[blue(c)]);
		}
		return 0;
	}

	private static boolean valid(int[] pixels, int width, int height) {
		// Both the pixel array and the mask are checked against the same width and height.
		return pixels != null && width > 0 && height > 0
				&& pixels.length >= width * height;
	}

	private static int red(int c) {
		return (c >> 16) & 0xff;
	}

	private static int green(int c) {
		return (c >> 8) & 0xff;
	}

	private static int blue(int c) {
		return c & 0xff;
	}

	private static int gray(int c) {
		// The integer weights sum to 1000, so white stays 255.
		return (299 * red(c) + 587 * green(c) + 114 * blue(c)) / 1000;
	}

	/**
	 * @return 保留c的透明度、各分量限制在0~255的颜色
	 */
	private static int argb(int c, int r, int g, int b) {
		// Alpha is always kept, so no filter changes transparency.
		return (c & 0xff000000) | (clamp(r) << 16) | (clamp(g) << 8)
				| clamp(b);
	}

	private static int clamp(int v) {
		return v < 0 ? 0 : v > 255 ? 255 : v;
	}

	private static int contrast(int v, float k) {
		// The result can leave 0..255; callers rely on argb() to clamp. Example: k = 1.3 maps 200
		// to 221 and 30 to 0.
		return (int) ((v - 128) * k + 128);
	}

	/**
	 * @return 暗角系数：中心1，四角0.4
	 */
	private static float vignette(int x, int y, int width, int height) {
		float dx = (x - width / 2f) / (width / 2f);
		float dy = (y - height / 2f) / (height / 2f);
		// Example: centre 1, edge midpoints 0.7, corners 1 - 0.3*2 = 0.4.
		return 1 - 0.3f * (dx * dx + dy * dy);
	}

	/**
	 * @return 按透明度a把m以滤色叠加到c上
	 */
	private static int screen(int c, int m, int a) {
		// Example: c = 100, m = 200, a = 255 gives 100 + 155*200/255 = 221. The result never
		// exceeds 255.
		return c + (255 - c) * m / 255 * a / 255;
	}
}
