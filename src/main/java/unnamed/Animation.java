/*
 * Draws a sprite's frames, either from separate images or from regions of one sheet image, and
 * steps through them. Sheet mode is on when the first constructor supplies widths, heights and
 * anchorX, and the frame count then comes from anchorX. Each frame can shift the drawing position
 * by its own x and y offset. copy gives a new frame counter over the same arrays, so several
 * sprites can share images yet animate independently.
 */
package unnamed;

import com.welronix.mazehunt.reduced.MazeHunt;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Animation
{
    public final Image[] frames;
    public byte frameIndex = 0;
    private short[] xOffsets, yOffsets;
    private short baseY = 0;
    private short[] anchorX = null;
    private byte[] widths = null, heights = null;
    
    public Animation(Image image, short[] anchorX, int baseY, byte[] widths, byte[] heights, short[] xOffsets, short[] yOffsets)
    {
        frames = new Image[1];
        frames[0] = image;
        this.anchorX = anchorX;
        this.baseY = (short)baseY;
        this.widths = widths;
        this.heights = heights;
        this.xOffsets = xOffsets;
        this.yOffsets = yOffsets;
    }
    
    public Animation(Image[] frames, short[] xOffsets, short[] yOffsets)
    {
        this.frames = frames;
        this.xOffsets = xOffsets;
        this.yOffsets = yOffsets;
    }
    
    public Animation(Image[] frames)
    {
        this(frames, null, null);
    }
    
    /**
     * Loads base1.png through base<count>.png into slots 0 to count-1; for example, base
     * "/images/girlwave" with count 3 reads girlwave1.png, girlwave2.png and girlwave3.png.
     */
    public static Image[] loadFrames(String base, int count)
    {
        final Image[] frames = new Image [count];
        for (byte i = 1;i <= count;++i)
            frames[i - 1] = MazeHunt.loadImage (base + i + ".png");
        return frames;
    }
    
    public final boolean isLastFrame()
    {
        return frameIndex >= frameCount() - 1;
    }
    
    public final void nextFrame()
    {
        // Wraps back to frame 0 after the last one, so with three frames the index runs 0, 1, 2,
        // 0.
        if (frameIndex < frameCount() - 1)
            frameIndex++;
        else
            frameIndex = 0;
    }
    
    public final short offsetX(final int x)
    {
        return (short)(x + (xOffsets == null ? 0 : xOffsets[frameIndex]));
    }
    private short offsetY(final int y)
    {
        return (short)(y + (yOffsets == null ? 0 : yOffsets[frameIndex]));
    }
    
    public final void draw(final Graphics gfx, final int x, final int y)
    {
        if (widths != null)
        {
            // All frames share one image: narrow the clip to the current frame's rectangle
            // and shift the image so that frame lands at the drawing position.
            
            int clipX = gfx.getClipX(), clipY = gfx.getClipY(), clipW = gfx.getClipWidth(), clipH = gfx.getClipHeight();
            // Skips drawing when the frame lies entirely outside the current clip.
            if (MazeHunt.rectsOverlap (clipX, clipY, clipW, clipH, offsetX(x), offsetY(y), widths[frameIndex], heights[frameIndex]))
            {
                // clipRect intersects with the existing clip, so only the part of the frame inside
                // both is drawn.
                gfx.clipRect (offsetX(x), offsetY(y), widths[frameIndex], heights[frameIndex]);
                // The sheet is placed so that its column anchorX and row baseY land on the offset
                // position; with anchorX 16 and x 50, the sheet's left edge goes to 34.
                gfx.drawImage (frames[0], offsetX(x) - anchorX[frameIndex], offsetY(y) - baseY, Graphics.LEFT | Graphics.TOP);
                // Restores the caller's clip so later sprites are not cut to this frame.
                gfx.setClip (clipX, clipY, clipW, clipH);
            }
        }
        else
            gfx.drawImage (frames[frameIndex], offsetX(x), offsetY(y), Graphics.LEFT | Graphics.TOP);
    }
    
    public final byte getWidth()
    {
        if (widths != null)
            return widths[frameIndex];
        else
            return (byte)frames[frameIndex].getWidth();
    }
    
    public final byte getHeight()
    {
        if (widths != null)
            return heights[frameIndex];
        else
            return (byte)frames[frameIndex].getHeight();
    }
    
    private final int frameCount() {
        // In sheet mode frames holds one image, so the count must come from the per-frame arrays.
        return anchorX != null ? anchorX.length : frames.length;
    }
    
    public Animation copy() {
        // The new animation starts at frame 0 and shares every array and image with this one.
        Animation copy = new Animation (frames, xOffsets, yOffsets);
        copy.baseY = baseY;
        copy.anchorX = anchorX;
        copy.widths = widths;
        copy.heights = heights;
        return copy;
    }
    
    public static Animation[] copyAll (Animation[] orig) {
        Animation[] copy = new Animation[orig.length];
        for (byte i = 0;i < orig.length;++i)
            copy[i] = orig[i].copy();
        return copy;
    }
}
