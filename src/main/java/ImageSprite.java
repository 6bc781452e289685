/*
 * Draws one fixed-size frame of a sprite sheet, chosen by column and row, clipping to the frame
 * and skipping frames that lie wholly off screen.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageSprite {

	/** Imagem. */
	private Image image;
	
	/** Largura. */
	private int width;

	/** Altura. */
	private int height;
	
	/**
	 * Cria um objeto.
	 */
	public ImageSprite(String imagePath, int width, int height) {
		this.width = width;
		this.height = height;
		this.image = RenderHelper.loadImage(imagePath, -1, 0, 0);
	}

	/**
	 * Desenha a imagem.
	 */
	public final void draw(Graphics g, int x, int y, int frameX, int frameY, boolean centered) {
        if (centered) {
        	// Halving by shift turns x, y into the frame's centre; width 16 moves x left by 8.
        	x -= width >> 1;
        	y -= height >> 1;
        }
        
        if (x < RenderHelper.screenWidth && x > -width && y < RenderHelper.screenHeight && y > -height) {
            RenderHelper.setClipRect(g, x, y, width, height);
	        // Shifting the sheet puts the chosen frame inside the clip; width 16 and frameX 2 draw
	        // the sheet at x-32.
	        g.drawImage(image, x - width * frameX, y - height * frameY, Graphics.LEFT | Graphics.TOP);
            // Restores full-screen clipping for later drawing.
            RenderHelper.setClipRect(g, 0, 0, RenderHelper.screenWidth, RenderHelper.screenHeight);
        }
    }
	
}
