import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One frame of a Sprite: its own image, drawn shifted by the frame's offset.
 */
public class SpriteFrame {
   private Image image;
   private int offsetX;
   private int offsetY;

   /** The image "/pic/NAME.png"; a missing file throws. */
   public SpriteFrame(final String name) throws IOException {
      final InputStream stream = ResourceLoader.open("/pic/" + name + ".png");
      try {
         this.image = Image.createImage(stream);
      } finally {
         stream.close();
      }
   }

   /** Sprite passes 1, the plain read, and there is no other way to read a file. */
   public SpriteFrame(final String name, final int fileAccess) throws IOException {
      this(name);
   }

   /** The cell at column col, row row of a sheet of width x height cells. */
   public SpriteFrame(final SpriteFrame sheet, final int col, final int row, final int width, final int height) {
      this.image = Image.createImage(sheet.image, col * width, row * height, width, height, 0);
   }

   /** A copy of the source's image with modifier as the transform, e.g. 2 mirrors it. */
   public SpriteFrame(final SpriteFrame source, final int modifier) {
      this.image = Image.createImage(source.image, 0, 0, source.getWidth(), source.getHeight(), modifier);
   }

   public int getWidth() {
      return this.image.getWidth();
   }

   public int getHeight() {
      return this.image.getHeight();
   }

   /** Makes every pixel with the colour of the top-left one transparent. */
   public void applyPixelRule(final int rule, final int width, final int height) {
      final int[] pixels = new int[width * height];
      this.image.getRGB(pixels, 0, width, 0, 0, width, height);
      final int key = pixels[0];
      for (int i = 0; i < pixels.length; ++i) {
         if (pixels[i] == key) {
            pixels[i] = 0;
         }
      }

      this.image = Image.createRGBImage(pixels, width, height, true);
   }

   public void setOffset(final int x, final int y) {
      this.offsetX = x;
      this.offsetY = y;
   }

   public void draw(final Graphics g, final int x, final int y, final int anchor) {
      g.drawImage(this.image, x + this.offsetX, y + this.offsetY, anchor);
   }

   public void draw(final Graphics g, final int x, final int y) {
      this.draw(g, x, y, Graphics.TOP | Graphics.LEFT);
   }
}
