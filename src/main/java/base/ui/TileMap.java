/*
 * Loads a packed binary resource of image ids, drawing records and screen scripts into one static
 * byte buffer, then draws from it: parts (image regions), groups of parts, animated sprites built
 * from parts, the world map with its node markers, and scripted screens with text, a letter picker
 * and a score table. load reads the header and seven tables of offsets into the buffer. The draw
 * helpers jump readPos to an offset, read records with readByte and readShort, and mostly put
 * readPos back, so a caller scanning a list keeps its place. rotateParts rewrites rectangles in
 * place for the rotated layout, after load has rotated the images. drawScreen keeps animation
 * frames per screen and a countdown that can change GameScreen.screenId.
 */
package base.ui;

import base.GameScreen;
import base.LevelMenu;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Each instance holds its own decoded images and offset tables, but the byte buffer and mapType
 * are static, so loading any TileMap replaces the records that every instance reads.
 */
public class TileMap
{

    public static byte mapType = GameScreen.MODE_INIT;
    private static byte[] mapData;      // Les données des cartes
    private static byte[] spriteData;
    /**
     * Cursor into mapData shared by all read and write helpers; methods that jump elsewhere save
     * it and restore it before returning.
     */
    private int readPos;
    private int mapIndex;
    /**
     * One image per image id in the header; a part's group number indexes this array, and entries
     * stay null in view mode or when loading fails.
     */
    public Image[] images;
    /**
     * Seven tables of byte offsets into mapData: 0 part records, 1 group lists, 2 sprites, 4 map
     * items and screen scripts, 5 map size.
     */
    public int[][] sections;
    /**
     * Current animation frame per map item or per screen sprite slot, fed back into drawSprite
     * each call.
     */
    public int[] frames;
    /**
     * Screen last drawn by drawScreen; the initial -1 makes the first call reset frames and read
     * counters.
     */
    public int currentScreen;
    public boolean firstFrame;
    /**
     * Ten bytes read from the end of a screen script; index 8 names the next screen (255 for none)
     * and index 9 counts down draw calls until the switch.
     */
    public int[] counters;
    public static int mapWidth;
    public static int mapHeight;
    public static int mapSize;
    public static byte[] extraData;
    /**
     * When above 0, drawPart replaces the clip width (or the height, if settings[2] is not 0) with
     * this value.
     */
    public int clipOverride;
    public int[] imageIds;
    /**
     * Map node ids drawn with frame 1 instead of 0 in drawMap.
     */
    public static final byte[] hiddenIds = {
        3, 15, 20, 26, 32, 33, 39
    };
    /**
     * Box sizes for highlighted sprites, read as width at column col and height at col + 1; col 0
     * reads the first pair and col 2 the second, which is the same pair swapped in rows 0, 1, 3
     * and 4.
     */
    private static int[][] buttonSizes = {
        {
            86, 30, 30, 86
        }, {
            116, 74, 74, 116
        }, {
            64, 24, 64, 24
        }, {
            108, 46, 46, 108
        }, {
            137, 97, 97, 137
        }, {
            128, 48, 128, 48
        }
    };
    /**
     * While true, drawHighlightedSprite stores part positions in positions instead of drawing
     * them.
     */
    private boolean collecting;
    /**
     * Screen coordinates of the 40 map nodes, captured once from the parts of map item 0.
     */
    public int[][] positions;
    /**
     * Flipped on every drawScreen call and used to make selected text and score rows flash.
     */
    private boolean blinkOn;
    private int extraCount;
    private int selected;
    /**
     * Indexed by LevelMenu.sizeIndex, so that value must stay within 0 to 4.
     */
    private int[] lineSpacings = {
        9, 12, 20, 15, 20
    };

    public TileMap(String filename)
    {
        sections = new int[7][];
        frames = new int[100];
        currentScreen = -1;
        firstFrame = true;
        counters = new int[10];
        clipOverride = -1;
        collecting = false;
        positions = null;

        blinkOn = true;
        extraCount = 0;
        selected = 0;
        // Everything above must be set before load, because load fills sections and frames in
        // place.
        load(filename);
    }

    public void load(String filename)
    {
        // Old buffers are dropped and System.gc requested before the new 5000-byte buffer is
        // allocated.
        images = null;
        mapData = null;

        System.gc();
        // Stays false until the map's size has been read.
        GameScreen.running = false;
        mapData = readResource(filename);

        ImageTinter tinter = new ImageTinter();

        readPos = 0;
        mapIndex = 0;
        // Header: mode byte, image count, one id byte per image, then for each of the seven
        // sections a count byte followed by that many two-byte offsets.
        mapType = (byte)readByte();

        if (filename.equals("map.l")) mapType = GameScreen.MODE_MAP;

        images = new Image[readByte()];
        imageIds = new int[images.length];

        for (int i = 0; i < images.length; i++)
        {
            try
            {
                // Id 0 gives the path /img/a.png, id 1 /img/b.png, and so on.
                imageIds[i] = readByte();

                // The following line contains the path to the imgs
                String s = "/img/" + (char)(imageIds[i] + 97) + ".png";

                if (mapType != GameScreen.MODE_VIEW)
                {
                    // A failed load leaves the slot null; drawPart then skips the image but still
                    // sets the clip.
                    images[i] = Image.createImage(s);
                }

                if (mapType == GameScreen.MODE_STAGE && GameScreen.settings[2] == 1)
                {
                    images[i] = tinter.rotate(images[i]);
                }
            }
            catch (Exception ex) { }

        }

        // Offsets are read in order, so the seven tables must follow the image ids directly in the
        // file.
        for (int i = 0; i < sections.length; i++)
        {
            sections[i] = new int[readByte()];

            for (int j = 0; j < sections[i].length; j++)
            {
                sections[i][j] = readShort();
            }

        }

        if (mapType == GameScreen.MODE_MAP)
        {
            // In map mode the first offset of section 5 points at the map width and height.
            readPos = sections[5][0];
            mapWidth = readShort();
            mapHeight = readShort();
            GameScreen.running = true;
        }

        for (int i = 0; i < frames.length; i++)
        {
            frames[i] = 0;
        }

        // Runs after the images were rotated above, so rotateParts can take the rotated image
        // widths.
        if (GameScreen.rotate == 1 && GameScreen.settings[2] == 1 && mapType == GameScreen.MODE_STAGE)
        {
            rotateParts();
        }

    }

    /**
     * Reads at most 5000 bytes. Errors are swallowed, so a buffer is always returned.
     */
    private byte[] readResource(String name)
    {
        // Bytes past the end of the resource stay 0.
        byte[] buffer = new byte[5000];
        InputStream stream = null;

        try
        {
            stream = getClass().getResourceAsStream("/" + name);
            // One read may return fewer bytes than the stream holds, so it reads on to the end.
            int total = 0;
            int count;
            while ((total < buffer.length) && ((count = stream.read(buffer, total, buffer.length - total)) > 0))
            {
                total += count;
            }
        }
        catch (Exception e) { }
        finally
        {
            if (stream != null)
                try
                {

                    stream.close();
                }
                catch (IOException ignored) { }
        }

        return buffer;
    }

    private int readByte()
    {
        return mapData[this.readPos++] & 0xFF;
    }

    private int readShort()
    {
        // Big-endian unsigned: bytes 1 and 44 read as 300.
        return (readByte() << 8) + readByte();
    }

    /**
     * Draws a part, a region of image group, at (x, y) by clipping to the region's size and
     * shifting the whole image so the region lands there. The clip is left set afterwards, which
     * is why other methods reset it before filling or drawing text.
     */
    public void drawPart(Graphics g, int group, int part, int x, int y)
    {
        int j = readPos;

        // Part records are 9 bytes each: group byte (skipped here), then source x, source y, width
        // and height.
        readPos = sections[0][group] + part * 9;

        readByte();

        int dx = readShort();
        int dy = readShort();
        int w = readShort();
        int h = readShort();

        // Only the map culls parts that lie fully off screen.
        if ((mapType == GameScreen.MODE_MAP) && ((x + w < 0) || (y + h < 0)
                                                  || (x > GameScreen.screenWidth) || (y > GameScreen.screenHeight)))
        {
            readPos = j;

            return;
        }

        if (clipOverride > 0)
        {
            if (GameScreen.settings[2] == 0) w = clipOverride;
            else h = clipOverride;
        }

        g.setClip(x, y, w, h);

        if (images[group] != null)
        {
            // Anchor 20 is Graphics.TOP | Graphics.LEFT.
            g.drawImage(images[group], x - dx, y - dy, 20);
        }

        readPos = j;
    }

    /**
     * Draws a group list: a count byte, then 6-byte entries of group, part and an x and y offset
     * added to (x, y).
     */
    public void drawGroup(Graphics g, int section, int x, int y)
    {
        int i = readPos;
        readPos = sections[1][section];

        int count = readByte();
        for (int item = 0; item < count; item++)
        {
            int group = readByte();
            int part = readByte();
            int dx = readShort();
            int dy = readShort();
            drawPart(g, group, part, dx + x, dy + y);
        }

        readPos = i;
    }

    /**
     * Returns the next frame to show, so callers store it and pass it back to animate.
     */
    public int drawSprite(Graphics g, int sprite, int frame, int x, int y)
    {
        return drawHighlightedSprite(g, sprite, frame, x, y, -1);
    }

    /**
     * With highlight set to a colour, x and y are ignored: the sprite is drawn from the corner of
     * a box of that colour centred on the screen, and the box's top y is returned instead of a
     * frame unless sprite is 4. On that path readPos is not restored.
     */
    public int drawHighlightedSprite(Graphics g, int sprite, int frame, int x, int y, int highlight)
    {
        int cornerX = x;
        int cornerY = y;

        if (highlight != -1)
        {
            int col = 0;
            // Column 2 picks the second pair in each row, which for most rows is the first pair
            // swapped.
            if (GameScreen.settings[2] != 0) col = 2;
            collecting = false;
            int row = 0;

            if (GameScreen.scale > 3)
            {
                row = 3;
            }

            int w = buttonSizes[row][col];
            int h = buttonSizes[row][(col + 1)];

            if (sprite == 17)
            {
                w = buttonSizes[(row + 1)][col];
                h = buttonSizes[(row + 1)][(col + 1)];
            }
            
            else if (sprite == 4)
            {
                w = buttonSizes[(row + 2)][col];
                h = buttonSizes[(row + 2)][(col + 1)];
            }

            // Centring by shifting: a 240-wide screen and an 86-wide box give (240 - 86) >> 1 =
            // 77.
            cornerX = GameScreen.screenWidth - w >> 1;
            cornerY = GameScreen.screenHeight - h >> 1;
            
            // Resets the clip that drawPart left on its last part so the box is not cut.
            g.setClip(0, 0, 352, 416);
            g.setColor(highlight);
            g.fillRect(cornerX, cornerY, w, h);
        }

        // Sprite layout: frame count byte, a byte at offset 1, a table of two bytes per frame
        // (first entry index, entry count) from offset 2, then 6-byte entries.
        int i = readPos;
        readPos = sections[2][sprite];

        int count = readByte();

        // An out-of-range frame falls back to the first one.
        if (frame >= count)
        {
            frame = 0;
        }

        int pos = readPos + (frame << 1) + 1;
        int partCount = mapData[(pos + 1)];
        // Entry n of the sprite begins at offset 2 + 2 * count + 6 * n; with 3 frames and a start
        // index of 4 that is 2 + 6 + 24 = 32 bytes in.
        readPos = (sections[2][sprite] + 2 + (count << 1) + (mapData[pos] & 0xFF) * 6);

        for (int entry = 0; entry < partCount; entry++)
        {
            int group = readByte();
            int part = readByte();
            int partX = readShort() + cornerX;
            int partY = readShort() + cornerY;

            if (collecting)
            {
                positions[entry][0] = partX;
                positions[entry][1] = partY;
            }
            else
            {
                drawPart(g, group, part, partX, partY);
            }
        }

        if ((highlight != -1) && (sprite != 4))
        {
            return cornerY;
        }

        readPos = i;
        // Frames wrap: with 3 frames, frame 0 returns 1, frame 1 returns 2, frame 2 returns 0.
        if (--count > frame)
        {
            return frame + 1;
        }
        return 0;
    }

    // Draws the text, breaking it at spaces into lines no wider than maxWidth; returns the line count
    public int drawWrappedText(Graphics g, String text, int fontIndex, int x, int y, int anchor, int maxWidth, int lineSpacing)
    {
        // Text that fits, or has no space to break at, is drawn once and counts as one line.
        if ((GameScreen.fontSets[fontIndex].stringWidth(text) >= maxWidth) && (text.indexOf(" ", 0) != -1))
        {
            boolean last = false;
            int searchFrom = 0;
            int j = 0;
            int lineCount = 0;

            // Grows the current line one word at a time: k is the next space and lineEnd the start
            // of the word just added; when the line grows too wide it is cut before that word and
            // the scan restarts on the rest. Example with "aa bb cc" where only "aa bb" fits: "aa
            // bb" is drawn, then "cc", and the count ends at 2 after the final decrement.
            while (true)
            {
                int lineEnd = searchFrom;
                int k = text.indexOf(" ", searchFrom);

                if (k == -1)
                {
                    k = text.length();
                    last = true;
                    lineCount++;
                }

                String w = text.substring(0, k);

                // A line's first word, when wider than maxWidth, stays whole on its own line.
                if ((GameScreen.fontSets[fontIndex].stringWidth(w) > maxWidth) && (lineEnd > 0))
                {
                    GameScreen.fontSets[fontIndex].drawString(g, text.substring(0, lineEnd - 1), x, y + j, anchor);
                    text = text.substring(lineEnd, text.length());
                    // lineSpacing is extra spacing added to the font height. Lines go upward when
                    // settings[2] is not 0, outside view mode.
                    j += (lineSpacing + GameScreen.fontSets[fontIndex].getHeight()) * ((GameScreen.settings[2] == 0) || (mapType == GameScreen.MODE_VIEW) ? 1 : -1);
                    lineCount++;
                    // Setting k to -1 makes searchFrom 0, restarting the scan on the shortened
                    // text.
                    k = -1;
                }
                else if (last)
                {
                    GameScreen.fontSets[fontIndex].drawString(g, text.substring(0, k), x, y + j, anchor);
                    // The count was raised once when the last word was found and once per break,
                    // so one is taken back when the final line is a single word.
                    if (text.substring(0, k).indexOf(" ") == -1)
                    {
                        lineCount--;
                    }

                    return lineCount;
                }

                searchFrom = k + 1;
            }

        }

        GameScreen.fontSets[fontIndex].drawString(g, text, x, y, anchor);

        return 1;
    }

    /**
     * menu picks a byte inside each item record; currentNode is the index into positions where the
     * marker and lock text go.
     */
    public void drawMap(Graphics g, int menu, int offsetX, int offsetY, int currentNode)
    {
        int localOffsetX = offsetX + GameScreen.layoutTable[3][GameScreen.scale];
        int localOffsetY = offsetY + GameScreen.layoutTable[4][GameScreen.scale];
        drawGroup(g, 0, localOffsetX, localOffsetY);

        // Item records are 15 bytes: sprite byte, x and y shorts, then 10 more bytes. The loop
        // keeps its place because drawSprite and drawGroup restore readPos.
        readPos = sections[4][0];

        int itemCount = readByte();

        for (int item = 0; item < itemCount; item++)
        {
            int sprite = readByte();
            int itemX = readShort();
            int itemY = readShort();

            int menuByte = mapData[(readPos + menu)];
            readPos += 10;

            int st = frames[item];

            if (item == 0)
            {
                // Only the first call measures the nodes; later calls reuse positions, so a new
                // layout needs positions set back to null.
                if (positions == null)
                {
                    positions = new int[40][2];
                    collecting = true;
                    drawSprite(g, sprite, 0, itemX - GameScreen.layoutTable[18][GameScreen.scale], itemY - GameScreen.layoutTable[18][GameScreen.scale]);
                    collecting = false;
                }
            }
            else if (item == 1)
            {
                // Node frames: 0 normal, 1 for ids in hiddenIds, plus 2 when nodeState is 1, so
                // node 15 with state 1 draws frame 3.
                for (int node = 0; node < 40; node++)
                {
                    int frame = 0;

                    for (int h = 0; h < hiddenIds.length; h++)
                    {
                        if (hiddenIds[h] == node)
                        {
                            frame = 1;
                            break;
                        }
                    }

                    if (GameScreen.nodeState[node] == 1) frame += 2;

                    drawSprite(g, sprite, frame, positions[node][0] + localOffsetX, positions[node][1] + localOffsetY);
                }
            }
            else if (item == 2)
            {
                // The marker sits on node currentNode and keeps its own animation frame in frames.
                frames[item] = drawSprite(g, sprite, st, positions[currentNode][0] + localOffsetX, positions[currentNode][1] + localOffsetY);
            }
            else if (item == 4)
            {
                // lockText is a text index. It is set only for unvisited nodes 33 and 20 when the
                // matching ending is missing.
                GameScreen.lockText = -1;
                if (GameScreen.nodeState[currentNode] == 0)
                {
                    if ((currentNode == 33) && (GameScreen.endingType != 2))
                    {
                        GameScreen.lockText = 53;
                    }
                    else if ((currentNode == 20) && (GameScreen.endingType != 1))
                    {
                        GameScreen.lockText = 54;
                    }

                }
            }
            else if ((item != 3) && (item != 5) && (item != 6) && (item != 13) && (item != 14))
            {
                frames[item] = drawSprite(g, sprite, st, itemX + localOffsetX, itemY + localOffsetY);
            }
        }

        int edgeX = 0;

        // On 128-pixel-wide screens the edge sprites move 2 pixels left.
        if (GameScreen.screenWidth == 128) edgeX = -2;

        drawSprite(g, 5, 0, edgeX, 0);
        drawSprite(g, 6, 0, edgeX, MainCanvas.screenHeight - GameScreen.layoutTable[2][GameScreen.scale]);

        if ((GameScreen.endingType == 2) || (GameScreen.endingType == 1))
        {
            // Only ending types 1 and 2 show a badge, drawn as sprite 13 or 14.
            drawSprite(g, GameScreen.endingType + 12, 0, MainCanvas.screenWidth - GameScreen.layoutTable[6][GameScreen.scale], GameScreen.layoutTable[21][GameScreen.scale]);
        }

        drawSprite(g, 3, 0, GameScreen.screenWidth - GameScreen.layoutTable[16][GameScreen.scale], GameScreen.screenHeight - GameScreen.layoutTable[17][GameScreen.scale]);

        if (GameScreen.lockText != -1)
        {
            // Because a highlight colour is passed, the position arguments have no effect and
            // sprite 4 sits on a centred box.
            drawHighlightedSprite(g, 4, 0, GameScreen.screenWidth - GameScreen.layoutTable[14][GameScreen.scale] >> 1, GameScreen.screenHeight - GameScreen.layoutTable[15][GameScreen.scale] >> 1, GameScreen.COLOR_SECONDARY);

            g.setClip(0, 0, 352, 416);
            // Anchor 17 is Graphics.TOP | Graphics.HCENTER, centring the lock message on the
            // screen.
            drawWrappedText(g, GameScreen.texts[GameScreen.lockText], 1, GameScreen.screenWidth >> 1, GameScreen.screenHeight - 14 >> 1, 17, 176, 20);
        }

    }

    /**
     * Returns the source x, source y, width and height of a part without moving readPos.
     */
    public int[] readRect(int group, int part)
    {
        int j = readPos;
        readPos = sections[0][group] + part * 9 + 1;

        int[] rect = new int[4];
        for (int i = 0; i < 4; i++)
        {
            rect[i] = readShort();
        }

        readPos = j;

        return rect;
    }

    // Mirrors the part rectangles and sprite offsets in the map data for the rotated layout
    public void rotateParts()
    {
        int[] srcRect = new int[4];
        int[] destRect = new int[4];
        int groups = sections[0].length;
        // Counts part records as the bytes between the first part record and the first group list,
        // divided by 9, so all part records must be stored together there.
        int partCount = (sections[1][0] - sections[0][0]) / 9;

        for (int part = 0; part < partCount; part++)
        {
            readPos = (sections[0][0] + part * 9);

            int group = readByte();

            for (int k = 0; k < 4; k++)
            {
                srcRect[k] = readShort();
            }

            // Falls back to a width of 100 when the image is missing, as in view mode.
            int imageWidth = 100;

            if (images[group] != null)
            {
                imageWidth = images[group].getWidth();
            }

            // Maps each source rectangle into the image rotated by a quarter turn, swapping width
            // and height: with image width 100, (10, 20, 30, 40) becomes (40, 10, 40, 30).
            destRect[0] = (imageWidth - (srcRect[1] + srcRect[3]));

            destRect[1] = srcRect[0];
            destRect[2] = srcRect[3];
            destRect[3] = srcRect[2];

            readPos = (sections[0][0] + part * 9);

            writeByte((byte)group);

            for (int k = 0; k < 4; k++)
            {
                writeShort(destRect[k]);
            }

        }

        try
        {
            // Walks the group lists back to back from the first one, so they must be contiguous
            // and in table order.
            readPos = sections[1][0];

            int groupCount = sections[1].length;

            for (int grp = 0; grp < groupCount; grp++)
            {
                int count = readByte();

                for (int item = 0; item < count; item++)
                {
                    srcRect[0] = readByte();
                    srcRect[1] = readByte();
                    int coordPos = readPos;
                    srcRect[2] = readShort();
                    srcRect[3] = readShort();
                    // Part records were already rewritten above, so partRect[2] is the rotated
                    // width, the part's original height.
                    int[] partRect = readRect(srcRect[0], srcRect[1]);

                    // New x = frame width - (old y + rotated width) and new y = old x; the result
                    // is written over the two offset shorts of the same entry.
                    destRect[2] = (mapWidth - (srcRect[3] + partRect[2]));
                    destRect[3] = srcRect[2];
                    int nextPos = readPos;
                    readPos = coordPos;

                    writeShort(destRect[2]);
                    writeShort(destRect[3]);

                    readPos = nextPos;
                }

            }

        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        int savedPos = readPos;

        int spriteCount = sections[2].length;

        for (int sprite = 0; sprite < spriteCount; sprite++)
        {
            readPos = sections[2][sprite];

            int frameCount = readByte();
            // This byte is taken as the sprite's width for mirroring its entries.
            int spriteWidth = readByte();

            readPos = sections[2][sprite] + (frameCount << 1);
            // Reads the last frame's start index and entry count; their sum is the entry total
            // when frames are stored in order, e.g. frames (0, 3) and (3, 2) give 5. readPos then
            // lies at the first entry.
            int partTotal = readByte() + readByte();

            for (int item = 0; item < partTotal; item++)
            {
                srcRect[0] = readByte();
                srcRect[1] = readByte();
                int coordPos = readPos;
                srcRect[2] = readShort();
                srcRect[3] = readShort();
                int[] partRect = readRect(srcRect[0], srcRect[1]);

                destRect[2] = (spriteWidth - (srcRect[3] + partRect[2]));
                destRect[3] = srcRect[2];
                int nextPos = readPos;
                readPos = coordPos;

                writeShort(destRect[2]);
                writeShort(destRect[3]);

                readPos = nextPos;
            }

        }
    }

    private void writeByte(byte value)
    {
        mapData[(this.readPos++)] = value;
    }

    /**
     * Writes the high byte, then the low one, at readPos and moves it 2 bytes on, the layout
     * readShort reads.
     */
    private void writeShort(int value)
    {
        writeByte((byte)(value / 256));
        writeByte((byte)(value % 256));
    }

    /**
     * Stage records are 67 bytes apart starting at the first group-list offset; the result is the
     * type, width and height bytes followed by width * height cells, so an 8 by 8 stage fills a
     * record exactly.
     */
    public byte[] readStage(int index)
    {
        readPos = (sections[1][0] + index * 67);
        int stageType = readByte();
        int w = readByte();
        int h = readByte();
        // Output holds stageType, width and height, then width * height data bytes.
        byte[] data = new byte[h * w + 3];
        int i = 0;
        data[(i++)] = (byte)stageType;
        data[(i++)] = (byte)w;
        data[(i++)] = (byte)h;
        for (int j = 3; j < data.length; j++)
        {
            data[j] = (byte)readByte();
        }
        return data;
    }

    /**
     * Resets the clip first so a border near a clipped part is still drawn whole.
     */
    private void drawBorder(Graphics g, int x, int y, int w, int h)
    {
        g.setClip(0, 0, 352, 416);
        g.setColor(GameScreen.COLOR_WHITE);
        g.drawRect(x, y, w, h);
    }

    /**
     * Draws a 2 by 13 grid of the letters A to Z, then DEL and SAVE, with a box around the item at
     * cursor (0 to 25 letters, 26 DEL, 27 SAVE), and an input field above holding nameInput.
     */
    private void drawLetterPicker(Graphics g, int y, int cursor)
    {
        int CELL_W = 9;
        int CELL_H = 14;
        int extraGap = 24;

        if (LevelMenu.sizeIndex >= 2)
        {
            CELL_W = 15;
            CELL_H = 20;
            extraGap = 35;
            y += 30;
        }

        // Letters are centred on startX + col * CELL_W, so the grid is centred over its 12 gaps: a
        // 176-wide screen with 9-pixel cells starts at (176 - 108) >> 1 = 34.
        int startX = GameScreen.screenWidth - (CELL_W * 12) >> 1;
        int textHeight = GameScreen.fontSets[0].getHeight();

        int idx = 0;
        for (int row = 0; row < 2; row++)
        {
            for (int col = 0; col < 13; col++)
            {
                String letter = new String(new byte[]
                {
                    (byte)(65 + idx)
                });
                int letterW = GameScreen.fontSets[0].stringWidth(letter);

                if (idx == cursor)
                {
                    drawBorder(g, startX + col * CELL_W - (letterW >> 1) - 2, y + row * CELL_H, letterW + 2, textHeight);
                }

                drawWrappedText(g, letter, 1, startX + col * CELL_W, y + row * CELL_H, 17, 176, 20);
                idx++;
            }
        }

        int rowY = y + (2 * CELL_H);

        drawWrappedText(g, "DEL", 1, startX + 10, rowY, 17, 176, 20);
        drawWrappedText(g, "SAVE", 1, startX + extraGap + 10, rowY, 17, 176, 20);

        if (cursor == 26)
        {
            int w = GameScreen.fontSets[0].stringWidth("DEL");
            drawBorder(g, startX - 2 - (w >> 1) + 10, rowY - 1, w + 1, textHeight);
        }

        if (cursor == 27)
        {
            int w = GameScreen.fontSets[0].stringWidth("SAVE");
            drawBorder(g, startX + extraGap - 2 - (w >> 1) + 10, rowY - 1, w + 1, textHeight);
        }

        int inputW = CELL_W * 8;
        int inputX = GameScreen.screenWidth - inputW >> 1;
        // The input field sits one cell and 10 pixels above the grid.
        int inputY = y - CELL_H - 10;
        g.setColor(GameScreen.COLOR_WHITE);
        g.fillRect(inputX, inputY, inputW, textHeight + 2);
        drawBorder(g, inputX, inputY, inputW, textHeight + 2);

        if (GameScreen.nameInput != null)
            drawWrappedText(g, GameScreen.nameInput, 0, GameScreen.screenWidth >> 1, y - CELL_H + 2 - 10, 17, 176, 20);
    }

    private void drawHighScores(Graphics g)
    {
        for (int slot = 0; slot < GameScreen.slotNames.length; slot++)
        {
            boolean draw = true;
            // The selected slot is skipped every other call, since drawScreen flips blinkOn each
            // time, so a new score flashes.
            if (blinkOn && GameScreen.selectedIndex == slot)
            {
                draw = false;
            }

            // Centres eight rows: a 320-high screen with spacing 20 gives (320 - 160) >> 1 = 80.
            int startY = MainCanvas.screenHeight - 8 * lineSpacings[LevelMenu.sizeIndex] >> 1;

            if (GameScreen.scale == 0) startY = 10;

            if (draw)
                if (LevelMenu.sizeIndex >= 2)
                {
                    drawWrappedText(g, (slot + 1) + ".", 1, 20, startY + slot * lineSpacings[LevelMenu.sizeIndex], 20, 176, 20);
                    drawWrappedText(g, GameScreen.slotNames[slot], 1, 40, startY + slot * lineSpacings[LevelMenu.sizeIndex], 20, 176, 20);
                    // Anchor 24 is Graphics.TOP | Graphics.RIGHT, right-aligning scores.
                    drawWrappedText(g, String.valueOf(GameScreen.slotScores[slot]), 1, MainCanvas.screenWidth - 20, startY + slot * lineSpacings[LevelMenu.sizeIndex], 24, 176, 20);
                }
                else
                {
                    drawWrappedText(g, (slot + 1) + ".", 1, 2, startY + slot * lineSpacings[LevelMenu.sizeIndex], 20, 176, 20);
                    drawWrappedText(g, GameScreen.slotNames[slot], 1, 15, startY + slot * lineSpacings[LevelMenu.sizeIndex], 20, 176, 20);
                    drawWrappedText(g, String.valueOf(GameScreen.slotScores[slot]), 1, MainCanvas.screenWidth - 5, startY + slot * lineSpacings[LevelMenu.sizeIndex], 24, 176, 20);
                }
        }
    }

    /**
     * Runs one frame of a screen script: group entries, sprite entries and text records, each list
     * led by a count byte, then ten counter bytes read once per screen.
     */
    public void drawScreen(Graphics g, int screenId)
    {
        int prevReadPos = readPos;
        readPos = sections[4][screenId];
        blinkOn = !blinkOn;

        int groupCount = readByte();
        for (int g2 = 0; g2 < groupCount; g2++)
        {
            int[] entry = readEntry();
            drawGroup(g, entry[0], entry[1], entry[2]);
        }

        int spriteCount = readByte();

        // Entering a new screen restarts every animation and schedules its counters to be read
        // again.
        if (currentScreen != screenId)
        {
            for (int i = 0; i < frames.length; i++) frames[i] = 0;
            currentScreen = screenId;
            firstFrame = true;
        }

        for (int ss = 0; ss < spriteCount; ss++)
        {
            int[] entry = readEntry();
            if ((screenId >= 16) && (screenId <= 19))
            {
                // Screens 16 to 19 show one setting per sprite slot: setting 0 draws frame 1 and
                // setting 1 frame 0.
                int spriteId = 1 - GameScreen.settings[ss];
                drawSprite(g, entry[0], spriteId, entry[1], entry[2]);
            }
            else
            {
                frames[ss] = drawSprite(g, entry[0], frames[ss], entry[1], entry[2]);
            }
        }

        boolean blinkVisible = true;
        int textCount = readByte();
        for (int t = 0; t < textCount; t++)
        {
            // Text records are 10 bytes: font, text index, x and y shorts, anchor, placement code,
            // maximum width and line spacing.
            int fontIndex = readByte();
            int textIdx = readByte();
            int textX = readShort();
            int textY = readShort();
            int anchor = readByte();
            int placeCode = readByte();
            int maxWidth = readByte();
            int lineH = readByte();

            g.setClip(0, 0, 352, 416);

            // Codes 3 to 5 measure y from the bottom; codes 1 and 4 add half the screen width to
            // x, codes 2 and 5 measure x from the right edge. Code 5 with x 10 on a 240-wide
            // screen gives x 230.
            if (placeCode >= 3)
                textY = MainCanvas.screenHeight - textY;
            if (placeCode == 1 || placeCode == 4)
                textX += MainCanvas.screenWidth >> 1;
            if (placeCode == 2 || placeCode == 5)
                textX = MainCanvas.screenWidth - textX;

            boolean saveBlink = blinkVisible;

            boolean highlightMode = (screenId == 50);
            // Only the first text on screens 50, 22 (scale above 1) and 25 (scale 1 or less)
            // follows blinkOn.
            if (blinkVisible && (highlightMode
                                 || (screenId == 22 && GameScreen.scale > 1)
                                 || (screenId == 25 && GameScreen.scale <= 1))
                    && t == 0)
            {
                blinkVisible = blinkOn;
            }

            if (highlightMode)
            {
                g.setColor(GameScreen.COLOR_WHITE);
                if (LevelMenu.sizeIndex < 2)
                {
                    g.fillRect(textX - 30, textY - 10, 59, 12);
                    drawBorder(g, textX - 30, textY - 10, 59, 12);
                }
                else
                {
                    g.fillRect(textX - 50, textY - 15, 99, 18);
                    drawBorder(g, textX - 50, textY - 15, 99, 18);
                }
                // On screen 50 each text gets a white box and is always drawn, overriding the
                // blink.
                blinkVisible = true;
            }

            if (blinkVisible)
            {
                drawWrappedText(g, GameScreen.texts[textIdx], fontIndex, textX, textY, anchor, maxWidth, lineH);
            }

            // Restored so the blink applies only to the first text.
            blinkVisible = saveBlink;
        }

        if (screenId == 24)
        {
            g.setClip(0, 0, 352, 416);
            drawLetterPicker(g, GameScreen.layoutTable[8][GameScreen.scale], GameScreen.nameCursor);
        }
        else if (screenId == 21)
        {
            drawHighScores(g);
        }

        if (firstFrame)
        {
            for (int c = 0; c < 10; c++) counters[c] = readByte();
            firstFrame = false;
        }

        // With counters[9] at 30, the screen switches on the 30th call after entering it.
        if (counters[8] != 255)
        {
            counters[9]--;
            if (counters[9] <= 0)
            {
                GameScreen.screenId = counters[8];
            }
        }

        readPos = prevReadPos;
    }

    /**
     * Entries are 8 bytes: id, bottom flag, base y, x, y; with the flag set, y 10 and base 40 on a
     * 320-high screen become 320 - 40 - 10 = 270.
     */
    private int[] readEntry()
    {
        int[] entry = new int[3];
        entry[0] = readByte();
        int fromBottom = readByte();
        int baseY = readShort();
        entry[1] = readShort();
        entry[2] = readShort();
        if (fromBottom == 1) entry[2] = MainCanvas.screenHeight - baseY - entry[2];
        return entry;
    }

    /**
     * Scores are kept highest first; returns the first slot with a strictly lower score, so a tie
     * goes below the existing entry, or -1 when none is lower.
     */
    public int findScoreSlot(long score)
    {
        for (int slot = 0; slot < GameScreen.slotNames.length; slot++)
        {
            if (GameScreen.slotScores[slot] < score)
            {
                return slot;
            }
        }
        return -1;
    }

    public void insertScore(String name, long score)
    {
        int slot = findScoreSlot(score);

        // Set even to -1, so drawHighScores flashes the new row or none.
        GameScreen.selectedIndex = slot;

        if (slot == -1) return;

        // Moves slots from slot up to 8 one place down, overwriting slot 9; inserting at 2 moves 2
        // to 8 into 3 to 9.
        for (int i = 8; i >= slot; i--)
        {
            GameScreen.slotScores[(i + 1)] = GameScreen.slotScores[i];
            GameScreen.slotNames[(i + 1)] = GameScreen.slotNames[i];
        }

        GameScreen.slotScores[slot] = score;
        GameScreen.slotNames[slot] = name;
    }
}
