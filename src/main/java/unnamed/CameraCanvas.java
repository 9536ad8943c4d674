/*
 * Draws a camera picture in the screen area above a bottom row of item names, and lets the keys
 * pick which item's picture the app should fetch. layout derives every position from the canvas
 * size and the two fonts, and sizeChanged runs it again; updateRegion then sizes the picture
 * region for the current mode. Until setImage supplies a picture, the area shows a gray fill, a
 * splash image chosen by the area's height and, while animating, a label that a Timer reveals one
 * character at a time. Each paint rebuilds the row text around the selected item and then draws a
 * highlight box over that item.
 */
package unnamed;

import lanvirel.PSFX;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Camera view above a one-row item menu. LEFT and RIGHT move the selection, and FIRE asks the
 * app for that item's image.
 */
public class CameraCanvas extends Canvas {

    private PSFX app;

    /**
     * Item names shown in the row; selectedIndex indexes into this array.
     */
    private String[] items;
    private int backgroundColor;
    private int textColor;
    private int borderColor;
    private int fillColor;
    private int highlightColor;
    /**
     * 0 crops a 4:3 region sized from the area's height; any other value centres the picture in
     * the area, with a 4:3 region sized from the width.
     */
    private int mode;
    /**
     * Gray level passed to setGrayScale for the placeholder fill behind the splash image.
     */
    private int grayLevel;

    private boolean portrait;
    private boolean animating;
    private boolean closing;

    private Timer animationTimer;
    private TimerTask animationTask;
    /**
     * Number of loading-label characters drawn, from 0 up to frameCount.
     */
    private int frameIndex;

    private Font font;
    private Font boldFont;

    private Image image;
    private Image splashImage;

    private int width;
    private int height;
    /**
     * Hold the image-area size after layout, then the splash image's own size once loadSplashImage
     * has run.
     */
    private int imageWidth;
    private int imageHeight;
    private int splashX;
    private int splashY;
    private int fontHeight;

    private int regionWidth;
    private int regionHeight;
    /**
     * In mode 0, regionX is the x offset of the crop window inside the picture; otherwise regionX
     * and regionY are the point the picture is centred on.
     */
    private int regionX;
    private int regionY;
    private int canvasWidth;
    private int rowHeight;
    /**
     * Left edge of the whole row string; buildMenuText moves it left past every item placed before
     * the selected one.
     */
    private int textX;
    private int textY;
    private int selectedIndex;
    private int itemCount;

    private int selectionWidth;
    private int selectionHeight;
    private int selectionX;
    private int selectionY;

    private int buttonWidth;
    private int buttonHeight;
    private int centerX;
    private int buttonY;
    private int buttonX;
    private int itemWidth;
    private int itemX;
    /**
     * Starts at -1, which matches no item, so FIRE requests a picture unless this equals the
     * selection.
     */
    private int lastIndex;
    private int separatorWidth;

    private String currentItemText;
    private String menuText;
    private int frameCount;
    /**
     * Reused across paints through prepareTextBuffer instead of allocating a buffer each frame.
     */
    private StringBuffer textBuffer;

    /**
     * Resolved once when the class loads, which loads the message bundle if no bundle is loaded
     * yet.
     */
    private final static String errorPrefix = Strings.getMessage("ERROR");
    private final static String loadingText = Strings.getMessage("LOADING");
    private final static String closingText = Strings.getMessage("CLOSING");

    /**
     * Characters of the loading label; drawLoadingLabel shows only a prefix of them.
     */
    private char[] loadingChars;

    public CameraCanvas(PSFX app, String[] items, int backgroundColor,
                        int textColor, int borderColor, int fillColor, int highlightColor, int mode, int grayLevel) {
        this.app = app;
        this.items = items;
        this.backgroundColor = backgroundColor;
        this.textColor = textColor;
        this.borderColor = borderColor;
        this.fillColor = fillColor;
        this.highlightColor = highlightColor;
        this.mode = mode;
        this.grayLevel = grayLevel;
        lastIndex = -1;
        // Fonts must exist before layout, which measures with them, and layout must run before
        // loadSplashImage, which picks a file by the imageHeight that layout sets.
        loadFonts();
        layout();
        loadSplashImage();
    }

    /**
     * Recomputes all geometry from the current canvas size. For example, a 240x320 canvas with a
     * 14-pixel font gives portrait true, rowHeight 22, textY 302, and an image area 298 pixels
     * high with the splash centred at y 149. A square canvas counts as portrait.
     */
    private void layout() {
        width = getWidth();
        height = getHeight();
        if (height >= width) {
            portrait = true;
        } else {
            portrait = false;
        }
        app.log("Width: " + width);
        app.log("Height: " + height);
        app.log("Portrait: " + portrait);

        fontHeight = font.getHeight();
        canvasWidth = width;
        rowHeight = fontHeight + 8;
        textX = width / 2;
        textY = height - (fontHeight + 4);
        if (items != null && itemCount == 0) {
            // Selection starts at the middle item, for example index 2 of 5, and a later layout
            // for a new size keeps it.
            selectedIndex = items.length / 2;
            itemCount = items.length;
        }
        // Measured with the same separator string that buildMenuText inserts, so the widths it
        // adds up match what is drawn.
        separatorWidth = font.stringWidth(" | ");
        selectionHeight = fontHeight + 2;
        selectionY = textY - 2;
        imageWidth = width;
        imageHeight = height - rowHeight;
        splashX = width / 2;
        splashY = imageHeight / 2;
        // The loading and closing boxes are both sized to the loading text in the bold font and
        // sit centred just above the row.
        buttonWidth = boldFont.stringWidth(loadingText) + 2;
        buttonHeight = boldFont.getHeight() + 2;
        centerX = width / 2;
        buttonY = height - rowHeight * 2 - buttonHeight / 2;
        buttonX = centerX - buttonWidth / 2;
        updateRegion();
    } // layout

    /**
     * Mode 0 example with a 240x320 canvas and rowHeight 22: regionHeight 298, regionWidth 99*4 =
     * 396, and regionX (396-240)/2 = 78 centres a 240-wide crop. Other modes give regionWidth 240,
     * regionHeight 60*3 = 180 and the centre (120, 149). Dividing before multiplying rounds the
     * 4:3 size down.
     */
    public void updateRegion() {
        if (mode == 0) {
            regionHeight = height - rowHeight;
            regionWidth = (regionHeight / 3) * 4;
            regionX = (regionWidth - width) / 2;
            regionY = 0;
        } else {
            regionWidth = width;
            regionHeight = (regionWidth / 4) * 3;
            regionX = width / 2;
            regionY = (height - rowHeight) / 2;
        }
    }

    /**
     * Places the selected item centred on the screen, then on each pass adds the neighbours one
     * step further out on both sides, until the string reaches the canvas width or no items
     * remain. For items A to E with C selected, the passes give "C | ", then "B | C | D | ", then
     * "A | B | C | D | E". Each prepended item moves textX left by its width and a separator, so
     * the string drawn from textX keeps the selected item at itemX. Returns null when items is
     * null.
     */
    private String buildMenuText() {
        if (items != null) {
            prepareTextBuffer();
            int currentWidth = 0;
            int iterator = 1;
            int currentIndex = selectedIndex;
            textX = width / 2;
            itemWidth = font.stringWidth(items[currentIndex]);
            itemX = textX - itemWidth / 2;
            textX = itemX;
            // The highlight box starts 2 pixels left of the item text and is 2 pixels wider than
            // the text.
            selectionWidth = itemWidth + 2;
            selectionX = itemX - 2;
            textBuffer.append(items[currentIndex]);
            currentWidth += itemWidth;
            // No separator follows the last array item, here or in the loop below.
            if (currentIndex != items.length - 1) {
                textBuffer.append(" | ");
                currentWidth += separatorWidth;
            }

            // Once the string is as wide as the canvas, remaining items are left out on both
            // sides, even if one side still has room.
            while (currentWidth < width) {
                // all items already placed
                if (currentIndex - iterator < 0 && currentIndex + iterator >= itemCount) {
                    break;
                }
                if (currentIndex - iterator >= 0) {
                    textBuffer.insert(0, " | ");
                    currentWidth += separatorWidth;
                    textX -= separatorWidth;
                    textBuffer.insert(0, items[currentIndex - iterator]);
                    currentWidth += font.stringWidth(items[currentIndex - iterator]);
                    textX -= font.stringWidth(items[currentIndex - iterator]);
                }
                if (currentIndex + iterator < itemCount) {
                    textBuffer.append(items[currentIndex + iterator]);
                    currentWidth += font.stringWidth(items[currentIndex + iterator]);
                    if (currentIndex + iterator != items.length - 1) {
                        textBuffer.append(" | ");
                        currentWidth += separatorWidth;
                    }
                }
                iterator++;
            } // while
            return textBuffer.toString();
        } else {
            return null;
        }
    }

    public void clearImage() {
        image = null;
        repaint();
    }

    public int getImageHeight() {
        return regionHeight;
    }

    public int getImageWidth() {
        return regionWidth;
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    private void prepareTextBuffer() {
        if (textBuffer == null) {
            textBuffer = new StringBuffer();
        } else {
            // StringBuffer.delete clamps its end to the current length, so passing the capacity
            // empties the buffer.
            textBuffer.delete(0, textBuffer.capacity());
        }
    }

    /**
     * Keeps the new task in animationTask as well as returning it to the scheduler.
     */
    private TimerTask createAnimationTask() {
        animationTask = new RefreshTask(this);
        return animationTask;
    }

    private void loadFonts() {
        // Both fonts are bold: the small one for the row and the medium one for the box labels.
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
        boldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        loadingChars = loadingText.toCharArray();
        frameCount = loadingChars.length;
    }

    protected void keyPressed(int keyCode) {
        // LEFT and RIGHT clamp at 0 and itemCount - 1 rather than wrapping around.
        switch (getGameAction(keyCode)) {
            case LEFT:
                selectedIndex--;
                if (selectedIndex < 0) {
                    selectedIndex = 0;
                }
                repaint();
                break;
            case RIGHT:
                selectedIndex++;
                if (selectedIndex >= itemCount) {
                    selectedIndex = itemCount - 1;
                }
                repaint();
                break;
            case FIRE:
                if (lastIndex != selectedIndex) {
                    // Clearing the picture makes paint show the placeholder while the new one is
                    // awaited.
                    image = null;
                    app.requestCameraImage(selectedIndex);
                    repaint();
                }
                break;
            default:	
                break;
        }
    }

    protected void keyReleased(int keyCode) {
    }

    /**
     * Holding LEFT or RIGHT keeps moving the selection; FIRE is not repeated.
     */
    protected void keyRepeated(int keyCode) {
        switch (getGameAction(keyCode)) {
            case LEFT:
                selectedIndex--;
                if (selectedIndex < 0) {
                    selectedIndex = 0;
                }
                repaint();
                break;
            case RIGHT:
                selectedIndex++;
                if (selectedIndex >= itemCount) {
                    selectedIndex = itemCount - 1;
                }
                repaint();
                break;
        default:
	break;    
        }
    }

    private void loadSplashImage() {
        try {
            // An area height of 240 or more picks the large splash, 189 to 239 the medium one, and
            // anything smaller the small one; the 298-pixel area of a 240x320 canvas gets the
            // large one.
            if (imageHeight >= 240) {
                splashImage = Image.createImage("/splash_large.png");
            } else if (imageHeight > 188) {
                splashImage = Image.createImage("/splash_medium.png");
            } else {
                splashImage = Image.createImage("/splash_small.png");
            }
            // The image-size fields now take the splash's own dimensions.
            imageWidth = splashImage.getWidth();
            imageHeight = splashImage.getHeight();
        } catch (IOException e) {
            // On a load failure or lack of memory, splashImage stays null and paint draws the gray
            // fill without it.
            splashImage = null;
            app.log(errorPrefix + e.getMessage());
        } catch (OutOfMemoryError e) {
            splashImage = null;
            app.log(errorPrefix + e.toString());
        }
    }

    /**
     * Background first, then the picture area, then the row, so the row is drawn on top.
     */
    public void paint(Graphics g) {
        g.setColor(backgroundColor);
        g.fillRect(0, 0, width, height);
        drawContent(g);
        drawMenu(g);
    } // paint

    private void drawClosingLabel(Graphics g) {
        g.setColor(fillColor);
        g.fillRect(buttonX, buttonY, buttonWidth, buttonHeight);
        g.setColor(borderColor);
        g.drawRect(buttonX, buttonY, buttonWidth, buttonHeight);
        // When the highlight colour equals the fill colour, the text colour is used so the label
        // still shows against the box.
        if (highlightColor != fillColor) {
            g.setColor(highlightColor);
        } else {
            g.setColor(textColor);
        }
        g.drawString(closingText, centerX, buttonY, Graphics.TOP | Graphics.HCENTER);
    }

    private void drawContent(Graphics g) {
        try {
            if (image != null) {
                // Mode 0 draws part of the picture at the top-left. If the region is narrower than
                // the canvas, or a window starting at regionX would pass the picture's right edge,
                // it draws from x 0; otherwise it crops a canvas-wide window from regionX. With
                // regionWidth 396, width 240 and regionX 78, 78 + 240 = 318 fits, so columns 78 to
                // 317 are shown.
                if (mode == 0) {
                    app.log("");
                    if (regionWidth < width) {
                        g.drawRegion(image, 0, 0, regionWidth, regionHeight, 0, 0, 0, Graphics.LEFT | Graphics.TOP);
                    } else {
                        if (regionX + width > regionWidth) {
                            g.drawRegion(image, 0, 0, regionWidth, regionHeight, 0, 0, 0, Graphics.LEFT | Graphics.TOP);
                        } else {
                            g.drawRegion(image, regionX, regionY, width, regionHeight, 0, 0, 0, Graphics.LEFT | Graphics.TOP);
                        }
                    }
                } else {
                    // Other modes centre the whole picture on the point set by updateRegion.
                    g.drawImage(image, regionX, regionY, Graphics.HCENTER | Graphics.VCENTER);
                }

            } else {
                // Without a picture only the area above the row is filled, leaving the row's
                // background from paint.
                g.setGrayScale(grayLevel);
                g.fillRect(0, 0, width, height - rowHeight);
                if (splashImage != null) {
                    g.drawImage(splashImage, splashX, splashY, Graphics.HCENTER | Graphics.VCENTER);
                }
                if (animating) {
                    drawLoadingLabel(g);
                }
            }
            if (closing) {
                drawClosingLabel(g);
            }
        } catch (Throwable e) {
            app.log("Error painting image: " + e.getMessage());
            app.log(e.toString());
        }
    }

    private void drawLoadingLabel(Graphics g) {
        g.setColor(fillColor);
        g.fillRect(buttonX, buttonY, buttonWidth, buttonHeight);
        g.setColor(borderColor);
        g.drawRect(buttonX, buttonY, buttonWidth, buttonHeight);
        if (highlightColor != fillColor) {
            g.setColor(highlightColor);
        } else {
            g.setColor(textColor);
        }
        // Draws only the first frameIndex characters, centred; at 0 nothing is drawn, and the
        // label grows as advanceFrame raises the count.
        g.drawChars(loadingChars, 0, frameIndex, centerX, buttonY, Graphics.TOP | Graphics.HCENTER);
    }

    private void drawMenu(Graphics g) {
        g.setFont(font);
        g.setColor(textColor);

        // Rebuilt on every paint because this call also sets textX, itemX and the selection box
        // for the current selectedIndex.
        menuText = buildMenuText();
        if (menuText != null) {
            g.drawString(menuText, textX, textY, Graphics.TOP | Graphics.LEFT);
            drawSelection(g);
        }
    }

    /**
     * Must run after buildMenuText in the same paint, since it uses the itemX and box values that
     * call set. It fills the box over the row and redraws the selected name on top of it.
     */
    private void drawSelection(Graphics g) {
        g.setColor(fillColor);
        g.fillRect(selectionX, selectionY, selectionWidth, selectionHeight);
        g.setColor(borderColor);
        g.drawRect(selectionX, selectionY, selectionWidth, selectionHeight);
        if (highlightColor != fillColor) {
            g.setColor(highlightColor);

        } else {
            g.setColor(textColor);
        }
        currentItemText = items[selectedIndex];
        g.drawString(currentItemText, itemX, textY, Graphics.TOP | Graphics.LEFT);
    }

    protected void pointerDragged(int x, int y) {
    }

    protected void pointerPressed(int x, int y) {
    }

    protected void pointerReleased(int x, int y) {
    }

    public void setClosing(boolean closing) {
        this.closing = closing;
        repaint();
    }

    public void setMode(int mode) {
        this.mode = mode;
        updateRegion();
        repaint();
    }

    public void setAnimating(boolean animating) {
        this.animating = animating;
        repaint();
        // startAnimation restarts the label from its first frame; stopAnimation cancels the timer
        // but leaves frameIndex as it was.
        if (animating) {
            startAnimation();
        } else {
            stopAnimation();
        }
    }

    /**
     * Recomputes positions for the new size; the splash image is recentred but not reloaded for
     * the new height.
     */
    protected void sizeChanged(int w, int h) {
        super.sizeChanged(w, h);
        layout();
        updateRegion();
    }

    public void startAnimation() {
        System.out.println("startAnimation called");
        frameIndex = 0;
        animationTimer = new Timer();
        // The first run happens at once, then one every 150 milliseconds on the timer's background
        // thread.
        animationTimer.schedule(createAnimationTask(), 0, 150);
    }

    public void stopAnimation() {
        System.out.println("stopAnimation called");
        if (animationTimer != null) {
            // A cancelled Timer cannot be scheduled again, so startAnimation makes a new one each
            // time.
            animationTimer.cancel();
            animationTimer = null;
        }
    }

    public void advanceFrame() {
        frameIndex++;
        // Keeps frameIndex within 0..frameCount, so the whole label is drawn before it restarts.
        if (frameIndex > frameCount) {
            frameIndex = 0;
        }
        repaint();
    }

    public void setImage(Image image) {
        this.image = image;
        // A null image brings back the placeholder without touching the animation.
        if (image != null) {
            if (animating) {
                setAnimating(false);
            }
            // In mode 0 the region takes the picture's real size, so drawContent's edge checks use
            // it; regionX stays as updateRegion computed it.
            if (mode == 0) {
                if (regionHeight != image.getHeight()) {
                    regionHeight = image.getHeight();
                }
                if (regionWidth != image.getWidth()) {
                    regionWidth = image.getWidth();
                }
            }
        }
        repaint();
    }
}
