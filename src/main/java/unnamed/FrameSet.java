/*
 * Decodes a packed byte block into sprite ids, frames made of positioned parts, and animation
 * sequences of frame numbers. The constructor reads the block in one forward pass, and
 * computeMaxHeight then runs on the parsed frames. paint picks a frame from a sequence by tick and
 * hands it to drawParts, which draws each part through Combatant sprites. Part ids below 100 go
 * through a caller-supplied table first.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

import multime.MultiME;

public final class FrameSet {
    public short[] frameIds;
    public byte[][] partTable;
    public byte[][] sequences;
    public short maxHeight;

    /**
     * The block is laid out as: byte 1 holds the id count, then two bytes per id, then the frame
     * count, then each frame's part count and 5 bytes per part, then the sequence count, then each
     * sequence's length and bytes. Counts are signed bytes, so each must be between 0 and 127.
     */
    public FrameSet(int n1, byte[] data) {
        short count = (short) data[1];
        frameIds = new short[count];
        int readOffset = 0;
        for (int idx = 0; idx < count; idx++) {
            // little-endian 16-bit frame id
            frameIds[idx] = (short) (((int) data[2 + idx * 2] & 0xFF) + (((int) data[2 + idx * 2 + 1] & 0xFF) << 8));

        }
        // With 2 ids, the ids fill bytes 2 to 5, so the frame count is read at byte 6.
        readOffset = 2 + 2 * count;
        byte layers = data[readOffset];
        readOffset += '\001';
        partTable = new byte[layers][];
        for (int length = 0; length < partTable.length; length++) {
            byte parts = data[readOffset];
            readOffset += '\001';
            partTable[length] = new byte[parts * 5];
            System.arraycopy(data, readOffset, partTable[length], 0, parts * 5);
            readOffset += parts * 5;
        }

        byte sequenceCount = data[readOffset];
        readOffset += '\001';
        sequences = new byte[sequenceCount][];
        for (int sequenceSet = 0; sequenceSet < sequences.length; sequenceSet++) {
            byte sequenceLenth = data[readOffset];
            readOffset += '\001';
            sequences[sequenceSet] = new byte[sequenceLenth];
            System.arraycopy(data, readOffset, sequences[sequenceSet], 0, sequenceLenth);
            readOffset += sequenceLenth;
        }
        this.maxHeight = computeMaxHeight();

    }

    /**
     * Get the maximum height
     */
    private short computeMaxHeight() {
        byte height = 0;
        // Measures frame 1 when there is more than one frame, and frame 0 otherwise. The result is
        // the largest part y offset, never below 0. An empty frame table makes this throw.
        short boundray = (short) ((partTable.length > 1) ? 1 : 0);
        for (short k = 0; k < partTable[boundray].length; k += 5) {
            if (height < partTable[boundray][k + 3]) {
                height = partTable[boundray][k + 3];
            }
        }
        return (short) height;
    }

    private void drawParts(Graphics g, int[] rhs, int offsetx, int offsety, int frameId, int ticks)
    {
        TransformSprite image = null;
        // The clip is reset to the whole screen so that a clip left by earlier drawing cannot cut
        // off parts.
        g.setClip(0, 0, Game.screenWidth, Game.screenHeight);
        int drawed = 0;
        // each part: index, anchor, x offset, y offset, mirror
        for (short k = 0; k < partTable[frameId].length; k += 5) {
            int partIndex = partTable[frameId][k] & 255;
            int frameX = offsetx + (int) partTable[frameId][k + 2];
            // The y offset is subtracted, so positive values draw the part higher.
            int frameY = offsety - (int) partTable[frameId][k + 3];

            // Ids of 100 or more are sprite ids used as they are. Smaller ids index rhs, and are
            // skipped when rhs is null.
            if (frameIds[(int) partIndex] >= 100)
            {
                image = Combatant.getSprite(frameIds[(int) partIndex]);
            } else if (rhs != null) {
                image = Combatant.getSprite(rhs[frameIds[(int) partIndex]]);
            }
            if (image != null) {
                image.drawFrame(g, frameX, frameY, (int) partTable[frameId][k + 1],
                        (int) partTable[frameId][k + 4]);
                image = null;
            }
        }
    }

    /**
     * Arguments map as follows: indexed is the id table, frameIndex and format_id are the x and y
     * position, yIndex picks the sequence, and xIndex is the tick. With a sequence of 4 and tick
     * 10, element 2 is drawn.
     */
    public final void paint(Graphics g, int[] indexed, int frameIndex, int format_id, int yIndex, int xIndex)
    {
        try {
            int b = 0;
            if (this.sequences[yIndex].length > 0) {
                b = this.sequences[yIndex][xIndex % this.sequences[yIndex].length];
                
                drawParts(g, indexed, frameIndex, format_id, b, xIndex);
            }
        } catch (Exception e) {
            return;
        }
        

    }
    static {
        MultiME.classLoaded("d");
    }
    public static void staticClinitSuperClone(){
        MultiME.classLoaded("d");
    }
    public static void staticSuperCleaningRoutine(){
    }
}
