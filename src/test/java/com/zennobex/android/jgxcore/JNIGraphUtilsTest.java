/*
 * Robolectric tests of the graphics helper that JNIApp holds after MainActivity starts. Image
 * files are copied into its file buffer and decoded to ARGB pixels. Text is measured and drawn
 * into its glyph buffer. The sample size for large images is checked to round up.
 */
package com.zennobex.android.jgxcore;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import com.zennobex.android.tinyfort.ru.MainActivity;

import host.NativeEngine;

import java.io.ByteArrayOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JNIGraphUtilsTest {
	private JNIGraphUtils graph;

	@Before
	public void launch() {
		NativeEngine.clear();
		Robolectric.buildActivity(MainActivity.class).setup();
		graph = NativeEngine.get(JNIApp.class).mGraphUtils;
	}

	private int load(byte[] file) {
		// fillImageFileData sizes aImageFileData to the file, which must then be filled before
		// loadImage decodes it. loadImage answers 0 when the file decodes and -1 when it does not.
		graph.fillImageFileData(file.length);
		System.arraycopy(file, 0, graph.aImageFileData, 0, file.length);
		return graph.loadImage();
	}

	/** Whether any glyph pixel lies in columns from x on. */
	private boolean pixelsFrom(int x) {
		// i % 64 reads the glyph buffer as rows 64 entries wide.
		for (int i = 0; i < graph.aTextData.length; i++)
			if (i % 64 >= x && graph.aTextData[i] != 0)
				return true;
		return false;
	}

	@Test
	public void imagesDecodeToPixels() {
		int[] pixels = { Color.RED, Color.GREEN, Color.BLUE, Color.WHITE, Color.BLACK, 0x80FF0000 };
		Bitmap bitmap = Bitmap.createBitmap(pixels, 3, 2, Bitmap.Config.ARGB_8888);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);

		assertEquals(0, load(png.toByteArray()));
		assertEquals(3, graph.iImageWidth);
		assertEquals(2, graph.iImageHeight);
		// Pitch is bytes per row: 3 pixels × 4 bytes = 12.
		assertEquals(12, graph.iImagePitch);
		assertEquals(1, graph.iImageAlpha);
		assertArrayEquals(pixels, graph.aImageData);
		// The file buffer is released after decoding, on success and on failure alike.
		assertNull(graph.aImageFileData);

		assertEquals(-1, load("not an image".getBytes()));
		assertNull(graph.aImageFileData);
		graph.releaseImageData();
		assertNull(graph.aImageData);
	}

	@Test
	public void textIsMeasuredAndDrawn() {
		assertTrue(graph.getTextWidth("AB", 20) > graph.getTextWidth("A", 20));

		graph.drawText('A', 20);
		int widthA = graph.iTextWidth;
		assertTrue(widthA > 0 && graph.iTextHeight > 0);
		assertEquals(256, graph.iTextPitch);
		assertTrue(pixelsFrom(0));

		graph.drawTextEx("AB", 20);
		assertTrue(graph.iTextWidth >= graph.getTextWidth("AB", 20));
		// B lies past A's width, so pixels beyond widthA show that both letters were drawn.
		assertTrue(pixelsFrom(widthA + 1));
	}

	@Test
	public void sampleSizeRoundsUp() {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.outWidth = 1000;
		options.outHeight = 1000;
		// A 1000×1000 image against a 40000-pixel limit needs a factor of 5 per side, which rounds
		// up to 8. A 10000-pixel limit needs 10, which rounds up to 16.
		assertEquals(8, JNIGraphUtils.computeSampleSize(options, -1, 1000 * 1000 / 25));
		assertEquals(16, JNIGraphUtils.computeSampleSize(options, -1, 1000 * 1000 / 100));
	}
}
