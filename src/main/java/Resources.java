import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;

/**
 * Packs of resources, the record store and the options.
 * Pack (big-endian): u16 n; n x {u8 type; u32 length}; then the entries' bytes.
 * Types: 0 empty, 1 map, 2 sprites, 3 MIDI, 5 sheet, 6 AMR, 7 tone, 8 WAV.
 * Records: 0 checkpoint, 1 progress, 2..4 high scores, 5 settings.
 */
public final class Resources {
    // 0 sound, 1 volume 0..8, 2 vibration, 3 language slot, 4 the reset action, 5 layout
    public static final int[] options = {1, 6, 1, -1, 0, 0};
    private static final int[] defaults = {1, 6, 1};
    // a set flag silences its option for this session: [0] until the sound question is answered yes
    public static final int[] flags = new int[options.length];
    // bit 1 listed in the main menu's options, bit 2 in the pause menu's
    public static final int[] enabledFlags = {3, 3, 3, 1, 1, 0};
    // the text of each value; null for an action item
    public static final int[][] entries = {{52, 53}, {93, 94, 95, 96, 97, 98, 99, 100, 101}, {52, 53}, null, null, null};
    public static final int[] labelIds = {47, 48, 49, 50, 51, 0};
    private static RecordStore store = null;
    private static Resources last = null;
    private byte[] types;
    private byte[][] data;

    private Resources() {}

    // reads a pack; map and sprites entries are handed to the level loader as they are read
    public static final Resources load(String path, byte[][] unused, boolean unusedFlag, int progress) throws IOException {
        InputStream in = Resources.class.getResourceAsStream(path);
        if (in == null) {
            throw new IOException(path);
        }
        Resources pack = new Resources();
        try {
            int count = readUnsignedShort(in);
            int[] lengths = new int[count];
            int total = 0;
            pack.types = new byte[count];
            pack.data = new byte[count][];
            for (int i = 0; i < count; ++i) {
                pack.types[i] = (byte) in.read();
                total += lengths[i] = readInt(in);
            }
            for (int i = 0; i < count; ++i) {
                int share = total == 0 ? 0 : (int) ((long) progress * lengths[i] / total);
                progress -= share;
                total -= lengths[i];
                if (pack.types[i] == 1) {
                    GameScreen2.readMap(in, share);
                } else if (pack.types[i] == 2) {
                    GameScreen2.readSprites(in, share);
                } else {
                    readBytes(in, pack.data[i] = new byte[lengths[i]], 0, lengths[i], share);
                }
            }
            GameScreen.addProgress(progress);
        } finally {
            in.close();
        }
        last = pack;
        return pack;
    }

    // drops the data of the last pack read
    public static final void reset() {
        if (last != null) {
            last.data = null;
            last = null;
        }
    }

    public final SpriteSheet getSpriteSheet(int entry) throws IOException {
        return SpriteSheet.read(new ByteArrayInputStream(data[entry]));
    }

    // out[k] = the sheet in entry first + k when that entry has the type, else null
    public final void loadSheets(int type, int first, SpriteSheet[] out) throws IOException {
        for (int k = 0; k < out.length; ++k) {
            out[k] = readType(first + k) == type ? getSpriteSheet(first + k) : null;
        }
    }

    public final int readType(int entry) {
        return entry < types.length ? types[entry] : 0;
    }

    public final byte[] readData(int entry) {
        return data[entry];
    }

    public static final int unsignedByte(byte value) {
        return value & 0xFF;
    }

    private static int readByte(InputStream in) throws IOException {
        int value = in.read();
        if (value < 0) {
            throw new EOFException();
        }
        return value;
    }

    public static final int readUnsignedShort(InputStream in) throws IOException {
        return readByte(in) << 8 | readByte(in);
    }

    public static final short readShort(InputStream in) throws IOException {
        return (short) readUnsignedShort(in);
    }

    public static final int readInt(InputStream in) throws IOException {
        return readUnsignedShort(in) << 16 | readUnsignedShort(in);
    }

    public static final void writeInt(OutputStream out, int value) throws IOException {
        out.write(value >>> 24);
        out.write(value >>> 16);
        out.write(value >>> 8);
        out.write(value);
    }

    // reads len bytes, then spends the progress amount
    public static final void readBytes(InputStream in, byte[] buffer, int offset, int length, int progress) throws IOException {
        while (length > 0) {
            int read = in.read(buffer, offset, length);
            if (read < 0) {
                throw new EOFException();
            }
            offset += read;
            length -= read;
        }
        GameScreen.addProgress(progress);
    }

    public static final int readIntAt(byte[] buffer, int offset) {
        return (buffer[offset] & 0xFF) << 24 | (buffer[offset + 1] & 0xFF) << 16
                | (buffer[offset + 2] & 0xFF) << 8 | buffer[offset + 3] & 0xFF;
    }

    public static final void writeIntAt(int value, byte[] buffer, int offset) {
        buffer[offset] = (byte) (value >> 24);
        buffer[offset + 1] = (byte) (value >> 16);
        buffer[offset + 2] = (byte) (value >> 8);
        buffer[offset + 3] = (byte) value;
    }

    public static final boolean isEnabled(int option) {
        return options[option] != 0 && flags[option] == 0;
    }

    // the value of an option (the volume, the stored language slot or -1, ...)
    public static final int getOption(int option) {
        return options[option];
    }

    // sets an option, lets it take effect, saves the settings and tells the running scene
    public static final void store(int option, int value, int progress, boolean notify, boolean save) {
        options[option] = value;
        if (!isEnabled(0)) {
            SoundPlayer.stopAll();
        }
        SoundPlayer.applyVolume();
        if (save) {
            byte[] settings = new byte[4];
            for (int i = 0; i < settings.length; ++i) {
                settings[i] = (byte) options[i];
            }
            save(5, settings, 0, settings.length);
        }
        if (notify) {
            GameScreen.notifyScene(option, value, progress);
        }
    }

    // opens the store and loads the settings, keeping a vibration that the display refused
    public static final void loadSettings(int progress) {
        byte[] settings = loadRecord(5);
        for (int i = 0; settings != null && i < settings.length; ++i) {
            if (i != 2 || options[2] != 0) {
                options[i] = settings[i];
            }
        }
        GameScreen.addProgress(progress);
    }

    // the confirmed reset of the settings (vibration stays off where the display cannot vibrate)
    public static final void resetSettings(int progress) {
        System.arraycopy(defaults, 0, options, 0, defaults.length);
        if (!Display.getDisplay(GameScreen.midlet).vibrate(0)) {
            options[2] = 0;
        }
        store(0, options[0], progress, true, true);
    }

    private static RecordStore records() throws Exception {
        if (store == null) {
            store = RecordStore.openRecordStore("Program", true);
        }
        return store;
    }

    // record n, or null when it is absent or empty
    public static final byte[] loadRecord(int n) {
        try {
            if (n + 1 < records().getNextRecordID()) {
                byte[] record = records().getRecord(n + 1);
                if (record != null && record.length > 0) {
                    return record;
                }
            }
        } catch (Exception e) {
            GameScreen.lastError = e;
        }
        return null;
    }

    public static final void save(int n, byte[] buffer, int offset, int length) {
        try {
            while (records().getNextRecordID() <= n + 1) {
                records().addRecord(null, 0, 0);
            }
            records().setRecord(n + 1, buffer, offset, length);
        } catch (Exception e) {
            GameScreen.lastError = e;
        }
    }

    public static final void deleteRecord(int n) {
        save(n, new byte[0], 0, 0);
    }

    // saves the settings and closes the store
    public static final void flush() {
        store(0, options[0], 0, false, true);
        try {
            records().closeRecordStore();
        } catch (Exception e) {
            GameScreen.lastError = e;
        }
        store = null;
    }
}
