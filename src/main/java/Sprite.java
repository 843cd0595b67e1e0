/**
 * Draws only bitmaps, into the int array pixels, using width as the row stride. The other calls
 * do nothing, and the clip always reports the full size.
 */
public final class Sprite extends Canvas2 {
    protected int[] pixels; // the buffer the bitmaps are drawn into
    
    Sprite(int width, int height) {
        super(width, height);
    }
    
    /**
     * Alpha is always opaque. The components are not masked, so they must be in 0..255. For
     * example, (255, 0, 255) gives 0xFFFF00FF.
     */
    static final int toArgb(int r, int g, int b) {
        return 0xFF000000 | (r << 16) | (g << 8) | b;
    }
    
    // the drawing calls below do nothing here; only bitmaps are drawn into the buffer
    final void translate(int x, int y) {}
    
    final int getTranslateX() {
        return 0;
    }

    final int getTranslateY() {
        return 0;
    }

    final void setClip(int x, int y, int w, int h) {}
    
    final void clipRect(int x, int y, int w, int h) {}
    
    final int getClipX() {
        return 0;
    }

    final int getClipY() {
        return 0;
    }

    final int getClipWidth() {
        return width;
    }

    final int getClipHeight() {
        return height;
    }
    
    final void setColor(int color) {}
    
    /**
     * A flip starts the source at the far edge (sx + sWidth - 1 or sy + sHeight - 1) and passes a
     * negative size, so Bitmap.draw walks backwards.
     */
    final void drawTo(Bitmap sprite, int sx, int sy, int sWidth, int sHeight, int dx, int dy, boolean flipX,
            boolean flipY, int[] sprpal) {
        sprite.draw(pixels, width, sx + (flipX ? sWidth - 1 : 0),
                sy + (flipY ? sHeight - 1 : 0), flipX ? -sWidth : sWidth, flipY ? -sHeight
                        : sHeight, dx, dy, sprpal);
    }
    
    final void drawText(String text, int x, int y, int anchor) {}
    
    final void drawLine(int x1, int y1, int x2, int y2) {}
    
    final void drawRect(int x, int y, int w, int h) {}
    
    final void fillRect(int x, int y, int w, int h) {}
    
    final void fillRoundRect(int x, int y, int w, int h, int arcWidth, int arcHeight) {}
    
    final void drawArc(int x, int y, int w, int h, int startAngle, int arcAngle) {}
    
    final void fillArc(int x, int y, int w, int h, int startAngle, int arcAngle) {}
}
