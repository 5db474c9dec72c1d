package unnamed;

import java.io.IOException;

/**
 * The pack encoding. The original encoding of the packs is not known and is not reconstructed:
 * this project's packs are stored plain, so decode hands back what it is given.
 */
public class ByteCodec
{
	/**
	 * Null raises an IOException; any other array is returned as the same object, unchanged.
	 */
	public static byte[] decode(byte[] data) throws IOException
	{
		if (data == null) throw new IOException("no data");
		return data;
	}
}
