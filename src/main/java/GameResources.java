/*
 * Loads and holds the game's assets and saved values in static state: sprite groups from packed
 * resources, the tile map, actor frames, localized text, and key/value records kept in one record
 * store. Actor frames are raw indexed pixels that readImage turns into images by assembling a
 * complete PNG in pngBuffer, with CRC and Adler checksums, using palettes read once from
 * allPal.dat. getSprite finds only names from the group last loaded by loadSpriteGroup. Text and
 * records each live in parallel key/value vectors, and records reach storage only through
 * saveRecordStore or updateRecord.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameResources
{
    /**
     * Flat text table filled by parseStringTable from index 1 upward, one entry per line; that
     * parser never writes index 0.
     */
    public static String[] strings = new String[116];
    /**
     * Sprite names for each group. The group index also selects the packed resource in
     * loadSpriteGroup, whose entries are read in this order, so the names and the file contents
     * must line up one to one.
     */
    public static String[][] spriteFileGroups = {
        {"arrow.kspr", "bobble.kspr", "menuBar.kspr", "menueffect.kspr", "mood.kspr", "solidFurnitures.kspr"},
        {"allHeads.kspr"},
        {"tiles.kspr"}
    };

    /**
     * Maps a character's typeId to a palette slot; for example, typeId 0 uses palette 3 and typeId
     * 4 uses palette 1, so typeId must stay within 0 to 7.
     */
    private static byte[] paletteOrder = {3, 0, 2, 6, 1, 4, 5, 7};
    /**
     * Parallel with stringValues: the same index holds a key and its text.
     */
    private static Vector stringKeys = new Vector(10);
    private static Vector stringValues = new Vector(10);
    /**
     * Shared scratch buffer for both text parsers. In locale mode, characters past 1512 on a line
     * are dropped; in flat mode, an overflowing line ends parsing.
     */
    public static char[] charBuffer = new char[1512];

    private static String recordStoreName = "PBS40K";
    /**
     * Parallel with recordData. putRecordBytes stores the keys in lower case, and position i maps
     * to record IDs 2i+1 (key) and 2i+2 (value).
     */
    private static Vector recordKeys = new Vector(30);
    private static Vector recordData = new Vector(30);

    /**
     * The three arrays share indexes: the sprite name, whether its cached instance has been handed
     * out, and the cached sprite.
     */
    private static String[] currentSpriteNames;
    private static boolean[] spriteInUse;
    private static Sprite[] cachedSprites;

    /**
     * CRC-32 lookup table, built on first use.
     */
    private static int[] crcTable;
    /**
     * pngBuffer, pngPos, chunkStart and dataStart are the shared cursor state of createPngImage,
     * so only one image can be assembled at a time.
     */
    private static byte[] pngBuffer;
    private static int pngPos;
    private static int chunkStart;
    private static int dataStart;

    /**
     * Bytes skipped in an actor file before its first frame, indexed by palette slot.
     */
    private static short[] paletteOffsets = {0, 0, 0, 0, 0, 0, 0, 0};
    /**
     * Eight palettes from allPal.dat; a null slot 0 means they have not been loaded yet.
     */
    public static byte[][] palettes = new byte[8][];

    private static byte[] textBuffer = new byte[0];

    /**
     * Reads a row count and a column count as big-endian shorts, then rows*cols tile bytes into
     * the world's tile map. It returns true only when the product is positive and nothing threw;
     * otherwise the previous tile array stays, though the new counts are already stored.
     */
    public static boolean loadTileMap(String fileName)
    {
        try
        {
            DataInputStream stream;
            if ((stream = openResource(fileName)) != null)
            {
                PowerBabe.world.tileMap.tileRows = stream.readShort();
                PowerBabe.world.tileMap.tileCols = stream.readShort();

                // A zero or negative size, for example 0 rows, skips the allocation and returns
                // false after closing the stream.
                if (PowerBabe.world.tileMap.tileRows * PowerBabe.world.tileMap.tileCols > 0)
                {
                    PowerBabe.world.tileMap.tiles = new byte[PowerBabe.world.tileMap.tileRows * PowerBabe.world.tileMap.tileCols];
                    readFully(stream, PowerBabe.world.tileMap.tiles);
                    closeStream(stream);
                    return true;
                }
            }

            closeStream(stream);
        }
        catch (Exception exception)
        {
        }

        return false;
    }

    /**
     * Searches the current group linearly. The first request for a name gets the cached instance
     * itself, every later request gets a new Sprite built from it, and an unknown name gives null.
     * loadSpriteGroup must have run first.
     */
    public static Sprite getSprite(String spriteName)
    {
        int i;
        for (i = 0; i < currentSpriteNames.length && !spriteName.equals(currentSpriteNames[i]); i++);

        if (i < currentSpriteNames.length)
        {
            if (!spriteInUse[i])
            {
                spriteInUse[i] = true;
                return cachedSprites[i];
            }
            else
            {
                return new Sprite(cachedSprites[i]);
            }
        }
        return null;
    }

    public static void loadSpriteGroup(int groupIndex)
    {
        // Drops the previous group's cache before allocating the new one, so getSprite can no
        // longer find sprites of the old group.
        spriteInUse = null;
        cachedSprites = null;
        System.gc();

        System.gc();
        currentSpriteNames = spriteFileGroups[groupIndex];
        spriteInUse = new boolean[currentSpriteNames.length];
        cachedSprites = new Sprite[spriteInUse.length];

        // Resource file for each group index, matching spriteFileGroups; groupIndex must be 0, 1
        // or 2.
        String[] resourcePaths = {
            "/pack1.dat", "/allHeads.kspr", "/tiles.dat"
        };

        try
        {
            InputStream inputStream = "".getClass().getResourceAsStream(resourcePaths[groupIndex]);
            byte[] headerBuf = new byte[8];
            Sprite sprite = null;

            // Each name's entry is an 8-byte header, then, for each frame, a 4-byte big-endian
            // length followed by that many bytes of encoded image data.
            for (int i = 0, totalRead = 0; i < currentSpriteNames.length; totalRead = 0)
            {
                int readCount;
                // read may return fewer bytes than asked, so the loop continues until the header
                // is full or the stream ends.
                do
                {
                    readCount = inputStream.read(headerBuf, totalRead, headerBuf.length - totalRead);
                    totalRead += readCount;
                }
                while (readCount != -1 && totalRead < headerBuf.length);

                // Byte 3 must equal 0x11 for the entry to be parsed. Byte 2 is the frame count,
                // and bytes 4-5 and 6-7 are the big-endian width and height; for example, 0x00
                // 0x30 gives 48.
                if (toUnsigned(headerBuf[3]) == 0x11)
                {
                    int frameCount = toUnsigned(headerBuf[2]);
                    int frameWidth = (toUnsigned(headerBuf[4]) << 8) + toUnsigned(headerBuf[5]);
                    int frameHeight = (toUnsigned(headerBuf[6]) << 8) + toUnsigned(headerBuf[7]);

                    sprite = new Sprite();
                    sprite.frames = new Image[frameCount];
                    sprite.clipWidth = frameWidth;
                    sprite.clipHeight = frameHeight;
                    sprite.frameCount = frameCount;

                    for (int frameIdx = 0; frameIdx < frameCount;)
                    {
                        // Frame length as a big-endian int assembled from four single-byte reads.
                        int imageDataSize = (toUnsigned((byte) inputStream.read()) << 24) + (toUnsigned((byte) inputStream.read()) << 16) +
                                            (toUnsigned((byte) inputStream.read()) << 8) + toUnsigned((byte) inputStream.read());
                        byte[] imageBytes = new byte[imageDataSize];
                        int bytesRead = 0;

                        int result;
                        do
                        {
                            result = inputStream.read(imageBytes, bytesRead, imageBytes.length - bytesRead);
                            bytesRead += result;
                        }
                        while (result != -1 && bytesRead < imageBytes.length);

                        // The platform decodes these frame bytes directly, unlike actor frames,
                        // which are first rebuilt as PNG.
                        sprite.frames[frameIdx] = Image.createImage(imageBytes, 0, imageBytes.length);
                        frameIdx++;
                    }
                }

                spriteInUse[i] = false;
                cachedSprites[i] = sprite;

                // Groups 0 and 1 advance the loading-screen counter and repaint, pausing 300 ms
                // per sprite; group 2 loads without pauses.
                if (groupIndex < 2)
                {
                    if (PowerBabe.loadingScreen != null)
                    {
                        PowerBabe.loadingScreen.loadedFrames++;
                    }

                    PowerBabe.canvas.repaint();
                    Thread.sleep(300L);
                }

                i++;
                System.gc();
            }

            inputStream.close();
            System.gc();
        }
        catch (Exception exception)
        {
            exception.printStackTrace();
        }
    }

    /**
     * Masks a byte to 0..255; for example, -1 becomes 255.
     */
    private static final int toUnsigned(byte b)
    {
        return b & 0xff;
    }

    /**
     * Big-endian, as PNG lengths, types and CRCs require; advances pngPos by 4.
     */
    private static void writeInt(int value)
    {
        pngBuffer[pngPos] = (byte) (value >>> 24);
        pngBuffer[pngPos + 1] = (byte) (0xff & value >> 16);
        pngBuffer[pngPos + 2] = (byte) (0xff & value >> 8);
        pngBuffer[pngPos + 3] = (byte) (0xff & value);
        pngPos += 4;
    }

    private static void writeByte(int value)
    {
        pngBuffer[pngPos] = (byte) (0xff & value);
        pngPos++;
    }

    private static void writeBytes(byte[] source, int srcOffset, int length)
    {
        System.arraycopy(source, srcOffset, pngBuffer, pngPos, length);
        pngPos += length;
    }

    /**
     * Little-endian, unlike writeInt, because the stored block's length fields in the zlib stream
     * use that order.
     */
    private static void writeShort(int value)
    {
        pngBuffer[pngPos] = (byte) (value & 0xff);
        pngBuffer[pngPos + 1] = (byte) (value >> 8 & 0xff);
        pngPos += 2;
    }

    /**
     * Table for the reflected CRC-32 polynomial 0xedb88320 used by PNG chunk CRCs; the null check
     * makes it build only once.
     */
    private static void initCrcTable()
    {
        if (crcTable == null)
        {
            crcTable = new int[256];

            for (int n = 0; n < 256; n++)
            {
                int c = n;
                for (int k = 0; k < 8; k++)
                {
                    if ((c & 1) == 1)
                    {
                        c = 0xedb88320 ^ c >>> 1;
                    }
                    else
                    {
                        c >>>= 1;
                    }
                }
                crcTable[n] = c;
            }
        }
    }

    /**
     * Runs the table over pngBuffer from offset for length bytes, starting from all ones and
     * inverting at the end as CRC-32 requires.
     */
    private static int computeCrc(int offset, int length)
    {
        int crc = -1;
        int remaining = length;

        while (remaining-- > 0)
        {
            int value = pngBuffer[offset++];
            value &= 0xff;
            crc = crcTable[(crc ^ value) & 0xff] ^ crc >>> 8;
        }

        return ~crc;
    }

    /**
     * The CRC covers everything from chunkStart to the current position, so chunkStart must be set
     * after the chunk length is written and before the chunk type.
     */
    private static void writeChunkCrc()
    {
        int crc = computeCrc(chunkStart, pngPos - chunkStart);
        writeInt(crc);
    }

    /**
     * Checksums only the raw scanline bytes written after dataStart, which zlib requires at the
     * end of its stream.
     */
    private static void writeAdlerChecksum()
    {
        long adler = adler32(dataStart, pngPos - dataStart);
        writeInt((int) (adler & 0xffffffff));
    }

    // Builds an 8-bit indexed PNG in memory (pixels stored in an uncompressed zlib block) and decodes it.
    private static Image createPngImage(int width, int height, byte[] pixelData, byte[] palette, boolean hasTransparency, int expectedWidth, int expectedHeight)
    {
        initCrcTable();

        // A width or height of -1 falls back to the expected size.
        if (width == -1)
        {
            width = expectedWidth;
        }

        if (height == -1)
        {
            height = expectedHeight;
        }

        // Each row carries one filter byte before its pixels, so a 10x4 image needs (10+1)*4 = 44
        // bytes. They go into one stored deflate block whose length field is 16 bits, so they must
        // not exceed 65535.
        int scanlineSize = (width + 1) * height;
        // The 11 extra bytes are the 2-byte zlib header, 1 block-header byte, 2 length bytes, 2
        // inverted-length bytes and the 4-byte Adler checksum.
        int codeSize = 11 + scanlineSize;

        // The 45 is the signature (8), the header chunk (25) and the palette chunk's length, type
        // and CRC (12); the two 12s are the overheads of the data and end chunks. For example,
        // 10x4 with a 48-byte palette gives 45+48+12+55+12 = 172, plus 13 for the transparency
        // chunk = 185.
        int totalPngSize = 45 + palette.length + 12 + codeSize + 12;
        if (hasTransparency)
        {
            totalPngSize += 13;
        }

        pngBuffer = new byte[totalPngSize];
        pngPos = 0;

        // Writes the signature, then the header chunk: size, 8 bits per pixel and the indexed
        // colour type matching the palette chunk below, with zero compression, filter and
        // interlace bytes.
        writeInt(-1991225785);
        writeInt(218765834);

        writeInt(13);
        chunkStart = pngPos;
        writeInt(1229472850);
        writeInt(width);
        writeInt(height);
        writeByte(8);
        writeByte(3);
        writeByte(0);
        writeByte(0);
        writeByte(0);
        writeChunkCrc();

        // The palette chunk's length is the palette's byte length; for the image to decode, the
        // palette must hold whole RGB triples.
        writeInt(palette.length);
        chunkStart = pngPos;
        writeInt(1347179589);

        for (int i = 0; i < palette.length; i++)
        {
            writeByte(palette[i]);
        }

        writeChunkCrc();

        // One entry that makes palette index 0 fully transparent.
        if (hasTransparency)
        {
            writeInt(1);
            chunkStart = pngPos;
            writeInt(1951551059);
            writeByte(0);
            writeChunkCrc();
        }

        writeInt(codeSize);
        chunkStart = pngPos;
        writeInt(1229209940);
        // The zlib header bytes, then a single final stored block, followed by its length and that
        // length's one's complement.
        writeByte(120);
        writeByte(218);
        writeByte(1);
        writeShort(scanlineSize);
        writeShort(~scanlineSize);

        // The Adler checksum covers only the bytes from here on, not the zlib or block headers.
        dataStart = pngPos;
        int srcOff = 0;

        // Rows are copied only when the size matches the expected one; otherwise the data area
        // stays zero from the freshly allocated array. Each row is filter byte 0 followed by width
        // palette indexes, so pixelData must hold width*height bytes.
        if (expectedHeight == height && expectedWidth == width)
        {
            for (int y = 0; y < height; y++)
            {
                writeByte(0);
                writeBytes(pixelData, srcOff, width);
                srcOff += width;
            }
        }

        // The Adler checksum must be written before the chunk CRC, because the CRC has to include
        // the Adler bytes.
        writeAdlerChecksum();
        writeChunkCrc();

        // End chunk: zero length and its type, with the CRC written as a constant rather than
        // computed, since the chunk has no data.
        writeInt(0);
        chunkStart = pngPos;
        writeInt(1229278788);
        writeInt(-1371381630);

        Image result = null;

        try
        {
            // A decode failure leaves result null, and the caller stores that null as the frame.
            result = Image.createImage(pngBuffer, 0, pngBuffer.length);
        }
        catch (Exception exception)
        {
        }

        // Releases the buffer; the next call allocates a fresh one sized for its own image.
        pngBuffer = null;
        return result;
    }

    private static long adler32(int offset, int length)
    {
        // sumA starts at 1 and sumB at 0, and both are kept modulo 65521 (0xfff1). The result
        // packs sumB into the high 16 bits and sumA into the low 16.
        int remain = 0;
        int sumA = 1;
        int sumB = 0;

        // Sums are reduced at least every 3816 bytes. At that length sumB can reach about
        // 2,107,213,020, which is still below the int limit.
        for (int i = length; i > 0; sumB %= 0xfff1)
        {
            remain = 3816;
            if (3816 > i)
            {
                remain = i;
            }

            // Processes at most 3816 bytes per pass; for example, 5000 bytes run as 3816 then
            // 1184, with both sums reduced after each pass.
            i -= remain;
            do
            {
                remain--;
                if (remain < 0)
                {
                    break;
                }

                // The mask treats the signed byte as 0..255.
                sumA += pngBuffer[offset++] & 0xff;
                sumB += sumA;
            }
            while (true);

            sumA %= 0xfff1;
        }

        int combined = (sumB << 16) | sumA;
        // Widened without sign, so a high sumB still gives a positive long.
        return (long) combined & 0xffffffffL;
    }

    private static DataInputStream openResource(String path)
    {
        try
        {
            // Resolves the name against the classpath root by prefixing '/'.
            InputStream inputStream = "".getClass().getResourceAsStream("/" + path);
            return new DataInputStream(inputStream);
        }
        catch (Exception exception)
        {
            exception.printStackTrace();
        }
        return null;
    }

    private static boolean closeStream(DataInputStream stream)
    {
        try
        {
            stream.close();
            return true;
        }
        catch (Exception exception)
        {
        }
        return false;
    }

    /**
     * Fills the whole buffer unless the stream ends first. A true result means nothing threw, not
     * that the buffer was filled.
     */
    private static boolean readFully(DataInputStream stream, byte[] buffer)
    {
        int offset = 0;

        try
        {
            int len;
            do
            {
                len = stream.read(buffer, offset, buffer.length - offset);
                offset += len;
            }
            while (len != -1 && offset < buffer.length);
            return true;
        }
        catch (Exception exception)
        {
        }
        return false;
    }

    /**
     * Each frame record starts with a 12-byte header read as little-endian shorts: width at offset
     * 2, height at 4 and pixel byte count at 8; the other header bytes are unused here. The values
     * are signed 16-bit, so they must stay below 32768.
     */
    private static Image readImage(DataInputStream ds, boolean skipCreate, byte[] palette)
    {
        byte[] headerBuf = new byte[12];
        readFully(ds, headerBuf);
        short pngWidth = readLeShort(headerBuf, 2);
        short pngHeight = readLeShort(headerBuf, 4);
        short pixelLen = readLeShort(headerBuf, 8);
        byte[] pixels = new byte[pixelLen];
        readFully(ds, pixels);

        // With skipCreate the pixel bytes are still consumed, keeping the stream aligned on the
        // next frame, and null is returned.
        if (!skipCreate)
        {
            return createPngImage(pngWidth, pngHeight, pixels, palette, true, pngWidth, pngHeight);
        }
        return null;
    }

    /**
     * Fills every animation of the character from its actor file, then sizes the animations and
     * hit box. Any failure is printed, and the frames loaded so far stay in place.
     */
    public static void loadActorSprites(Character character)
    {
        try
        {
            // Palettes are loaded once and shared by all characters.
            if (palettes[0] == null)
            {
                loadPalettes();
            }

            DataInputStream stream;

            // anna and kitty share rosePSP.dat, robert uses peterPSP.dat, and any other name maps
            // to that name plus PSP.dat.
            if (character.displayName.equals("anna"))
            {
                stream = openResource("rosePSP.dat");
            }
            else if (character.displayName.equals("kitty"))
            {
                stream = openResource("rosePSP.dat");
            }
            else if (character.displayName.equals("robert"))
            {
                stream = openResource("peterPSP.dat");
            }
            else
            {
                stream = openResource(character.displayName + "PSP.dat");
            }

            stream.skip(paletteOffsets[paletteOrder[character.typeId]]);

            // Read order must follow the file: walk-up frames, head frames, walk-down, walk-side,
            // then one stand-side frame.
            for (int i = 0; i < character.walkUpAnim.frames.length; i++)
            {
                // The frame array lengths decide how many records are read, so they must match the
                // file's layout.
                character.walkUpAnim.frames[i] = readImage(stream, false, palettes[paletteOrder[character.typeId]]);
            }

            // Non-player characters with typeId above 3 that are not elite consume their head
            // frames without decoding them, which leaves null entries.
            readHeadImages(character, stream, true, character.typeId > 3 && !character.isElite);

            for (int i = 0; i < character.walkDownAnim.frames.length; i++)
            {
                character.walkDownAnim.frames[i] = readImage(stream, false, palettes[paletteOrder[character.typeId]]);
            }

            for (int i = 0; i < character.walkSideAnim.frames.length; i++)
            {
                character.walkSideAnim.frames[i] = readImage(stream, false, palettes[paletteOrder[character.typeId]]);
            }

            character.standSideAnim.frames[0] = readImage(stream, false, palettes[paletteOrder[character.typeId]]);
            // Standing up and down reuse first frames already read instead of reading their own.
            character.standUpAnim.frames[0] = character.walkUpAnim.frames[0];
            character.standDownAnim.frames[0] = character.walkDownAnim.frames[0];

            // Each animation's clip size comes from its frame 0.
            character.walkUpAnim.clipWidth = character.walkUpAnim.frames[0].getWidth();
            character.walkUpAnim.clipHeight = character.walkUpAnim.frames[0].getHeight();
            character.walkDownAnim.clipWidth = character.walkDownAnim.frames[0].getWidth();
            character.walkDownAnim.clipHeight = character.walkDownAnim.frames[0].getHeight();
            character.walkSideAnim.clipWidth = character.walkSideAnim.frames[0].getWidth();
            character.walkSideAnim.clipHeight = character.walkSideAnim.frames[0].getHeight();
            character.standDownAnim.clipWidth = character.standDownAnim.frames[0].getWidth();
            character.standDownAnim.clipHeight = character.standDownAnim.frames[0].getHeight();
            character.standSideAnim.clipWidth = character.standSideAnim.frames[0].getWidth();
            character.standSideAnim.clipHeight = character.standSideAnim.frames[0].getHeight();
            character.standUpAnim.clipWidth = character.standUpAnim.frames[0].getWidth();
            character.standUpAnim.clipHeight = character.standUpAnim.frames[0].getHeight();

            closeStream(stream);
            System.gc();

            character.currentAnim = character.walkSideAnim;

            if (!character.isPlayer)
            {
                // Non-player characters are shifted up by half the side frame's height; for
                // example, a height of 60 moves posY up by 30.
                character.posY -= character.currentAnim.clipHeight / 2;
            }

            // The hit box is the side frame's size centred on the position and moved right by 20;
            // for example, posX 100 and width 40 give left 100.
            character.hitBox.left = character.posX - character.currentAnim.clipWidth / 2 + 20;
            character.hitBox.top = character.posY - character.currentAnim.clipHeight / 2;
            character.hitBox.width = character.currentAnim.clipWidth;
            character.hitBox.height = character.currentAnim.clipHeight;
            character.standSideAnim.clipWidth = character.headAnim.clipWidth;

            // Counts one loaded actor towards the world's progress and redraws.
            if (PowerBabe.world != null)
            {
                PowerBabe.world.progress++;
                PowerBabe.canvas.repaint();
            }
        }
        catch (Exception exception)
        {
            exception.printStackTrace();
        }
    }

    /**
     * Runs only while no portrait exists. It replaces the current sprite group with group 1, so
     * sprites of any other group must be reloaded before getSprite can find them again.
     */
    public static void initHeadSprites()
    {
        if (PowerBabe.world.portrait == null)
        {
            loadSpriteGroup(1);
            PowerBabe.world.portrait = getSprite("allHeads.kspr");
            PowerBabe.world.portrait.stripFrames = 8;
            PowerBabe.world.portrait.clipMode = true;
            PowerBabe.world.portrait.clipHeight = 25;
        }
    }

    /**
     * Reads one record per head frame. When loadHeads is false nothing is read, which would shift
     * every later read in the actor file.
     */
    private static void readHeadImages(Character character, DataInputStream stream, boolean loadHeads, boolean skipHeads)
    {
        if (!loadHeads)
        {
            return;
        }

        for (int i = 0; i < character.headAnim.frames.length; i++)
        {
            // Players always decode their heads, whatever skipHeads says.
            if (character.isPlayer)
            {
                character.headAnim.frames[i] = readImage(stream, false, palettes[paletteOrder[character.typeId]]);
            }
            else if (skipHeads)
            {
                character.headAnim.frames[i] = readImage(stream, true, palettes[paletteOrder[character.typeId]]);
            }
            else
            {
                character.headAnim.frames[i] = readImage(stream, false, palettes[paletteOrder[character.typeId]]);
            }
        }

        // Skipped heads leave frame 0 null, so the previous clip size is kept.
        if (character.headAnim.frames[0] != null)
        {
            character.headAnim.clipWidth = character.headAnim.frames[0].getWidth();
            character.headAnim.clipHeight = character.headAnim.frames[0].getHeight();
        }

        System.gc();
    }

    /**
     * A 4-byte header whose little-endian short at offset 2 gives the palette's byte length,
     * followed by that many bytes.
     */
    private static byte[] readPalette(DataInputStream ds)
    {
        byte[] buf = new byte[4];
        readFully(ds, buf);
        short paletteLen = readLeShort(buf, 2);
        byte[] data = new byte[paletteLen];
        readFully(ds, data);
        return data;
    }

    /**
     * Reads exactly eight palettes, in file order, into slots 0 to 7.
     */
    private static void loadPalettes()
    {
        DataInputStream ds = openResource("allPal.dat");

        for (int i = 0; i < 8; i++)
        {
            palettes[i] = readPalette(ds);
        }

        closeStream(ds);
    }

    /**
     * Low byte first: bytes 0x30 0x01 give 0x0130 = 304.
     */
    private static short readLeShort(byte[] data, int offset)
    {
        return (short) ((data[offset] & 0xff) | ((data[offset + 1] & 0xff) << 8));
    }

    public static void clearStrings()
    {
        stringKeys.removeAllElements();
        stringValues.removeAllElements();
    }

    /**
     * Searches linearly, and a missing key returns the key itself, so unknown text shows its key.
     * With duplicate keys, the first one added wins.
     */
    public static String lookupString(String key)
    {
        int size = stringKeys.size();

        for (int i = 0; i < size; i++)
        {
            if (stringKeys.elementAt(i).equals(key))
            {
                return (String) stringValues.elementAt(i);
            }
        }

        return key;
    }

    /**
     * fileSize must be the resource's exact byte length, because that many bytes are read and then
     * decoded as UTF-8; a larger value leaves trailing zero bytes in the text.
     */
    public static void loadStringFile(String fileName, boolean flatMode, String localeKey, int fileSize)
    {
        try
        {
            DataInputStream input = openResource(fileName);
            textBuffer = new byte[fileSize];
            System.gc();
            readFully(input, textBuffer);
            closeStream(input);
            System.gc();

            String content = new String(textBuffer, "UTF-8");
            textBuffer = new byte[0];
            System.gc();

            if (flatMode)
            {
                parseStringTable(content);
            }
            else
            {
                parseLocaleEntries(content, localeKey);
            }

            System.gc();
        }
        catch (Exception exception)
        {
            exception.printStackTrace();
        }
    }

    private static void parseStringTable(String content)
    {
        int count = 1;
        int charIdx = 0;
        char currentChar;
        char prevChar = ' ';

        // Starts at index 1, so the first character of the content is never stored.
        for (int i = 1; i < content.length(); i++)
        {
            try
            {
                currentChar = content.charAt(i);
                // A backslash followed by n becomes one newline, written over the backslash.
                if (prevChar == '\\' && currentChar == 'n')
                {
                    charBuffer[charIdx - 1] = '\n';
                }
                else
                {
                    if (currentChar == '\n')
                    {
                        // The last character before each line feed is dropped (charIdx - 1), so
                        // lines are expected to end in CR LF; for example, Hi CR LF stores Hi in
                        // the next slot. Text after the last line feed is never stored.
                        strings[count] = new String(charBuffer, 0, charIdx - 1);
                        count++;
                        charIdx = 0;
                    }
                    else
                    {
                        charBuffer[charIdx++] = currentChar;
                    }
                }
                prevChar = currentChar;
            }
            catch (Exception exception)
            {
                // Any error, such as more lines than the strings array holds or a line overflowing
                // charBuffer, ends parsing and keeps what was stored so far.
                return;
            }
        }
    }

    // Reads CRLF-terminated lines of the form key = "value" and keeps those whose key equals localeKey.
    private static void parseLocaleEntries(String content, String localeKey)
    {
        // As in the flat parser, reading starts at index 1.
        int count = 1;
        boolean done = false;

        while (!done)
        {
            boolean insideLine = true;
            char currentChar;
            char prevChar = ' ';
            int charIdx = 0;
            int equalsIdx = 0;
            int quoteStart = 0;
            int quoteEnd = 0;

            while (insideLine)
            {
                try
                {
                    // A line ends only at CR followed by LF; a lone CR or LF is dropped.
                    if ((currentChar = content.charAt(count)) == '\n' && prevChar == '\r')
                    {
                        insideLine = false;
                    }
                    else if (currentChar == '\n' || currentChar == '\r' || charIdx >= charBuffer.length)
                    {
                        // line breaks and characters beyond the buffer are skipped
                    }
                    else if (prevChar == '\\' && currentChar == 'n')
                    {
                        charBuffer[charIdx - 1] = '\n';
                    }
                    else
                    {
                        charBuffer[charIdx++] = currentChar;

                        // Once '=' has been seen, the first quote marks the value's start and
                        // every later quote moves its end, so the value runs from the first quote
                        // to the last.
                        if (equalsIdx != 0)
                        {
                            if (currentChar == '"')
                            {
                                if (quoteStart == 0)
                                {
                                    quoteStart = charIdx;
                                }
                                else
                                {
                                    quoteEnd = charIdx - 1;
                                }
                            }
                        }
                        else if (currentChar == '=')
                        {
                            // Holds the index just after '=', so the key is the text before it.
                            equalsIdx = charIdx;
                        }
                    }
                    prevChar = currentChar;
                    count++;
                }
                catch (Exception exception)
                {
                    // Running past the end of content is the normal way the parse stops; the line
                    // in progress is still processed below.
                    insideLine = false;
                    done = true;
                }
            }

            // For title = "Hi", '=' sits at index 6, so equalsIdx is 7 and the trimmed key is
            // title. The quotes at 8 and 11 give quoteStart 9 and quoteEnd 11, so the value is the
            // 2 characters Hi.
            if (charIdx > 0 && equalsIdx > 0)
            {
                String key = new String(charBuffer, 0, equalsIdx - 1).trim();

                // Only entries whose key equals localeKey are kept, and each matching line adds
                // another entry.
                if (localeKey.equals(key))
                {
                    String value = new String(charBuffer, quoteStart, quoteEnd - quoteStart);
                    stringKeys.addElement(key.trim());
                    stringValues.addElement(value);
                }
            }
        }
    }

    private static boolean recordStoreExists()
    {
        String[] stores;
        if ((stores = RecordStore.listRecordStores()) == null)
        {
            return false;
        }

        for (int i = 0; i < stores.length; i++)
        {
            if (recordStoreName.equals(stores[i]))
            {
                return true;
            }
        }

        return false;
    }

    public static boolean loadRecordStore()
    {
        // Returns false without creating the store when it does not exist yet.
        if (!recordStoreExists())
        {
            return false;
        }

        try
        {
            RecordStore store = RecordStore.openRecordStore(recordStoreName, true);
            int numRecords = store.getNumRecords();

            // records alternate: key, then value
            for (int i = 0; i < numRecords >> 1; i++)
            {
                // Record IDs start at 1, so pair i lives at 2i+1 and 2i+2; an odd trailing record
                // is ignored.
                String key = new String(store.getRecord((i << 1) + 1));
                byte[] data = store.getRecord((i << 1) + 2);
                putRecordBytes(key, data);
            }

            store.closeRecordStore();
            return true;
        }
        catch (Exception exception)
        {
        }

        return false;
    }

    /**
     * Overwrites the pairs already in the store in place, then appends the remaining in-memory
     * pairs. For example, with 4 stored records and 3 keys, IDs 1 to 4 are rewritten and one more
     * pair is added. The in-memory list must hold at least as many pairs as the store, or
     * elementAt throws and the error is only printed.
     */
    public static void saveRecordStore()
    {
        try
        {
            RecordStore store = RecordStore.openRecordStore(recordStoreName, true);

            int numRecords = store.getNumRecords();
            int count = 0;

            for (int i = 0; i < numRecords / 2; i++)
            {
                byte[] key = ((String) recordKeys.elementAt(i)).getBytes();
                byte[] data = (byte[]) recordData.elementAt(i);
                store.setRecord(count++ + 1, key, 0, key.length);
                store.setRecord(count++ + 1, data, 0, data.length);
            }

            for (int i = 0; i < recordKeys.size() - numRecords / 2; i++)
            {
                byte[] key = ((String) recordKeys.elementAt(i + numRecords / 2)).getBytes();
                byte[] data = (byte[]) recordData.elementAt(i + numRecords / 2);
                store.addRecord(key, 0, key.length);
                store.addRecord(data, 0, data.length);
            }

            store.closeRecordStore();
        }
        catch (Exception exception)
        {
            System.out.println(exception);
        }
    }

    /**
     * Rewrites only the stored pair whose key matches. key is compared as given, without
     * lower-casing, while stored keys are lower case, and a key not yet in the store is not
     * written.
     */
    public static void updateRecord(String key)
    {
        try
        {
            RecordStore store = RecordStore.openRecordStore(recordStoreName, true);

            int numRecords = store.getNumRecords();

            for (int i = 0; i < numRecords / 2; i++)
            {
                if (recordKeys.elementAt(i).equals(key))
                {
                    byte[] dkey = ((String) recordKeys.elementAt(i)).getBytes();
                    byte[] data = (byte[]) recordData.elementAt(i);
                    store.setRecord(i * 2 + 1, dkey, 0, dkey.length);
                    store.setRecord(i * 2 + 2, data, 0, data.length);
                }
            }

            store.closeRecordStore();
        }
        catch (Exception exception)
        {
            System.out.println(exception);
        }
    }

    private static byte[] findRecordData(String key)
    {
        // Lower-cases the key so lookups match what putRecordBytes stored.
        String lowerKey = key.toLowerCase();

        for (int i = 0; i < recordKeys.size(); i++)
        {
            if (recordKeys.elementAt(i).equals(lowerKey))
            {
                return (byte[]) recordData.elementAt(i);
            }
        }

        return null;
    }

    public static String getRecordString(String key)
    {
        byte[] data;
        if ((data = findRecordData(key)) != null)
        {
            return new String(data);
        }

        return null;
    }

    // Four big-endian bytes followed by a checksum byte built from their low nibbles.
    public static int decodeRecordInt(String key)
    {
        byte[] data;
        if ((data = findRecordData(key)) != null)
        {
            int val0 = data[0] < 0 ? data[0] + 256 : data[0];
            int val1 = data[1] < 0 ? data[1] + 256 : data[1];
            int val2 = data[2] < 0 ? data[2] + 256 : data[2];
            int val3 = data[3] < 0 ? data[3] + 256 : data[3];
            int checksum = data[4] < 0 ? data[4] + 256 : data[4];
            // The value 1000 has bytes 0, 0, 3, 0xE8, with low nibbles 0, 0, 3, 8, giving 15 + 64
            // + 29 + 7 = 115. The sum always lies between 66 and 126, so it fits in one byte.
            int expected = 15 - (val0 & 0xf) + (64 - (val1 & 0xf)) + (32 - (val2 & 0xf)) + (15 - (val3 & 0xf));

            if (expected != checksum)
            {
                // A missing key and a failed check both give 0, the same as a stored 0.
                return 0;
            }
            else
            {
                return (val0 << 24) + (val1 << 16) + (val2 << 8) + val3;
            }
        }
        else
        {
            return 0;
        }
    }

    public static void putRecordString(String key, String value)
    {
        // Uses the platform default encoding, as getRecordString does when reading back.
        putRecordBytes(key, value.getBytes());
    }

    public static void putRecordInt(String key, int value)
    {
        int b0 = (value >> 24) & 0xff;
        int b1 = (value >> 16) & 0xff;
        int b2 = (value >> 8) & 0xff;
        int b3 = value & 0xff;
        int checksum = (15 - (b0 & 0xf) + (64 - (b1 & 0xf)) + (32 - (b2 & 0xf)) + (15 - (b3 & 0xf))) & 0xff;
        putRecordBytes(key, new byte[] {
                           (byte) b0, (byte) b1, (byte) b2, (byte) b3, (byte) checksum
                       });
    }

    /**
     * Changes only memory; the store is written later by saveRecordStore or updateRecord. An
     * existing lower-cased key has its data replaced; otherwise a new pair is appended.
     */
    private static void putRecordBytes(String key, byte[] data)
    {
        String lowerKey = key.toLowerCase();

        for (int i = 0; i < recordKeys.size(); i++)
        {
            if (recordKeys.elementAt(i).equals(lowerKey))
            {
                recordData.setElementAt(data, i);
                return;
            }
        }

        recordKeys.addElement(lowerKey);
        recordData.addElement(data);
    }
}
