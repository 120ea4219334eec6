import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public final class DataReader {

	// DataReader class implements functions:
	// - load files from the jar
	// - load images from the jar
	// - read data from memory (bytes, words, text from card archive etc)

	// shared contents of pic.dat

	public static DataReader picCache;

	private final byte[] data;
	private final int start;
	private int pos;
	private final int end;

	// read picture data from pic.DAT

	private static DataReader pictureAt(byte index) {
		if (picCache == null) {
			picCache = new DataReader("pic.dat", false);
		}
		return new DataReader(picCache, index);
	}
	public static final Image loadPicture(byte index) {
		return pictureAt(index).readImage();
	}
	public static final short readReservedHeight() {
		// The height is stored as the first short of entry 15.
		return pictureAt((byte) 15).readShort();
	}

	// load "data" resources, such as a card archive

	public DataReader(String path, boolean cached) {
		byte[] payload;

		try {
			InputStream stream;
			// Resource paths are made absolute. A missing resource throws and ends in an empty
			// payload.
			if ((stream = SprungMIDP.instance.getClass().getResourceAsStream("/" + path)) == null) {
				throw new Exception("getResourceAsStream failed");
			}

			// read the resource in chunks

			byte[] buffer = new byte[1024];
			ByteArrayOutputStream out = new ByteArrayOutputStream(buffer.length);
			try {
				for (int len; (len = stream.read(buffer)) >= 1;) {
					out.write(buffer, 0, len);
				}
			} catch (Exception ex) {
			}
			payload = out.toByteArray();

			stream.close();

		} catch (Exception ex) {
			// Any failure leaves empty data, so every later read returns 0.
			payload = new byte[0];
		}

		data = payload;
		start = 0;
		end = data.length;
	}

	// construct picture data from pic.dat file
	// the picture ends where the offset of the next entry points

	public DataReader(DataReader sharedData, int pictureIndex) {
		this.data = sharedData.data;

		int oldPos = sharedData.pos;
		// The offset table holds one unsigned little-endian short per entry. The next entry's
		// offset marks where this one ends, so index 3 reads the start from bytes 6-7 and the end
		// from bytes 8-9.
		sharedData.seek(pictureIndex << 1);
		this.start = sharedData.start + (sharedData.readShort() & 0xffff);
		this.end = sharedData.start + (sharedData.readShort() & 0xffff);
		// Restores the shared position so other readers of the same data are not disturbed.
		sharedData.pos = oldPos;

		this.pos = this.start;
	}

	// public functions
	// low level access

	public final ByteArrayInputStream asStream() {
		return new ByteArrayInputStream(data, pos, end - pos);
	}
	public final byte[] getBytes() {
		// A reader spanning the whole array at position 0 returns the backing array itself, not a
		// copy.
		if (pos == 0 && end == data.length) {
			return data;
		}

		byte[] copy = new byte[end - pos];
		System.arraycopy(data, pos, copy, 0, end - pos);
		return copy;
	}
	public final String asString() {
		return new String(data, pos, end - pos);
	}

	// seek operations

	public final void seek(int offset) {
		// Offsets are relative to start and are clamped into [start, end].
		pos = start + offset;

		if (pos < start) {
			pos = start;
		}
		if (pos > end) {
			pos = end;
		}
	}
	public final int position() {
		return pos - start;
	}

	// byte reads

	public final byte readByte() {
		// Reading past the end yields 0, which also ends readText.
		if (pos >= end) {
			return 0;
		}
		return data[pos++];
	}

	public final void writeByte(int value) {
		if (pos < end) {
			data[pos++] = (byte) value;
		}
	}

	public final short readShort() {
		// Little-endian: the bytes 0x34, 0x12 give 0x1234. The cast drops the sign extension of
		// the high byte.
		return (short) ((readByte() & 0xff) | (readByte() << 8));
	}

	// picture reads

	// read a DataReader as image

	public final Image readImage() {
		return readImageOfSize(end - pos);
	}

	public final Image readImageOfSize(int size) {
		int length = end - pos;
		if (length > size) {
			length = size;
		}

		Image img;
		try {
			img = Image.createImage(data, pos, length);
		} catch (Exception e) {
			img = Display.createSizedImage(1, 1);
		}

		// The position advances by the requested length even when decoding fails and a 1x1 image
		// is returned.
		pos += length;

		return img;
	}

	// text reads from Words.DAT, cards.dat etc

	private static byte[] words;

	// caching

	private static byte[] wordLengths;
	private static short[] firstWordIndex;
	private static short[] firstWordOffset;

	private static final char[] punctuation = { 0, '.', ',', '!' };

	public static final void loadWords() {
		if (words != null) {
			return;
		}

		// read words.DAT

		words = new DataReader("Words.dat", false).getBytes();

		// scan cache indices

		firstWordIndex = new short[32];
		firstWordOffset = new short[32];
		wordLengths = new byte[4096];
		// Bytes 0..94 are a header that readText uses. After it come runs of equal-length words
		// for lengths 1..31, each run ended by a 0 byte.
		short offset = 95, index = 0;
		for (byte i = 1; i < 32; i++) {
			firstWordIndex[i] = index;
			firstWordOffset[i] = offset;

			while (true) {
				if (offset >= words.length) {
					// If the data ends early, the remaining lengths keep zeroed index and offset
					// entries.
					return;
				}
				if (words[offset] == 0) {
					offset++;
					break;
				}

				wordLengths[index++] = i;
				offset += i;
			}
		}
	}

	private static String lookupWord(int idx) {
		byte wl = wordLengths[idx];
		// Words of one length are packed back to back. In a run of length 4 that starts at index
		// 10 and offset 200, word 12 is at 200 + 2*4 = 208.
		return new String(words, firstWordOffset[wl] + ((idx - firstWordIndex[wl]) * wl), wl);
	}

	public final String readText() {

		// ensure words were loaded

		loadWords();

		// process bytes

		StringBuffer line = new StringBuffer(200);

		// Text ends at a 0 byte or at the end of the data.
		for (byte v; (v = readByte()) != 0;) {

			// read encoded word

			int keyword;

			// Bytes 32 and above are literal characters.
			if (v >= 32) {
				line.append((char) v);
				continue;

			} else if (v < 0) {

				// keyword index

				keyword = words[(v >> 4) & 7];
				keyword <<= 12;
				keyword |= ((v & 0xf) << 8) | (readByte() & 0xff);

			} else {

				if (v < 30) {

					// inline word

					v *= 3;
					// Codes 0..29 use 3-byte keys stored in header bytes 5..94.
					keyword = (words[v + 5] << 16) | ((words[v + 6] & 0xff) << 8) | (words[v + 7] & 0xff);

				} else {

					// explicit word

					keyword = v << 16;
					// Codes 30 and 31 carry the key in the next two bytes.
					keyword |= ((readByte() & 0xff) << 8) | (readByte() & 0xff);
				}
			}

			// look up word from word library

			String wrd = lookupWord(keyword & 0xfff);

			// Key bits: 0-11 word index, 12-13 case (2 capitalizes the first letter, 3 upper-cases
			// all), 14-15 punctuation, 16 a trailing space. 0x12005 gives word 5, capitalized,
			// followed by a space.
			switch ((keyword >> 12) & 3) {

				case 2:

					char ch = wrd.charAt(0);
					if (ch >= 'a' && ch <= 'z') {
						ch -= 32;
					}
					line.append(ch);
					line.append(wrd.substring(1, wrd.length()));
					break;

				case 3:

					line.append(wrd.toUpperCase());
					break;

				default:

					line.append(wrd);
					break;
			}

			// apply punctuation

			char ch;
			if ((ch = punctuation[(keyword >> 14) & 3]) != 0) {
				line.append(ch);
			}

			// apply space

			if ((keyword & 0x10000) != 0) {
				line.append(' ');
			}
		}

		return line.toString();
	}

	public static final Image loadImage(String path, boolean uncached) {
		try {
			return Image.createImage("/" + path);
		} catch (Exception e) {
			return Display.createSizedImage(1, 1);
		}
	}

	public static final Image loadImageWithColor(String path, boolean cached, int[] transparentColor) {
		DataReader wr = new DataReader(path, cached);
		// Three bytes at offset 41 are read as an RGB colour, high byte first.
		wr.seek(41);
		transparentColor[0] = ((wr.readByte() & 0xff) << 16) | ((wr.readByte() & 0xff) << 8) | (wr.readByte() & 0xff);
		wr.seek(0);
		return wr.readImage();
	}
}
