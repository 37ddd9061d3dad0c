/*
 * Wraps MIDP drawing and display calls behind Object-typed parameters, casting them to Graphics,
 * Image and Displayable. Fonts are built lazily from a size code and cached in a 12-slot table.
 * Building a font also records its line height in HtmlPage.lineHeights, which checkbox drawing
 * relies on. The class also switches the current Displayable and shows a phone-number text box
 * with the back command.
 */
package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import survol.FM.FM;

public class Draw
{
	public final static Font[] fonts=new Font[3*4];

	public static void drawText(Object g, String text, int x, int y)
	{
		((Graphics)g).drawString(text, x, y, Graphics.TOP|Graphics.LEFT);
	}
	public static void drawTextCentered(Object g, String text, int x, int y)
	{
		((Graphics)g).drawString(text, x, y, Graphics.TOP|Graphics.HCENTER);
	}

	public static void drawImage(Object g, Object image, int x, int y)
	{
		if (image == null) return;
		((Graphics)g).drawImage((Image)image, x, y, Graphics.TOP|Graphics.LEFT);
	}
	public static void drawLine(Object g, int x1, int y1, int x2, int y2)
	{
		((Graphics)g).drawLine(x1, y1, x2, y2);
	}
	public static void fillRect(Object g, int x, int y, int width, int height)
	{
		((Graphics)g).fillRect(x, y, width, height);
	}

	/**
	 * Box side r is half of lineHeights[0] rounded up (15 gives 8), and y is raised by r so the
	 * given y marks the box bottom. When on, a circle is drawn and filled if sq is set; when off,
	 * a square is drawn and crossed if sq is set. lineHeights[0] is filled when a font with size
	 * code 0-3 is first built.
	 */
	public static void drawCheckbox(Object g, int x, int y, boolean on, boolean sq)
	{
		int r=(HtmlPage.lineHeights[0]+1)/2;
		y-=r;
		if (on)
		{
			((Graphics)g).drawArc(x, y, r, r, 0, 360);
			if (sq)
			{
				((Graphics)g).fillRect(x+3, y+2, r-5, r-3);
				((Graphics)g).fillRect(x+2, y+3, r-3, r-5);
			}
		}
		else
		{
			((Graphics)g).drawRect(x, y, r, r);
			if (sq)
			{
				((Graphics)g).drawLine(x, y, x+r, y+r);
				((Graphics)g).drawLine(x+r, y, x, y+r);
			}
		}
	}
	public static Object loadResource(String resourcePath)
	{
		return null;
	}
	public static Object createImage(int width, int height)
	{
		return Image.createImage(width, height);
	}
	public static boolean isSupported()
	{
		return true;
	}
	/**
	 * Decodes the first sr.length bytes of sr.buffer.
	 */
	public static Object createImageFrom(StreamReader sr)
	{
		return Image.createImage(sr.buffer, 0, sr.length);
	}
	public static int getImageHeight(Object image)
	{
		return ((Image)image).getHeight();
	}
	public static Object getImageGraphics(Object image)
	{
		return ((Image)image).getGraphics();
	}
	/**
	 * Returns the Display even if setCurrent failed.
	 */
	public static Display setDisplay(Object current)
	{
		Display display=Display.getDisplay(FM.msFM);
		if (UiUtil.requireTrue(null!=display, 2707))
		{
			try
			{
				display.setCurrent(((Displayable)current));
			}
			catch (Throwable t)
			{
				Screen.reportError(t, 2703);
			}
		}

		return display;
	}
	/**
	 * An empty label is replaced by a default. The box holds at most 20 characters under the
	 * phone-number constraint, and it relies on FM.backCommand having been created by addCommands.
	 */
	public static void showTextBox(String toShow, String label)
	{
		if (label.length()==0)
		{
			label="Press TALK to Call";
		}
		FM.print(""+toShow);
		Displayable show=new TextBox(label, toShow, 20, TextField.PHONENUMBER);
		show.addCommand(FM.backCommand);
		show.setCommandListener(FM.msFM);
		Draw.setDisplay(show);
	}
	public static void setColor(Object g, int red, int green, int blue)
	{
		((Graphics)g).setColor(red, green, blue);
	}
	/**
	 * Size codes 12 and above fall back to 0, and negative codes are not accepted. Bits 8 and 4
	 * select large or medium, and the low two bits pass straight through as the MIDP style.
	 * Example: code 5 gives a medium bold font and stores its height plus 3 in lineHeights[1].
	 */
	private static Font getFontForSize(int size)
	{
		size=size>=12?0:size;
		if (fonts[size] == null)
		{
			// bit 8 selects large, bit 4 medium, otherwise small; low bits are the style
			int mid=Font.SIZE_SMALL;
			if (0 < (size&8))
			{
				mid=Font.SIZE_LARGE;
			}
			else if (0 < (size&4))
			{
				mid=Font.SIZE_MEDIUM;
			}
			fonts[size]=Font.getFont(Font.FACE_SYSTEM, size&3, mid);
			int height=fonts[size].getHeight()+3;
			HtmlPage.lineHeights[size>>2]=height;
		}
		return fonts[size];
	}
	public static void setFont(Object g, int size)
	{
		((Graphics)g).setFont(getFontForSize(size));
	}
	public static void setDefaultFont(Object g)
	{
		setFont(g, 0);
	}
	public static int stringWidth(String text, int size)
	{
		return getFontForSize(size).stringWidth(text);
	}
	public static int getFontHeight(int size)
	{
		return getFontForSize(size).getHeight();
	}
	/**
	 * Shortens len one character at a time until the text fits max pixels. With ellipsize set it
	 * measures the last len chars, otherwise the first len. It returns 0 if not even one character
	 * fits, and len must not exceed text.length().
	 */
	public static int fitTextLength(String text, int max, int len, int size, boolean ellipsize)
	{
		Font f=getFontForSize(size);
		if (ellipsize)
		{
			while (len > 0&&f.substringWidth(text, text.length()-len, len) > max)
			{
				len--;
			}
		}
		else
		{
			while (len > 0&&f.substringWidth(text, 0, len) > max)
			{
				len--;
			}
		}
		return len;
	}
}
