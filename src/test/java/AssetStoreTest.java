/*
 * Tests the asset pack, the PNGs rebuilt from it and the saved records through AssetStore, with
 * the game booted once for the class. The first test reads images and bytes, including entries
 * registered at run time, and shows how an entry of the second table falls back to the JAR after
 * one read. The second walks a rebuilt PNG chunk by chunk against java.util.zip.CRC32 and then
 * decodes it with ImageIO. The third writes three values to a record store, checks the records'
 * sizes and reads the values back; it deletes the store at its start and end, so earlier runs
 * leave no trace.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.zip.CRC32;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The asset pack, the rebuilt PNGs and the saves.
 */
public class AssetStoreTest {
    @BeforeClass
    public static void start() throws Exception {
        // The tests read Painter.images and the pack, so both must be loaded before any test runs.
        Host.boot();
    }

    @Test
    public void thePackServesImagesAndBytes() throws Exception {
        // Image 17 is the busy image; the pack must give it at 24 x 24.
        Image busy = AssetStore.loadImage("/17.png");
        assertEquals(24, busy.getWidth());
        assertEquals(24, busy.getHeight());
        assertTrue(Painter.images[13] instanceof Image);

        byte[] note = {1, 2, 3};
        // Registered as "Note.bin" but read as "/note.bin", so the lookup does not depend on the
        // name's case; a first-table entry can be read again, hence the two equal reads.
        AssetStore.registerAsset(1, 'b', "Note.bin", note);
        assertArrayEquals(note, AssetStore.readAll("/note.bin"));
        assertArrayEquals(note, AssetStore.readAll("/note.bin"));

        // A second-table entry is served once; after that the JAR resource of its name, if any.
        AssetStore.registerAsset(2, 'b', "once.bin", note);
        AssetStore.registerAsset(2, 'b', "strings.txt", note);
        assertArrayEquals(note, AssetStore.readAll("/once.bin"));
        assertNull(AssetStore.readAll("/once.bin"));
        // After its one read, strings.txt comes from the JAR, whose text holds "Loading...".
        assertArrayEquals(note, AssetStore.readAll("/strings.txt"));
        assertTrue(new String(AssetStore.readAll("/strings.txt"), StandardCharsets.UTF_8).contains("Loading..."));
        // An unknown name gives null, not an exception, both as a stream and as an image.
        assertNull(AssetStore.openStream("/missing.bin"));
        assertNull(AssetStore.loadImage("/missing.png"));
    }

    @Test
    public void aPaletteImageIsRebuiltAsAPngWithValidChunks() throws Exception {
        byte[] packed = AssetStore.firstData[AssetStore.indexOf("2.png", AssetStore.firstNames)];
        byte[] png = AssetStore.encodePng(packed);
        // Skips the 8-byte PNG signature; each chunk is then a length, the type and data (length +
        // 4 bytes, the span the CRC covers) and the CRC.
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(png, 8, png.length - 8));
        int chunks = 0;
        while (in.available() > 0) {
            byte[] body = new byte[in.readInt() + 4];
            in.readFully(body);
            CRC32 crc = new CRC32();
            crc.update(body);
            assertEquals((int) crc.getValue(), in.readInt());
            chunks++;
        }
        assertEquals(5, chunks);
        // Decoding it checks the bytes form a PNG that a standard reader accepts, at the packed
        // image's 16 x 18.
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(png));
        assertEquals(16, image.getWidth());
        assertEquals(18, image.getHeight());
    }

    @Test
    public void recordsAreSavedAndReadBack() throws Exception {
        AssetStore.deleteStore("save");
        assertNull(AssetStore.listRecordIds("save"));

        AssetStore writer = new AssetStore();
        writer.startWriting();
        writer.writeInt(42);
        writer.writeUTF("zebra");
        writer.writeBoolean(true);
        // The int (4 bytes), the UTF string (2 length bytes + 5 = 7) and the boolean (1) give the
        // 12-byte record; the other two records hold 1 byte each. Sizes are sorted since their
        // order is not fixed.
        assertEquals(3, writer.saveRecord("save", 3));
        assertEquals(3, AssetStore.listRecordIds("save").length);
        int[] sizes = AssetStore.listRecordSizes("save");
        Arrays.sort(sizes);
        assertArrayEquals(new int[]{1, 1, 12}, sizes);

        // On a store that already holds records, asking for 5 still returns true but adds none.
        assertTrue(AssetStore.ensureRecordStore("save", 5));
        assertEquals(3, AssetStore.listRecordIds("save").length);

        AssetStore reader = new AssetStore();
        assertTrue(reader.openRecord("save", 3));
        assertEquals(42, reader.readInt());
        assertEquals("zebra", reader.readUTF());
        assertTrue(reader.readBoolean());
        reader.setValue("kept", 2);
        assertEquals(3, reader.size());

        AssetStore.deleteStore("save");
        // A deleted store cannot be opened; ensureRecordStore then creates it with the 2 records
        // asked for.
        assertTrue(!new AssetStore().openRecord("save", 1));
        assertTrue(AssetStore.ensureRecordStore("save", 2));
        assertEquals(2, AssetStore.listRecordIds("save").length);
        AssetStore.deleteStore("save");
    }
}
