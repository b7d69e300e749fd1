/*
 * Reads length-prefixed blocks from a classpath resource, each a four-byte length and then that
 * many bytes. Images are decoded from single blocks or from a group that shares one header, and
 * strings are read as a counted list of UTF values. open yields null if setting up the stream
 * throws. loadStrings does open, read and close in one call.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public class ResourceReader extends DataInputStream
{
	boolean started = false;

	private ResourceReader(InputStream in)
	{
		super(in);
	}
	public static ResourceReader open(String path)
	{
		ResourceReader dstr = null;
		try
		{
			InputStream stream = path.getClass().getResourceAsStream(path);
			System.gc();
			dstr = new ResourceReader(stream);
		}
		catch (Exception ex)
		{
		}
		return dstr;
	}

	public byte[] readBlock() throws IOException
	{
		byte[] data = new byte[readInt()];
		readFully(data);
		return data;
	}

	/**
	 * Reads and discards each block's bytes to reach the next one.
	 */
	public void skipBlocks(int n) throws IOException
	{
		while (n > 0)
		{
			readBlock();
			--n;
		}
	}

	public Image readImage() throws IOException
	{
		byte[] data = readBlock();
		return Image.createImage(data, 0, data.length);
	}

	// images share a common leading header stored once before them
	public Image[] readImages() throws IOException
	{
		// Each image's length counts the shared header, so the header is copied in front and only
		// imgLength - length bytes are read. The array is filled from its last slot down, so
		// stream order is the reverse of index order.
		int numImages = readInt();
		Image[] images = new Image[numImages];
		int length = readInt();
		byte[] header = new byte[length];
		readFully(header);
		while (--numImages >= 0)
		{
			int imgLength = readInt();
			byte[] data = new byte[imgLength];
			System.arraycopy(header, 0, data, 0, length);
			readFully(data, length, imgLength - length);
			images[numImages] = Image.createImage(data, 0, imgLength);
		}
		return images;
	}

	public String[] readStrings() throws IOException
	{
		String str[] = new String[readInt()];
		for (int i = 0; i < str.length; i++)
		{
			str[i] = readUTF();
		}
		return str;
	}

	public static String[] loadStrings(String path) throws IOException
	{
		ResourceReader dstr = ResourceReader.open(path);
		String[] strings = dstr.readStrings();
		dstr.close();
		return strings;
	}
}
