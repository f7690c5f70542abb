import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** An image of the jar. A pack is a folder of PNG files, one per name. */
public final class GameSprite
{

	/**
	 * Shared by every get until closePack.
	 */
	private static String pack = null; // The open pack.

	public int width;
	public int height;
	private Image image;

	private GameSprite (Image image)
	{
		this.image = image;
		width = image.getWidth ();
		height = image.getHeight ();
	}

	/** @return The image name.png of the jar, null when missing. */
	public static Image loadImage (String name)
	{
		try
		{
			// The leading "/" makes the name absolute in the jar. Any load failure gives null.
			return Image.createImage ("/" + name + ".png");
		}
		catch (Exception e)
		{
			return null;
		}
	}

	public static Image loadPackedImage (String pack, String name)
	{
		return loadImage (pack + "/" + name);
	}

	public static void openPack (String name)
	{
		pack = name;
	}

	/** @return The sprite of the open pack, null when the pack has no such image. */
	public static GameSprite get (String name)
	{
		Image image = loadPackedImage (pack, name);
		return image == null ? null : new GameSprite (image);
	}

	public static void closePack ()
	{
		pack = null;
	}

	public void draw (Graphics g, int x, int y)
	{
		g.drawImage (image, x, y, Graphics.TOP | Graphics.LEFT);
	}

}
