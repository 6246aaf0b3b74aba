import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

//Запускает Main в MicroEmulator без окна и проверяет, что рисует канвас
public class ProgramTest {
	private static final int PICTURE = 0x3070D0, WHITE = 0xFFFFFF, RED = 0xFF0000;

	//Канвас, который показал Main
	private static Canvas shown;

	@BeforeClass
	public static void startMain() throws Exception {
		Headless.main(new String[] {"Main"});
		// Polls up to 100 times, 100 ms apart, giving Main about 10 seconds to show a canvas.
		for (int wait = 0; shown == null && wait < 100; wait++) {
			Thread.sleep(100);
			if (MIDletBridge.getCurrentMIDlet() != null)
				shown = (Canvas) Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
		}
		assertNotNull("Main shows no canvas", shown);
	}

	//Рисует канвас в изображение и возвращает его пиксели
	private static int[] paint(Canvas canvas) throws Exception {
		Image image = Image.createImage(canvas.getWidth(), canvas.getHeight());
		//Класс канваса загружен загрузчиком эмулятора, поэтому paint вызываем через отражение
		canvas.getClass().getMethod("paint", Graphics.class).invoke(canvas, image.getGraphics());
		int[] pixels = new int[canvas.getWidth() * canvas.getHeight()];
		image.getRGB(pixels, 0, canvas.getWidth(), 0, 0, canvas.getWidth(), canvas.getHeight());
		return pixels;
	}

	private static int centre(Canvas canvas, int[] pixels) {
		// Index of the middle pixel, for example 240x320: 160 * 240 + 120 = 38520. The mask drops
		// alpha.
		return pixels[canvas.getHeight() / 2 * canvas.getWidth() + canvas.getWidth() / 2] & 0xFFFFFF;
	}

	//Есть ли цвет в строках от first до last, не включая last
	private static boolean rowsHold(Canvas canvas, int[] pixels, int first, int last, int colour) {
		// Rows are contiguous in the array, so rows first to last span indices first*width to
		// last*width.
		for (int i = first * canvas.getWidth(); i < last * canvas.getWidth(); i++)
			if ((pixels[i] & 0xFFFFFF) == colour)
				return true;
		return false;
	}

	private static boolean bottomHoldsRed(Canvas canvas, int[] pixels) {
		// Bottom 20 rows, matching the 20-row top band checked at the start.
		return rowsHold(canvas, pixels, canvas.getHeight() - 20, canvas.getHeight(), RED);
	}

	@Test
	public void startShowsPictureAndTopText() throws Exception {
		int[] pixels = paint(shown);
		assertEquals(PICTURE, centre(shown, pixels));
		assertTrue("no top text", rowsHold(shown, pixels, 0, 20, WHITE));
		assertFalse("bottom text shown", bottomHoldsRed(shown, pixels));
	}

	//Загрузчик, который сам грузит ImageCanvas и отдаёт его ресурсы кусками по 8 байт, как поток сжатого файла из JAR
	private static class PiecesLoader extends ClassLoader {
		PiecesLoader() {
			super(ProgramTest.class.getClassLoader());
		}

		protected Class<?> findClass(String name) throws ClassNotFoundException {
			try {
				byte[] code = Files.readAllBytes(Paths.get(getParent().getResource(name + ".class").toURI()));
				return defineClass(name, code, 0, code.length);
			} catch (Exception e) {
				throw new ClassNotFoundException(name, e);
			}
		}

		public InputStream getResourceAsStream(String name) {
			return new FilterInputStream(getParent().getResourceAsStream(name)) {
				public int read(byte[] b, int off, int len) throws IOException {
					// Each read returns at most 8 bytes, so loadImage has to keep reading until
					// the resource ends; a single read would get only part of the image.
					return super.read(b, off, Math.min(len, 8));
				}
			};
		}
	}

	@Test
	public void loadImageReadsResourceInPieces() throws Exception {
		// findClass is called directly, skipping parent-first delegation, so this loader defines
		// ImageCanvas and its resource reads come through the 8-byte stream. Its members differ
		// from the test's own ImageCanvas, hence the reflection.
		Canvas canvas = (Canvas) new PiecesLoader().findClass("ImageCanvas").newInstance();
		canvas.getClass().getField("topText").set(canvas, "top");
		canvas.getClass().getMethod("loadImage", String.class).invoke(canvas, "image");
		assertEquals(PICTURE, centre(canvas, paint(canvas)));
	}

	@Test
	public void loadImageErrorPaths() throws Exception {
		//Ресурс, в котором после текста данные не собираются в изображение: нижний текст красный
		ImageCanvas broken = new ImageCanvas();
		broken.topText = "top";
		broken.loadImage("broken");
		int[] pixels = paint(broken);
		// Black centre: the picture was not drawn.
		assertEquals(0, centre(broken, pixels));
		assertTrue("no red bottom text", bottomHoldsRed(broken, pixels));

		//Ресурса нет: ни изображения, ни красного текста
		ImageCanvas missing = new ImageCanvas();
		missing.topText = "top";
		missing.loadImage("missing");
		pixels = paint(missing);
		assertEquals(0, centre(missing, pixels));
		assertFalse("red text without a resource", bottomHoldsRed(missing, pixels));
	}
}
