/*
 * Loads game assets from two sources and saves or reads binary data through MIDP record stores.
 * Static tables of up to 100 named entries each are filled by loadResources from a packed resource
 * file. Lookups by openStream, loadImage and readAll check these tables first and fall back to
 * class resources only when a name isn't registered. Entries of type 'p' are rebuilt into full PNG
 * bytes by writePng, which feeds each chunk's type and body into the Strings accumulator so
 * endChunk can supply the trailing CRC. Instance methods wrap one input or output stream plus a
 * Vector of indexed values; a reader starts with open or openRecord, and a writer starts with
 * startWriting and must call saveRecord before closeWriter drops the buffer.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class AssetStore {
    /**
     * Source for the read methods; set by open or openRecord and nulled by closeReader, so reading
     * before opening or after closing throws NullPointerException.
     */
    private DataInputStream input;

    private DataOutputStream output;

    /**
     * Collects everything written through output; saveRecord copies its bytes and closeWriter
     * drops it, so a save must come before the close.
     */
    private ByteArrayOutputStream buffer;

    public long startTime;

    /**
     * Per-session slots for setValue and getValue, replaced with an empty Vector by open, by a
     * successful openRecord and by startWriting.
     */
    private Vector values;

    /**
     * Slot where findFreeSlot starts its next search in the first table; registerAsset moves it
     * one past each slot it fills.
     */
    public static int firstNextSlot = 0;

    public static int secondNextSlot = 0;

    /**
     * The six arrays form two tables of 100 parallel slots; a slot is free when its name is null,
     * and names are stored in lower case so the lowercased lookup in findAsset matches.
     */
    public static final String[] firstNames   = new String[100];
    public static final String[] secondNames  = new String[100];
    public static final char[]   firstTypes   = new char[100];
    public static final char[]   secondTypes  = new char[100];
    public static final byte[][] firstData    = new byte[100][];
    public static final byte[][] secondData   = new byte[100][];

    /**
     * Fixed byte sequences that writePng copies unchanged as the file signature and as the type
     * field of each chunk it emits.
     */
    public static byte[] pngSignature = new byte[]{(byte) -119, (byte) 80, (byte) 78, (byte) 71, (byte) 13, (byte) 10, (byte) 26, (byte) 10};
    public static byte[] ihdrType     = new byte[]{(byte) 73, (byte) 72, (byte) 68, (byte) 82};
    public static byte[] plteType     = new byte[]{(byte) 80, (byte) 76, (byte) 84, (byte) 69};
    public static byte[] idatType     = new byte[]{(byte) 73, (byte) 68, (byte) 65, (byte) 84};
    public static byte[] iendType     = new byte[]{(byte) 73, (byte) 69, (byte) 78, (byte) 68};
    public static byte[] trnsType     = new byte[]{(byte) 116, (byte) 82, (byte) 78, (byte) 83};

    /**
     * Registered assets win over class resources with the same name, and null is returned when
     * neither exists. A second-table asset found here is removed from its table, so a later open
     * of the same name falls through to getResourceAsStream.
     */
    public static final DataInputStream openStream(String name) {
        DataInputStream dataInputStream = null;
        InputStream inputStream;
        if ((inputStream = openAssetStream(name)) == null)
            inputStream = ZooMIDlet.midlet.getClass().getResourceAsStream(name);
        if (inputStream != null)
            dataInputStream = new DataInputStream(inputStream);
        return dataInputStream;
    }

    /**
     * Tries the asset tables first, then Image.createImage on the resource path; any exception
     * from that fallback is swallowed and yields null.
     */
    public static final Image loadImage(String name) {
        Image image = null;
        if ((image = loadAssetImage(name)) == null) {
            try {
                image = Image.createImage(name);
            } catch (Exception ex) {}
        }
        return image;
    }

    /**
     * Returns false when no stream was found, but values is reset either way.
     */
    public final boolean open(String name) throws IOException {
        input = openStream(name);
        values = new Vector();
        return input != null;
    }

    /**
     * The whole record is copied into memory before the store is closed, so input stays readable
     * afterwards. Any RecordStoreException, such as a missing store (it is not created here) or an
     * absent record id, returns false and leaves values as it was.
     */
    public final boolean openRecord(String name, int index) {
        boolean open = true;

        try {
            RecordStore recordStore = null;
            try {
                recordStore = RecordStore.openRecordStore(name, false);
                byte[] data = recordStore.getRecord(index);
                input = new DataInputStream(new ByteArrayInputStream(data));
            } finally {
                if (recordStore != null)
                    recordStore.closeRecordStore();
            }
            values = new Vector();
        } catch (RecordStoreException e) {
            open = false;
        }

        return open;
    }

    /**
     * Begins a fresh in-memory record; any earlier unsaved output is dropped without being closed.
     */
    public final void startWriting() {
        buffer = new ByteArrayOutputStream();
        output = new DataOutputStream(buffer);
        startTime = System.currentTimeMillis();
        values = new Vector();
    }

    /**
     * Returns true if the store already exists; otherwise creates it with slots one-byte
     * placeholder records, so ids 1 to slots can later be overwritten with setRecord. For example,
     * slots 3 gives records 1, 2 and 3. Returns false only when creating or filling the new store
     * throws.
     */
    public static final boolean ensureRecordStore(final String name, int slots) {

        try {
            RecordStore recordStore = null;
            try {
                recordStore = RecordStore.openRecordStore(name, false);
                recordStore.closeRecordStore();
                recordStore = null;

                return true;
            } catch (RecordStoreException e) {
                if (recordStore != null)
                    recordStore.closeRecordStore();
                recordStore = null;
                try {
                    recordStore = RecordStore.openRecordStore(name, true);
                    for (int i = 0; i < slots; i++)
                        recordStore.addRecord(new byte[]{0}, 0, 1);
                } finally {
                    if (recordStore != null)
                        recordStore.closeRecordStore();
                }
                return true;
            }
        } catch (RecordStoreException ex) {
            return false;
        }
    }

    /**
     * Replaces the contents of an existing record id; an absent id makes setRecord throw
     * InvalidRecordIDException, a RecordStoreException.
     */
    public static final void writeRecord(RecordStore recordStore, int idx, byte[] data) throws RecordStoreException {
        recordStore.setRecord(idx, data, 0, data.length);
    }

    /**
     * Writes the bytes collected since startWriting. An idx below 1 appends a new record and
     * returns its id; otherwise the record at idx is overwritten and idx is returned. Returns -1
     * on any store error. Needs the buffer from startWriting, so it must be called before
     * closeWriter.
     */
    public final int saveRecord(String name, int idx) {
        int set = idx;

        try {
            RecordStore recordStore = null;

            try {
                recordStore = RecordStore.openRecordStore(name, true);
                byte[] data = buffer.toByteArray();
                System.out.println("RMS: Adding " + data.length + " bytes to " + name + "(" + idx + ")");

                if (idx < 1) {
                    set = recordStore.addRecord(data, 0, data.length);
                } else {
                    // Pads with one-byte records until the count reaches idx; with 2 records and
                    // idx 4, records 3 and 4 are added and then record 4 is overwritten with the
                    // data.
                    while (recordStore.getNumRecords() < idx)
                        recordStore.addRecord(new byte[]{1},0,1);
                    writeRecord(recordStore, idx, data);
                }
                System.out.println("RMS: Added " + data.length + " bytes to " + name + "(" + idx + ")");
            } finally {
                if (recordStore != null)
                    recordStore.closeRecordStore();
            }
        } catch (RecordStoreException e) {
            e.printStackTrace();
            set = -1;
        }

        return set;
    }

    /**
     * Closing output also closes buffer; both are nulled, so a later saveRecord needs a new
     * startWriting first.
     */
    public final void closeWriter() {
        if (output != null) {
            try {
                output.close();
            } catch (IOException exception) {
            }
            buffer = null;
            output = null;
        }
    }

    public final void closeReader() {
        if (input != null) {
            try {
                input.close();
            } catch (IOException e) {}
            input = null;
        }
    }

    /**
     * Returns null when the store doesn't exist, since it is opened without creation, or on any
     * store error; otherwise returns the ids in the enumeration's order.
     */
    public static final int[] listRecordIds(String recordStoreName) {
        int[] ids = null;
        try {
            RecordStore recordStore = null;
            try {
                recordStore = RecordStore.openRecordStore(recordStoreName, false);
                RecordEnumeration recordEnumeration = recordStore.enumerateRecords(null, null, false);
                ids = new int[recordEnumeration.numRecords()];
                for (int i = 0; i < ids.length; i++)
                    ids[i] = recordEnumeration.nextRecordId();
            } finally {
                if (recordStore != null)
                    recordStore.closeRecordStore();
            }

        } catch (RecordStoreException e) {}
        return ids;
    }

    /**
     * Unlike listRecordIds, this opens with creation, so a missing store is created and an empty
     * array returned; null comes back only on a store error.
     */
    public static final int[] listRecordSizes(String recordStoreName) {

        int[] sizes = null;
        try {
            RecordStore recordStore = null;
            try {
                recordStore = RecordStore.openRecordStore(recordStoreName, true);
                RecordEnumeration recordEnumeration = recordStore.enumerateRecords(null, null, false);
                sizes = new int[recordEnumeration.numRecords()];
                for (int i = 0; i < sizes.length; i++)
                    sizes[i] = recordEnumeration.nextRecord().length;
            } finally {
                if (recordStore != null)
                    recordStore.closeRecordStore();
            }
        } catch (RecordStoreException e) {}
        return sizes;
    }

    public static final void deleteStore(String name) {
        try {
            RecordStore.deleteRecordStore(name);
        } catch (RecordStoreException e) {}
    }

    public final void writeBytes(byte[] bytes) throws IOException {
        output.write(bytes);
    }

    public final void writeInt(int value) throws IOException {
        output.writeInt(value);
    }

    public final void writeShort(int value) throws IOException {
        output.writeShort(value);
    }

    public final void writeByte(int value) throws IOException {
        output.writeByte(value);
    }

    public final void writeBoolean(boolean value) throws IOException {
        output.writeBoolean(value);
    }

    public final void writeUTF(String value) throws IOException {
        output.writeUTF(value);
    }

    public final void writeLong(long value) throws IOException {
        output.writeLong(value);
    }

    public final void readFully(byte[] bytes) throws IOException {
        input.read(bytes);
    }

    public final int readBytes(byte[] bytes, int off, int len) throws IOException {
        return input.read(bytes, off, len);
    }

    public final int readInt() throws IOException {
        return input.readInt();
    }

    public final short readShort() throws IOException {
        return input.readShort();
    }

    public final byte readByte() throws IOException {
        return input.readByte();
    }

    public final boolean readBoolean() throws IOException {
        return input.readBoolean();
    }

    public final String readUTF() throws IOException {
        return input.readUTF();
    }

    public final long readLong() throws IOException {
        return input.readLong();
    }

    /**
     * Grows values with null entries when index is past the end; with size 2 and index 5 the size
     * becomes 6 and slots 2 to 4 hold null.
     */
    public final void setValue(Object value, int index) {
        if (values.size() < index + 1)
            values.setSize(index + 1);
        values.setElementAt(value, index);
    }

    /**
     * Throws ArrayIndexOutOfBoundsException for an index at or beyond size().
     */
    public final Object getValue(int index) {
        return values.elementAt(index);
    }

    /**
     * Delegates to the wrapped stream; for record data, a ByteArrayInputStream with no mark set,
     * this rewinds to the first byte.
     */
    public final void reset() throws IOException {
        input.reset();
    }

    /**
     * Reads an entire asset or resource into an array sized exactly to its content, or returns
     * null when open finds nothing.
     */
    public static final byte[] readAll(String name) throws IOException {
        AssetStore assetStore = new AssetStore();
        if (!assetStore.open(name))
            return null;
        byte[] data = new byte[0];

        int count = 0;

        while (true) {
            // Grows by 1000 bytes whenever the buffer is full, so a 2500-byte asset passes through
            // capacities 1000, 2000 and 3000 before read returns -1 and the result is trimmed to
            // 2500.
            if (count == data.length) {
                byte[] newData = new byte[count + 1000];
                System.arraycopy(data, 0, newData, 0, count);
                data = newData;
            }
            int size;
            if ((size = assetStore.readBytes(data, count, data.length - count)) <= 0)
                break;
            count += size;
        }

        assetStore.closeReader();
        byte[] resizedData = new byte[count];
        System.arraycopy(data, 0, resizedData, 0, resizedData.length);
        return resizedData;
    }

    // Assets of the second table are removed once they have been fetched.
    public static final byte[] findAsset(String name) {

        // A leading slash, as used in class resource paths, is dropped so both forms find the same
        // entry; an empty name throws StringIndexOutOfBoundsException here.
        if (name.charAt(0) == '/')
            name = name.substring(1);

        byte[] data;

        name = name.toLowerCase();
        int idx = -1;
        // The first table is searched first, so a name present in both tables returns the first
        // table's entry and leaves the second one in place.
        if ((idx = indexOf(name, firstNames)) != -1) {
            data = decodeAsset(firstTypes[idx], firstData[idx]);
        } else if ((idx = indexOf(name, secondNames)) != -1) {
            data = decodeAsset(secondTypes[idx], secondData[idx]);
            secondNames[idx]  = null;
            secondTypes[idx]  = (char) 0;
            secondData[idx]   = null;
        } else
            data = null;
        return data;
    }

    /**
     * Wraps the decoded bytes in a memory stream, or returns null if the name is unregistered or
     * its type can't be decoded.
     */
    public static final InputStream openAssetStream(String name) {
        byte[] data;
        InputStream inputStream;

        if ((data = findAsset(name)) == null) {
            inputStream = null;
        } else {
            inputStream = new ByteArrayInputStream(data);
        }

        return inputStream;
    }

    /**
     * Returns null for unregistered names; registered bytes go straight to Image.createImage.
     */
    public static final Image loadAssetImage(String name) {
        Image image;
        byte[] data;

        if ((data = findAsset(name)) == null) {
            image = null;
        } else {
            image = Image.createImage(data, 0, data.length);
        }
        return image;
    }

    /**
     * Parses a resource made of sections, each a type byte and an int byte count followed by
     * entries that readChunks places in the table named by the type. Stops at end of file or at a
     * type of -1. Any other error is swallowed, so a damaged file keeps only the entries
     * registered before the error, and a missing resource registers nothing. Closing runs in every
     * case, and a failure there is swallowed too.
     */
    public static final void loadResources(String name, Object obj) {
        InputStream inputStream = null;
        try {

            inputStream = obj.getClass().getResourceAsStream(name);
            DataInputStream dataInputStream = new DataInputStream(inputStream);
            do {
                byte type;
                int len;
                try {
                    // End of file before a header means the data ended without a -1 marker; this
                    // is treated as a normal finish.
                    type = dataInputStream.readByte();
                    len = dataInputStream.readInt();
                } catch (EOFException e) {
                    break;
                }
                if (type == -1)
                    break;
                readChunks(type, dataInputStream, len);
            } while (true);
        } catch (Throwable e) {
        } finally {
            try {
                inputStream.close();
            } catch (Throwable e) {}
        }
    }

    // Each entry: two skipped bytes, name length and name, type char, data length and data.
    public static final void readChunks(int table, DataInputStream dataInputStream, int len) throws IOException {

        // length counts down the bytes left in this section; each entry uses 8 + nameLen + dataLen
        // bytes, so a 5-character name with 100 data bytes takes 113, and the loop ends once
        // length reaches zero or below.
        for (int length = len; length > 0;) {

            dataInputStream.readByte();
            length--;

            dataInputStream.readByte();
            length--;

            length -= 2;
            // Masked to read the name length as unsigned, from 0 to 65535.
            int nameLen = 0xffff & dataInputStream.readShort();


            byte[] rawName = new byte[nameLen];
            dataInputStream.readFully(rawName);
            length -= nameLen;
            // Bytes are converted with the platform's default character encoding.
            String name = new String(rawName);


            // readChar consumes two bytes, matching the two subtracted below.
            char type = dataInputStream.readChar();
            length -= 2;

            length -= 2;
            // Read as a signed short, so the data length is at most 32767.
            int dataLen = dataInputStream.readShort();

            byte[] data = new byte[dataLen];
            dataInputStream.readFully(data);
            length -= dataLen;

            registerAsset(table, type, name, data);
        }
    }

    /**
     * A table value of 1 selects the first table and any other value selects the second.
     */
    public static final void registerAsset(int table, char type, String name, byte[] data) throws IOException {
        int nextSlot;
        if (table == 1) {
            nextSlot = findFreeSlot(firstNames, firstNextSlot);
            // Starting the next search just past the filled slot makes consecutive registrations
            // take consecutive slots until the end is reached and the search wraps.
            firstNextSlot = nextSlot + 1;
            firstNames[nextSlot] = name.toLowerCase();
            firstTypes[nextSlot] = type;
            firstData[nextSlot] = data;
        } else {
            nextSlot = findFreeSlot(secondNames, secondNextSlot);
            secondNextSlot = nextSlot + 1;
            secondNames[nextSlot] = name.toLowerCase();
            secondTypes[nextSlot] = type;
            secondData[nextSlot] = data;
        }
    }

    /**
     * Scans from startIndex to the end, then from 0 up to startIndex, and returns the first slot
     * with a null name; throws Error when all 100 slots are used. startIndex may equal the length,
     * as it does after slot 99 is filled; the first loop then does nothing and the scan restarts
     * at 0.
     */
    public static final int findFreeSlot(String[] names, int startIndex) {
        for (int i = startIndex; i != names.length; ++i) {
            if (names[i] == null)
                return i;
        }
        for (int i = 0; i != startIndex; ++i) {
            if (names[i] == null)
                return i;
        }
        throw new Error();
    }

    /**
     * Linear search by equals that skips free slots; returns the first match, or -1 if there is
     * none.
     */
    public static final int indexOf(String value, String[] array) {
        for (int i = 0; i != array.length; i++) {
            if (array[i] != null && array[i].equals(value))
                return i;
        }
        return -1;
    }

    /**
     * Type 'b' returns the stored array itself, 'p' returns a PNG rebuilt from the compact form,
     * and any other type returns null.
     */
    public static final byte[] decodeAsset(char type, byte[] data) {
        byte[] bytes;

        if (type == 'b') {
            bytes = data;
        } else {
            if (type == 'p') {
                try {
                    bytes = encodePng(data);
                } catch (IOException e) {
                    bytes = null;
                }
            } else {
                bytes = null;
            }
        }
        return bytes;
    }

    /**
     * The compact form is a bit depth byte, width and height bytes (so at most 255 each), a
     * palette count, then two bytes per palette entry and the compressed image data to the end.
     * For 3 colours the palette spans bytes 4 to 9 and the image data starts at byte 10. Passing
     * -2 makes the tRNS chunk take each entry's alpha from its palette bytes.
     */
    public static final byte[] encodePng(byte[] data) throws IOException {
        byte bitDepth = data[0];
        int width = 0xff & data[1];
        int height = 0xff & data[2];
        int colors = 0xff & data[3];
        return writePng(width, height, bitDepth, data, 4 + colors * 2, -1, data, 4, new int[]{0, colors}, -2, 255);
    }

    /**
     * Builds an indexed-colour PNG in memory. colorRanges holds pairs of start index and count
     * into the two-byte palette entries, and totalColors is the sum of the counts. A
     * compressedLength of -1 means the rest of compressedData. transparentIndex picks the tRNS
     * form: a non-negative index uses one of two alpha rules, -2 gives per-entry alpha, and any
     * other negative value writes no tRNS chunk. Each chunk's type and body bytes must go to the
     * chunk writers as well as to dataOut, because endChunk's result is written as the chunk's
     * CRC.
     */
    public static final byte[] writePng(int width, int height, int bitDepth, byte[] compressedData, int compressedOffset, int compressedLength, byte[] palette, int paletteOffset, int[] colorRanges, int transparentIndex, int transparentAlpha) throws IOException {
        int totalColors = 0;

        if (compressedLength == -1) {
            compressedLength = compressedData.length - compressedOffset;
        }

        for (int k = 0; k != colorRanges.length; k += 2) {
            totalColors += colorRanges[k + 1];
        }

        ByteArrayOutputStream outputBuffer;

        DataOutputStream dataOut = new DataOutputStream(outputBuffer = new ByteArrayOutputStream());

        // Called once before writing so the first chunk's CRC is taken only from bytes fed below;
        // its result is discarded.
        endChunk();
        dataOut.write(pngSignature);

        // IHDR chunk
        dataOut.writeInt(13);
        // The length field is outside the CRC, so only the type and the 13 body bytes are fed to
        // the accumulator.
        dataOut.write(ihdrType);
        writeChunkBytes(ihdrType);

        dataOut.writeInt(width);
        writeChunkInt(width);
        dataOut.writeInt(height);
        writeChunkInt(height);
        dataOut.writeByte(bitDepth);
        writeChunkByte(bitDepth);
        // 3 is the indexed-colour type.
        dataOut.writeByte(3);
        writeChunkByte(3);
        // The three zero bytes are the compression, filter and interlace methods: deflate,
        // standard filtering and no interlace.
        dataOut.writeByte(0);
        writeChunkByte(0);
        dataOut.writeByte(0);
        writeChunkByte(0);
        dataOut.writeByte(0);
        writeChunkByte(0);

        dataOut.writeInt(endChunk());  // CRC


        // PLTE chunk
        dataOut.writeInt(totalColors * 3);
        dataOut.write(plteType);
        writeChunkBytes(plteType);

        // Palette entries are packed as 16-bit values with 4 bits per channel (alpha in the top bits).
        for (int i = 0; i != colorRanges.length; i += 2) {
            for (int j = colorRanges[i]; j != colorRanges[i] + colorRanges[i + 1]; ++j) {
                // Rebuilds the big-endian 16-bit entry, with the masks undoing sign extension of
                // the byte values. For bytes 0xF3 and 0x5C the value is 0xF35C, which gives red 3,
                // green 5 and blue 0xC.
                int packed = (0xff00 & (palette[paletteOffset + 2 * j] << 8)) | (0xff & palette[paletteOffset + 2 * j + 1]);
                int red = 0xf & (packed >> 8);
                int green = 0xf & (packed >> 4);
                int blue = 0xf & packed;

                // Repeating the nibble maps 0 to 0 and 15 to 255, spreading the 16 levels evenly;
                // red 3 becomes 0x33 and blue 0xC becomes 0xCC.
                red |= red << 4;
                green |= green << 4;
                blue |= blue << 4;

                dataOut.writeByte((byte) red);
                writeChunkByte((byte) red);

                dataOut.writeByte((byte) green);
                writeChunkByte((byte) green);

                dataOut.writeByte((byte) blue);
                writeChunkByte((byte) blue);
            }
        }

        dataOut.writeInt(endChunk());  // CRC


        // tRNS chunk
        if (transparentIndex >= 0 && transparentAlpha == 255) {
            // Entries before the transparent one are written opaque; those after it are left out
            // and stay opaque.
            dataOut.writeInt(transparentIndex + 1);
            dataOut.write(trnsType);
            writeChunkBytes(trnsType);
            // For transparentIndex 2 this writes 255, 255 and then 0, a three-byte chunk body.
            for (int i = 0; i != transparentIndex; i++) {
                dataOut.write(255);
                writeChunkByte(255);
            }
            dataOut.writeByte(0);
            writeChunkByte(0);
            dataOut.writeInt(endChunk());  // CRC

        } else if (transparentIndex >= 0 && transparentAlpha != 255) {
            // Every entry gets transparentAlpha except the chosen index, which gets 0.
            dataOut.writeInt(totalColors);
            dataOut.write(trnsType);
            writeChunkBytes(trnsType);


            for (int i = 0; i != totalColors; i++) {
                if (i != transparentIndex) {
                    dataOut.write(transparentAlpha);
                    writeChunkByte(transparentAlpha);
                } else {
                    dataOut.write(0);
                    writeChunkByte(0);
                }
            }

            dataOut.writeInt(endChunk());  // CRC

        } else if (transparentIndex == -2) {
            // encodePng always takes this branch.
            dataOut.writeInt(totalColors);
            dataOut.write(trnsType);
            writeChunkBytes(trnsType);

            for (int k = 0; k != colorRanges.length; k += 2) {
                for (int j = colorRanges[k]; j != colorRanges[k] + colorRanges[k + 1]; ++j) {


                    // Alpha is the top nibble of the same 16-bit entry; 0xF35C gives 0xF, written
                    // as 0xFF once the nibble is repeated.
                    int alpha = (0xf & ((0xff00 & (palette[paletteOffset + 2 * j] << 8)) | (0xff & palette[paletteOffset + 2 * j + 1])) >> 12);

                    alpha |= alpha << 4;
                    dataOut.writeByte((byte) alpha);
                    writeChunkByte((byte) alpha);
                }
            }

            dataOut.writeInt(endChunk());  // CRC
        }


        // IDAT carries the already-compressed data unchanged; updateChunk feeds it to the
        // accumulator as one range rather than byte by byte.
        dataOut.writeInt(compressedLength);
        dataOut.write(idatType);
        writeChunkBytes(idatType);

        dataOut.write(compressedData, compressedOffset, compressedLength);
        updateChunk(compressedData, compressedOffset, compressedLength);
        dataOut.writeInt(endChunk());  // CRC


        // IEND has an empty body, so its CRC covers only the type bytes.
        dataOut.writeInt(0);
        dataOut.write(iendType);
        writeChunkBytes(iendType);
        dataOut.writeInt(endChunk());  // CRC

        dataOut.close();

        return outputBuffer.toByteArray();
    }

    /**
     * Takes the checksum of the bytes fed since the previous call and clears the accumulator, so
     * each call closes one chunk. The accumulator is static state in Strings, so chunk writes from
     * one writePng call must not interleave with those of another.
     */
    public static final int endChunk() {
        int crc = Strings.checksum();
        Strings.clear();
        return crc;
    }

    public static final void writeChunkByte(int value) {
        Strings.put((byte) value);
    }

    public static final void writeChunkBytes(byte[] bytes) {
        updateChunk(bytes, 0, bytes.length);
    }

    public static final void updateChunk(byte[] bytes, int offset, int length) {
        Strings.put(bytes, offset, length);
    }

    /**
     * Feeds the int big-endian, the same order as DataOutputStream.writeInt, so the CRC sees the
     * same bytes as the file.
     */
    public static final void writeChunkInt(int value) {
        writeChunkByte((byte) (value >> 24));
        writeChunkByte((byte) (value >> 16));
        writeChunkByte((byte) (value >> 8));
        writeChunkByte((byte) value);
    }

    /**
     * Counts value slots, including null ones created by setValue padding.
     */
    public final int size() {
        return values.size();
    }
}
