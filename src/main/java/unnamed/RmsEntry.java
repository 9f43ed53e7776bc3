/*
 * Keeps a static singly linked list of key/value entries, each tied to a record name "rms_mg_N",
 * where N is its 1-based position when created. setValue updates the first entry whose key matches
 * ignoring case, or appends a new one. A "REMOVE" value also deletes the entry's stored image
 * record if one was loaded. saveImage writes bytes only after they decode as an image. loadImage
 * returns null on any failure.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public class RmsEntry {
	public String value;
	public String key;
	public boolean imageLoaded;
	public static RmsEntry head = null;
	public String recordName;
	public RmsEntry next;

	public RmsEntry(String key, String value) {
		int index;
		if (head != null) {
			RmsEntry last = head;
			index = 2;
			while (last.next != null) {
				++index;
				last = last.next;
			}

			last.next = this;
		} else {
			index = 1;
			head = this;
		}

		// The third entry created gets "rms_mg_3"; the number is never reused or reassigned.
		this.recordName = (new StringBuffer()).append("rms_mg_").append(index).toString();
		this.key = key;
		this.value = value;
	}

	public final void saveImage(byte[] data) {
		try {
			if (Image.createImage(data, 0, data.length) == null) {
				throw new Exception();
			}
			GameMidlet.writeRecord(this.recordName, data);
			this.imageLoaded = true;
		} catch (Throwable thrown) {
			throw sneakyThrow(thrown);
		}
	}

	public final Image loadImage() {
		try {
			byte[] data = GameMidlet.readRecord(this.recordName);
			Image image = Image.createImage(data, 0, data.length);
			if (image != null) {
				this.imageLoaded = true;
			}

			return image;
		} catch (Exception e) {
			return null;
		}
	}

	public static final void setValue(String key, String value) {
		for (RmsEntry entry = head; entry != null; entry = entry.next) {
			if (entry.key.equalsIgnoreCase(key)) {
				if (value.equalsIgnoreCase("REMOVE") && entry.imageLoaded) {
					entry.imageLoaded = false;
					GameMidlet.deleteStore(entry.recordName);
				}

				entry.value = value;
				return;
			}
		}

		new RmsEntry(key, value);
	}

	// rethrows a checked exception without declaring it
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
