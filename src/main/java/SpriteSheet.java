import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteSheet {
    private Image image;
    private int width, height;
    public SpriteSheet(String fileName, int width, int height){
      this.width = width;
      this.height = height;
      image = GameCanvas.loadImage(fileName, -1, 0, 0);
    }


    /**
     * With centered set, x and y give the centre of the cell rather than its top-left corner.
     */
    public final void drawFrame(Graphics g, int x, int y, int frameX, int frameY, boolean centered) {
        if (centered) {
          x -= width >> 1;
          y -= height >> 1;
        }

        // Cells entirely off screen are skipped; one overlapping an edge by even a pixel is still
        // drawn.
        if (x < GameCanvas.screenWidth && x > -width && y < GameCanvas.screenHeight && y > -height) {
          GameCanvas.setClipRect(g, x, y, width, height);
          // Shift the sheet so the selected cell lands inside the clip
          g.drawImage(image, x - frameX * width, y - frameY * height, Graphics.LEFT | Graphics.TOP);
          // The full-screen clip is restored so later drawing is not confined to this cell.
          GameCanvas.setClipRect(g, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        }
    }

}
