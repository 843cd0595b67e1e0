/*
 * Parses a Windows BMP from a little-endian stream and copies rectangles of its palette indexes
 * into an int ARGB buffer. load makes an instance and calls readBitmap, which fills palette,
 * width, pixels and transparentIndex; draw only reads these. The palette entry equal to opaque
 * magenta becomes the colour key, and draw skips pixels with that index. Rows are stored bottom-up
 * in the file, so readBitmap writes them in reverse and row 0 of pixels is the top row.
 */
import java.io.DataInputStream;
import java.io.IOException;

public final class Bitmap {
    /**
     * Opaque magenta, 0xFFFF00FF, from toArgb(255, 0, 255). If several palette entries match, the
     * last one becomes transparentIndex.
     */
    protected static final int transparent = Sprite.toArgb(255, 0, 255);  // transparent color    
    int width;
    int paletteSize;
    int[] palette;
    byte[] pixels;
    /**
     * Stays 0 when no palette entry matches, so index 0 is then skipped by draw.
     */
    int transparentIndex;
    
    Bitmap() {}
    
    static final Bitmap load(DataInputStream stream) throws IOException {
        Bitmap ref = new Bitmap();
        ref.readBitmap(stream);
        
        return ref;
    }

    /**
     * Copies |w| by |h| pixels from (x, y) to dst at (dx, dy), with dwidth as the stride of dst. A
     * negative w or h walks the source backwards, so x or y must then be the last column or row,
     * as Sprite.drawTo computes. The destination always moves forward. There is no clipping, so
     * the caller keeps both rectangles inside their arrays.
     */
    final void draw(int[] dst, int dwidth, int x, int y, int w, int h, int dx, int dy, int[] sprpal) {
        // fall back to the bitmap's own palette
        if (null == sprpal) {
            sprpal = palette;
        }
        
        // With width 64 and h = -16, rowStep is -64, so each destination row takes the source row
        // above.
        int stepX = w > 0 ? 1 : -1, stepY = h > 0 ? 1 : -1, rowStep = stepY * width;
        int srcRow = (y * width + x), destRow = (dy * dwidth) + dx;
        int ymax = y + h;

        // The loop ends when y reaches y + h, so h = 0 draws nothing.
        for (; y != ymax; y += stepY, srcRow += rowStep, destRow += dwidth) {
            int srcP = srcRow, destP = destRow;
            int xmax = srcP + w;
            // For negative w the shift stays negative (w = -10 gives -2), so the unrolled loop is
            // skipped and the tail loop draws every pixel.
            int blocks = w >> 3;
            
            // Eight pixels per pass, with the test and advance unrolled.
            for (;blocks > 0; blocks--) {
                int di;
                
                if ((di = pixels[srcP] & 0xFF) != transparentIndex)
                    dst[destP] = sprpal[di];
                srcP += stepX;
                destP++ ;
                            
                if ((di = pixels[srcP] & 0xFF) != transparentIndex)
                    dst[destP] = sprpal[di];
                srcP += stepX;
                destP++ ;
                
                if ((di = pixels[srcP] & 0xFF) != transparentIndex)
                    dst[destP] = sprpal[di];
                srcP += stepX;
                destP++ ;
                
                if ((di = pixels[srcP] & 0xFF) != transparentIndex)
                    dst[destP] = sprpal[di];
                srcP += stepX;
                destP++ ;
                
                if ((di = pixels[srcP] & 0xFF) != transparentIndex)
                    dst[destP] = sprpal[di];
                srcP += stepX;
                destP++ ;
                
                if ((di = pixels[srcP] & 0xFF) != transparentIndex)
                    dst[destP] = sprpal[di];
                srcP += stepX;
                destP++ ;
                
                if ((di = pixels[srcP] & 0xFF) != transparentIndex)
                    dst[destP] = sprpal[di];
                srcP += stepX;
                destP++ ;
                
                if ((di = pixels[srcP] & 0xFF) != transparentIndex)
                    dst[destP] = sprpal[di];
                srcP += stepX;
                destP++ ;
            }
            
            // xmax = srcP + w matches the signed step, so this ends after w mod 8 pixels for
            // positive w, or all |w| pixels for negative w.
            while (srcP != xmax) {
                int di;
                if ((di = pixels[srcP] & 0xFF) != transparentIndex)
                    dst[destP] = sprpal[di];
                srcP += stepX;
                destP++ ;
            }
        }
    }

    protected static final int readUnsignedShort(DataInputStream input) throws IOException {
        // Little-endian: the first byte is the low byte.
        return input.readUnsignedByte() | (input.readUnsignedByte() << 8);
    }

    protected static final int readInt32(DataInputStream input) throws IOException {
        // Little-endian; a top byte of 0x80 or more makes the result negative.
        return input.readUnsignedByte()
                | (input.readUnsignedByte() << 8)
                | (input.readUnsignedByte() << 16)
                | (input.readUnsignedByte() << 24);
    }
    
    /**
     * Reads fields in file order. Unused fields are read only to move the stream forward.
     */
    public final void readBitmap(DataInputStream input) throws IOException {
        // headers
        readUnsignedShort(input);
        // The file size from the header.
        int length = readInt32(input);
        readUnsignedShort(input);
        readUnsignedShort(input);
        // Byte offset of the pixel data from the start of the file.
        int offset = readInt32(input);

        // image header
        int headersz = readInt32(input);
        int pwidth = readInt32(input);
        int pheight = readInt32(input);
        readUnsignedShort(input);
        int bpp = readUnsignedShort(input);
        readInt32(input);
        readInt32(input);
        readInt32(input);
        readInt32(input);
        // 0 here means the palette is full size for the bit depth.
        int paletteItem = readInt32(input);
        readInt32(input);

        // color table
        input.skip(14 + headersz - 54);
        // For bpp 8 and a count of 0 this gives 256 entries.
        paletteSize = paletteItem != 0 ? paletteItem : 1 << bpp;
        palette = new int[paletteSize];

        // Each entry is four bytes, blue, green, red and one unused byte.
        for (int i = 0; i < paletteSize; i++) {
            int b = input.readUnsignedByte();
            int g = input.readUnsignedByte();
            int r = input.readUnsignedByte();
            input.readUnsignedByte();

            palette[i] = Sprite.toArgb(r, g, b);
            if (palette[i] == transparent) {
                transparentIndex = i;
            }
        }

        // length now counts the bytes from the pixel offset to the end of the file.
        length -= offset;
        // Eight spare bytes past the data.
        pixels = new byte[length + 8];
        // The stride comes from the data size, not the pixel width, so it includes row padding.
        // For example, 320 bytes over 10 rows gives 32.
        width = (length / pheight);

        // Bottom-up rows: with width 32 and 10 rows, the offsets are 288, 256, … down to 0.
        for (offset = width * pheight - width; offset >= 0; offset -= width) {
            input.readFully(pixels, offset, width);
        }

        // Skips any bytes left when length is not an exact multiple of the row count.
        input.skip(length - width * pheight);
    }
}
