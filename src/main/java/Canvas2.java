/*
 * Forwards drawing, clip and transform calls to an MIDP Graphics held in a field. The constructor
 * stores only the size, so graphics must be set before any call. drawSplash picks one of three
 * centred splash images from GameCore.splashStep and drops the image of the step before. It then
 * sets graphics to null, so the caller must assign it again before the next draw. Sprite overrides
 * these methods to draw bitmaps into an int buffer instead.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Canvas2 {
    /**
     * Surface size, used to centre the splash images and, in Sprite, as the buffer stride and
     * reported clip.
     */
    int width;
    int height;
    Graphics graphics;
    
    Canvas2(int width, int height) {
        this.width = width;
        this.height = height;
    }
    
    /**
     * Steps 0 to 2 each draw one image full-screen-clipped. Steps 1 to 3 each null the image of
     * the step before so it can be collected. Step 3 draws nothing. Any other step only clears
     * graphics.
     */
    final void drawSplash() {
        if (GameCore.splashStep == 0) {
            graphics.setClip(0, 0, width, height);
            // Anchor 0 places the image by its top-left corner, so half the image size is taken
            // off the centre point.
            graphics.drawImage(GameCanvas.monternetImage, width / 2 - GameCanvas.monternetImage.getWidth() / 2,
                    height / 2 - GameCanvas.monternetImage.getHeight() / 2, 0);
        }
        if (GameCore.splashStep == 1) {
            GameCanvas.monternetImage = null;
            graphics.setClip(0, 0, width, height);
            graphics.drawImage(GameCanvas.netwalkImage, width/2 - GameCanvas.netwalkImage.getWidth()/2, height/2 - GameCanvas.netwalkImage.getHeight()/2, 0);
       }
        if (GameCore.splashStep == 2) {
            GameCanvas.netwalkImage = null;
            graphics.setClip(0, 0, width, height);
            graphics.drawImage(GameCanvas.splashImage, width/2 - GameCanvas.splashImage.getWidth()/2, height/2 - GameCanvas.splashImage.getHeight()/2, 0);
        }
        if (GameCore.splashStep == 3) {
            GameCanvas.splashImage = null;
        }
        // Any later call that uses graphics throws NullPointerException until graphics is assigned
        // again.
        graphics = null;
    }
    
    /**
     * Shifts the origin for every later call until it is changed again.
     */
    void translate(int x, int y) {
        graphics.translate(x, y);
    }

    int getTranslateX() {
        return graphics.getTranslateX();
    }

    int getTranslateY() {
        return graphics.getTranslateY();
    }
    
    /**
     * Replaces the clip, unlike clipRect, which narrows it to the intersection.
     */
    void setClip(int x, int y, int w, int h) {
        graphics.setClip(x, y, w, h);
    }
    
    void clipRect(int x, int y, int w, int h) {
        graphics.clipRect(x, y, w, h);
    }
    
    int getClipX() {
        return graphics.getClipX();
    }

    int getClipY() {
        return graphics.getClipY();
    }

    int getClipWidth() {
        return graphics.getClipWidth();
    }
    
    int getClipHeight() {
        return graphics.getClipHeight();
    }
    
    void setColor(int color) {
        graphics.setColor(color);
    }
    
    // TRANS_MIRROR mirrors horizontally, TRANS_MIRROR_ROT180 flips vertically
    final void drawImageRegion(Image image, int x, int y, int w, int h, int dx, int dy, boolean hFlip, boolean vFlip, int[] sprpal) {
        // Setting both flips gives TRANS_ROT180, a 180-degree turn, which equals mirroring both
        // axes.
        graphics.drawRegion(image, x, y, w, h,
            (hFlip ? javax.microedition.lcdui.game.Sprite.TRANS_MIRROR : 0)
            ^ (vFlip ? javax.microedition.lcdui.game.Sprite.TRANS_MIRROR_ROT180 : 0),
            dx, dy, Graphics.TOP | Graphics.LEFT);
    }
    
    final void setFont(Font font) {
        graphics.setFont(font);
    }
    
    /**
     * anchor takes the Graphics anchor bits, such as TOP | LEFT.
     */
    void drawText(String text, int x, int y, int anchor) {
        graphics.drawString(text, x, y, anchor);
    }
    
    void drawLine(int x1, int y1, int x2, int y2) {
        graphics.drawLine(x1, y1, x2, y2);
    }
    
    void drawRect(int x, int y, int w, int h) {
        graphics.drawRect(x, y, w, h);
    }
    
    void fillRect(int x, int y, int w, int h) {
        graphics.fillRect(x, y, w, h);
    }
    
    void fillRoundRect(int x, int y, int w, int h, int arcWidth, int arcHeight) {
        graphics.fillRoundRect(x, y, w, h, arcWidth, arcHeight);
    }
    
    void drawArc(int x, int y, int w, int h, int startAngle, int arcAngle) {
        graphics.drawArc(x, y, w, h, startAngle, arcAngle);
    }
 
    void fillArc(int x, int y, int w, int h, int startAngle, int arcAngle) {
        graphics.fillArc(x, y, w, h, startAngle, arcAngle);
    }
}
