import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

//Объявляем клас и его поведение
public class Main extends MIDlet {
	private Display display; //Менеджер отображения
	private ImageCanvas canvas; //Канвас для вывода изображения

	//При старте приложения, вызываем метод
	public void startApp() {
		display = Display.getDisplay(this);
		
		canvas = new ImageCanvas();
				
		//Сообщаем определённый заголовок
		try {
			// The title is built from UTF-8 bytes; any exception is only logged.
			canvas.topText = new String(new byte[] { -48, -102, -47, -128, -47, -113, -48, -70, -48, -67, -48, -72, 32, -48, -68, -48, -75, -48, -67, -47, -113, 32, 61, 41}, new String(new byte[] { 85, 84, 70, 45, 56}));
		} catch (Exception e) {
			e.printStackTrace();
		}

		// loadImage adds a leading slash, so the resource is read from the JAR root.
		canvas.loadImage(new String(new byte[] {105, 109, 97, 103, 101}));

		// The canvas is shown only after loading finishes, so the first paint already has the
		// final image and text.
		display.setCurrent(canvas);
	}

	public void pauseApp() {}
	public void destroyApp(boolean unconditional) {}
}
