import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

//Канвас, который собирает изображение из ресурса и выводит его вместе с двумя строками текста
final public class ImageCanvas extends Canvas {
	//Строка для нижнего текста
	private String bottomText;
		
	//Верхний текст, задаётся из основного класса
	public String topText;
	private Image image;	
	
	//Размеры экрана
	private int width, height;
	
	//По умолчанию, цвет НИЖНЕГО текста
	private int textColor;
	
	private long ans;
	private long zayac;
		
	//Поток чтения ресурса
	private DataInputStream dis;
	
	//Data array for decoding
	private byte[] dataForDecoding;
	private byte[] bytesHeader;
	private byte[] tailer;
	private byte[] concat;
	private int len;
	private int position;
	private int swapCount;
	private int offset;
	private int swapIndex;

	//Конструктор
	public ImageCanvas() {
		//Режим на весь экран
		this.setFullScreenMode(true);
				
		//К старту ещё нет изображения
		image = null;
		//Туда же, к старту, нет НИЖНЕГО текста
		bottomText = "";
		//Изначально перекрашенного текста нет
		textColor = 0x00000000;
	
		//Берём размеры экрана
		width = this.getWidth();
		height = this.getHeight();
	}

	//Отрисовка изображения и текста
	public final void paint(Graphics g) {
		//Цвет - чёрный
		g.setColor(0x00000000);
		//Фон разворачиваем на весь экран
		g.fillRect(0, 0, width, height);
		//Есть изображение? Тогда отрисовываем его на центр экрана
		if (image != null)
			g.drawImage(image, width / 2, height / 2, Graphics.HCENTER
					| Graphics.VCENTER);

		//Верхний текст
		g.setColor(0x00FFFFFF);
		g.drawString(topText, width / 2, 0, Graphics.TOP | Graphics.HCENTER);
		//Нижний текст
		g.setColor(textColor);
		g.drawString(bottomText, width / 2, height, Graphics.BOTTOM | Graphics.HCENTER);
	}

	//Загрузка изображения из ресурса: два байта размера, данные PNG без заголовка и конца, строка UTF
	public final Image loadImage(final String what) {
		try {			
			//Открываем поток ресурса
			this.dis = new DataInputStream(this.getClass().getResourceAsStream(new StringBuffer().append('/').append(what).toString()));

			// The resource omits these 16 leading bytes and the 8 trailing ones; both are added
			// back before decoding.
			bytesHeader = new byte[16]; //user bytes
			bytesHeader[0] = (byte) 0x89;
			bytesHeader[1] = (byte) 0x50;
			bytesHeader[2] = (byte) 0x4E;
			bytesHeader[3] = (byte) 0x47;
			bytesHeader[4] = (byte) 0x0D;
			bytesHeader[5] = (byte) 0x0A;
			bytesHeader[6] = (byte) 0x1A;
			bytesHeader[7] = (byte) 0x0A;

			bytesHeader[8] = (byte) 0x00;
			bytesHeader[9] = (byte) 0x00;
			bytesHeader[10] = (byte) 0x00;
			bytesHeader[11] = (byte) 0x0D;

			bytesHeader[12] = (byte) 0x49;
			bytesHeader[13] = (byte) 0x48;
			bytesHeader[14] = (byte) 0x44;
			bytesHeader[15] = (byte) 0x52;
			
			// The length is the product of the first two bytes plus 7 (bytesHeader[5] is 0x0A),
			// not a 16-bit value. Bytes 3 and 4 give 19; the maximum is 255*255+7 = 65032.
			len = (this.dis.readByte() & 0xff) * (this.dis.readByte() & 0xff) + bytesHeader[5] - 3;
			position = 99 + len;
			
			//Выделяем место для массива длиной len,
			//Загоняем изображение в массив
            dataForDecoding = new byte[len];
			this.dis.readFully(dataForDecoding, 0, len);	
			
			tailer = new byte[8];
			tailer[0] = (byte)0x49;
			tailer[1] = (byte)0x45;
			tailer[2] = (byte)0x4E;
			tailer[3] = (byte)0x44;
			tailer[4] = (byte)0xAE;
			tailer[5] = (byte)0x42;
            tailer[6] = (byte)0x60;
			tailer[7] = (byte)0x82;
			
			//Считываем BottomTxt
			bottomText = this.dis.readUTF();
			
			//Закрываем поток
			this.dis.close();
			
			//Работаем с полученным
			swapCount = position + (position << 1) + position * 3 + tailer[6];
			
			// tailer[6] is 96, so the limits are 100, 200 and 300. swapCount becomes 10+len%10,
			// 50+len%20, 80+len%20 or 100+len%50; len 150 gives 60. The value computed from
			// position is always replaced.
			if(dataForDecoding.length < tailer[6] + 4) //Data length < 100 bytes
				swapCount = 0xa + dataForDecoding.length%10;				
			else if(dataForDecoding.length < (tailer[6] + 4) + (tailer[6] + 4)) //Data length < 200 bytes
				swapCount = (tailer[6]+4)/2 + dataForDecoding.length%20;
			else if(dataForDecoding.length < 0x12c) //Data len < 300 bytes
				swapCount = 0x50 + dataForDecoding.length%20;
			else //Data len >= 300 bytes
				swapCount = (tailer[6]+4) + dataForDecoding.length%((tailer[6]+4)/2);
	
			//Меняем местами байты с начала и с конца данных
			for(swapIndex = 0; swapIndex < swapCount; swapIndex++) {
				// Each pair i and len-1-i is swapped once, or twice (no change) when both indices
				// are below swapCount, so running the loop again restores the input. A swapCount
				// above len, as with len 7 to 9, throws and no image is set.
				byte b = dataForDecoding[swapIndex];
				dataForDecoding[swapIndex] = dataForDecoding[dataForDecoding.length-swapIndex-1];
				dataForDecoding[dataForDecoding.length-swapIndex-1] = b;
			}
			
			///Now we assemble the whole thing
			concat = new byte[bytesHeader.length + dataForDecoding.length + tailer.length];
			
			offset = bytesHeader.length;
			position += offset;
			System.arraycopy(bytesHeader, 0, concat, 0, offset);
			
			position += offset;
			System.arraycopy(dataForDecoding, 0, concat, offset, dataForDecoding.length);
			
			offset += dataForDecoding.length;
			// From here position equals offset, so both position - offset arguments are 0.
			position = offset;
			System.arraycopy(tailer, position - offset, concat, offset, tailer.length);
			
			// The image is built from 16 + len + 8 bytes; len 19 gives 43.
			image = Image.createImage(concat, position - offset, concat.length);

			//Освобождаем массивы
            bytesHeader = null;
            tailer = null;
            dataForDecoding = null;
		} catch (final Exception e) {
			//Ошибка загрузки изображения
			e.printStackTrace();
			return null;
		} finally {
			//Берём размеры экрана
			width = this.getWidth();
			height = this.getHeight();			

			// This block also runs after the catch returns null. ans and zayac are not read
			// elsewhere, and the loop gives the same result however often it repeats.
			this.ans = width << 16 | height >> 8 | 'w';
			this.zayac = this.ans << 6 | width >> 8;
			this.ans = width + height + this.zayac;
			do {
				//Изображение загружено - нижний текст не нужен
				if(image != null) {
					// Bottom text remains only when readUTF succeeded but decoding failed later;
					// it is then drawn in red.
					this.bottomText = "";
				}
				
				this.zayac = this.ans << 6 | width >> 8;
				this.zayac += width / height + 77;
				
				//Остался нижний текст - красим его в красный
				if(!bottomText.equals(""))
					textColor = 16711680;
				
				this.ans++;
			} while (this.ans % 2 == 0);
		}

		// Every path returns null; the loaded image is kept only in the image field.
		return null;
	}
}
