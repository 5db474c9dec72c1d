package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

/**
 * Loads a packed resource file, decodes it and keeps its entries by name.
 * Entries can be fetched as decoded bytes or as an image.
 */
public class Display {

	private Hashtable entries = new Hashtable();

	/**
	 * After decoding, the layout is an int count, then per entry a UTF name, an unsigned short
	 * length and that many bytes. An IOException keeps the entries read so far.
	 */
	public Display(String filename) {
		try {
			InputStream resStream = this.getClass().getResourceAsStream(filename);
			byte[] bfile = DrawUtil.readFully(resStream);
			resStream.close();
			bfile = ByteCodec.decode(bfile);
			resStream = null;
			ByteArrayInputStream bais = new ByteArrayInputStream(bfile);
			DataInputStream dis = new DataInputStream(bais);
			int size = dis.readInt();
			for (int i = 0; i < size; i++) {
				String name = dis.readUTF();
				int length = dis.readUnsignedShort();
				byte[] c = new byte[length];
				dis.read(c, 0, length);
				entries.put(name, c);
			}
			dis.close();
			dis = null;
			bais.close();
			bais = null;
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public boolean contains(String name) {
		return entries.containsKey(name);
	}

	/**
	 * Entries are decoded a second time here. Returns null for an unknown name, and the stored
	 * bytes unchanged if decoding fails.
	 */
	public byte[] getDecodedBytes(String name) {
		if (entries.containsKey(name)) {
			byte[] bfile = (byte[]) entries.get(name);
			try {
				return ByteCodec.decode(bfile);
			} catch (IOException e) {
				return bfile;
			}
		}
		return null;
	}

	/**
	 * Stored entries are used without a second decode. An unknown name is tried as a resource
	 * path, and failing that a blank 2x2 image is returned.
	 */
	public Image loadImage(String name) {
		if (entries.containsKey(name)) {
			byte[] bfile = (byte[]) entries.get(name);
			return Image.createImage(bfile, 0, bfile.length);
		}
		try {
			return Image.createImage(name);
		} catch (Exception e) {
			e.printStackTrace();
			return Image.createImage(2, 2);
		}
	}
}
