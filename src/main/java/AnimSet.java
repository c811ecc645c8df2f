/*
 * Loads a packed animation set from a resource, then steps and draws it. loadResource fills the
 * string table, frame rectangles, part lists and sequences in one pass over the stream. It reads
 * each value with a width chosen by type codes from the stream's own header. The other methods
 * only index these arrays, so they need a load first. advance moves a caller-owned int[4] state
 * through one sequence, and drawFrame renders one part list by looking up each part's rectangle
 * and image and drawing it with the combined mirror and rotation transform.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class AnimSet {

    public Image[] frames;
    public String resourcePath;
    private String[] strings;
    /**
     * Five values per entry: an image index into the array drawFrame receives, then source x, y,
     * width and height.
     */
    private short[] frameData;
    /**
     * One array per part set, with four values per part: flag bits, frameData entry index, x
     * offset and y offset.
     */
    private short[][] frameParts;
    /**
     * Per sequence, pairs of frame number and tick duration; sequenceLengths holds the pair count
     * as a byte.
     */
    private short[][] sequences;
    private byte[] sequenceLengths;
    private byte[] sequenceFlags;

    public void load(String resourcePath, Image[] frames) {
        loadResource(resourcePath);
        this.frames = frames;
    }

    public void loadResource(String resourcePath) {
        DataInputStream stream;
        int stringCount;
        try {
            int i;
            this.resourcePath = resourcePath;
            stream = new DataInputStream(resourcePath.getClass().getResourceAsStream(resourcePath));
            // The nine header values give counts and width codes in this exact order, and each
            // readValue call consumes bytes, so reordering them would misalign every later read.
            stringCount = AnimSet.readValue(stream, 0, true);
            int frameType = AnimSet.readValue(stream, 0, true);
            int frameDataCount = AnimSet.readValue(stream, 1, true);
            // Read and dropped, but it must still be consumed to keep the stream aligned.
            AnimSet.readValue(stream, 0, true);
            int partSetCount = AnimSet.readValue(stream, 1, true);
            int posType = AnimSet.readValue(stream, 0, true);
            int seqDataType = AnimSet.readValue(stream, 0, true);
            int seqCount = AnimSet.readValue(stream, 1, true);
            int subFrameType = AnimSet.readValue(stream, 0, true);
            this.strings = new String[stringCount];
            for (i = 0; i < stringCount; ++i) {
                this.strings[i] = stream.readUTF();
            }
            // frameType sets the width of every value here; for example, 3 entries with type 1
            // read 15 unsigned shorts.
            this.frameData = new short[frameDataCount * 5];
            for (i = 0; i < frameDataCount * 5; ++i) {
                this.frameData[i] = (short) AnimSet.readValue(stream, frameType, true);
            }
            this.frameParts = new short[partSetCount][];
            for (i = 0; i < partSetCount; ++i) {
                int partCount = AnimSet.readValue(stream, 1, true);
                this.frameParts[i] = new short[partCount * 4];
                for (int j = 0; j < partCount * 4; ++j) {
                    // The flag value is always one unsigned byte, while the other three values
                    // take posType's width and are signed, so offsets can be negative.
                    if (j % 4 == 0) {
                        this.frameParts[i][j] = (short) AnimSet.readValue(stream, 0, true);
                        continue;
                    }
                    this.frameParts[i][j] = (short) AnimSet.readValue(stream, posType, false);
                }
            }
            this.sequences = new short[seqCount][];
            this.sequenceLengths = new byte[seqCount];
            this.sequenceFlags = new byte[seqCount * 4];
            for (i = 0; i < seqCount; ++i) {
                int seqLength = AnimSet.readValue(stream, 1, false);
                this.sequenceLengths[i] = (byte) seqLength;
                this.sequences[i] = new short[seqLength * 2];
                for (int j = 0; j < seqLength; ++j) {
                    this.sequences[i][j * 2] = (short) AnimSet.readValue(stream, seqDataType, false);
                    // Duration is one signed byte, compared against the tick counter in advance.
                    this.sequences[i][j * 2 + 1] = (short) AnimSet.readValue(stream, 0, false);
                }
                // A zero marker byte skips the four extra values, leaving that sequence's
                // sequenceFlags slots at 0.
                if (AnimSet.readValue(stream, 0, false) == 0) continue;
                for (int k = 0; k < 4; ++k) {
                    this.sequenceFlags[i * 4 + k] = (byte) AnimSet.readValue(stream, subFrameType, false);
                }
            }
            stream.close();
            stream = null;
            // System.gc only requests a collection; the reference is cleared first so the closed
            // stream can be collected.
            System.gc();
        } catch (Throwable throwable) {
            // 原样重新抛出异常
            throw sneakyThrow(throwable);
        }
    }

    /**
     * Type 0 reads one byte, type 1 reads two, and any other code reads a four-byte int, where the
     * unsigned flag has no effect.
     */
    private static int readValue(DataInputStream stream, int type, boolean unsigned) throws IOException {
        if (type == 0) {
            return unsigned ? stream.readUnsignedByte() : stream.readByte();
        }
        if (type == 1) {
            return unsigned ? stream.readUnsignedShort() : stream.readShort();
        }
        return stream.readInt();
    }

    protected int getFrameIndex(int seqIndex, int frameIndex) {
        // Masking keeps the frame number in 0 to 255, so a stored -1 yields 255.
        return this.sequences[seqIndex][frameIndex << 1] & 0xFF;
    }

    /**
     * State slots are 0 current frame number, 1 sequence, 2 step within it, and 3 ticks on that
     * step. Returns true only on the call that runs past the last step. When animated is set, the
     * step wraps to 0; otherwise the last step holds. Example: length 3, step 2, duration 4, ticks
     * 3: this call makes ticks 4 and moves to step 3, which is past 2, so the step becomes 0 or
     * stays 2, ticks reset, and the call returns true.
     */
    protected boolean advance(int[] anState, boolean animated) {
        anState[3]++;
        // A duration of 0 or 1 makes every call move on a step.
        if (anState[3] < this.sequences[anState[1]][(anState[2] << 1) + 1]) {
            return false;
        }
        anState[2]++;
        boolean b = false;
        if (anState[2] > this.sequenceLengths[anState[1]] - 1) {
            if (animated) {
                anState[2] = 0;
            } else {
                anState[2]--;
            }
            b = true;
        }
        // Slot 0 is refreshed only when the step changes, not on plain ticks.
        anState[0] = this.getFrameIndex(anState[1], anState[2]);
        anState[3] = 0;
        return b;
    }

    /**
     * Draws from the Image array passed in, not from the frames field. The caller's mirror flags
     * are combined by XOR with each part's flag bits 1 (mirror X) and 2 (mirror Y). Bit 4 swaps
     * width and height for a quarter turn.
     */
    protected void drawFrame(Graphics graphics, Image[] array, int x, int y, int frameIndex, boolean mirrorX, boolean mirrorY) {
        short[] partData = this.frameParts[frameIndex];
        int totalDrawW = 0;
        for (int partOffset = 0; partOffset < partData.length; partOffset += 4) {
            int idx = partData[partOffset + 1] * 5;
            int flags = partData[partOffset] & 0xFF;
            short dataX = this.frameData[idx + 1];
            short dataY = this.frameData[idx + 2];
            short dataW = this.frameData[idx + 3];
            short dataH = this.frameData[idx + 4];
            boolean isMirrorX = mirrorX ^ (flags & 1) != 0;
            boolean isMirrorY = mirrorY ^ (flags & 2) != 0;
            boolean isRotated = (flags & 4) != 0;
            // Caller mirroring flips the part's offset about the anchor point; the part's own
            // flags do not move it.
            int drawX = mirrorX ? x - partData[partOffset + 2] : x + partData[partOffset + 2];
            int drawY = mirrorY ? y - partData[partOffset + 3] : y + partData[partOffset + 3];
            int finalW = isRotated ? dataH : dataW;
            int finalH = isRotated ? dataW : dataH;
            // Example: offset 10, width 16, caller mirrorX and no flags: drawX is x-10, then x-26,
            // so the part spans x-26 to x-10, the mirror of x+10 to x+26.
            drawX -= (isMirrorX ^ isRotated) ? finalW : 0;
            drawY -= isMirrorY ? finalH : 0;
            int transformType;
            if (isRotated) {
                // Rotated parts give 5 for no mirroring, 4 for mirror X, 7 for mirror Y and 6 for
                // both, matching the Sprite quarter-turn transform codes.
                transformType = (isMirrorX ? 0 : 1) + (isMirrorY ? 2 : 0) + 4;
            } else {
                // Sprite codes: 0 none, 2 mirror, 1 mirror plus half turn (a vertical flip), and 3
                // half turn when both flags are set.
                transformType = (isMirrorX ? 2 : 0) + (isMirrorY ? 1 : 0);
            }
            // drawRegion treats anchor 0 as top-left, so drawX and drawY are the region's top-left
            // corner after the shifts above.
            graphics.drawRegion(array[this.frameData[idx]], dataX, dataY, dataW, dataH, transformType, drawX, drawY, 0);
        }
    }

    public void setFrames(Image[] frames) {
        this.frames = frames;
    }

    /**
     * Throws the given throwable itself. The generic cast is unchecked, so checked exceptions such
     * as IOException leave loadResource without a throws clause. The RuntimeException return type
     * only lets callers write throw.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
