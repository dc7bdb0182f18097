import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The game's shared settings, random numbers and text drawing.
 */
public final class GameUtil {
   /** On/off settings, all on by default; index 2 turns particle effects on. */
   public static final boolean[] options = {true, true, true};
   /** Width of the game screen in pixels, set by whatever owns the screen. */
   public static int screenWidth;
   public static final Random random = new Random();
   /** Text colours by style: white, red, yellow. */
   private static final int[] TEXT_COLORS = {0xffffff, 0xff0000, 0xffff00};

   /** From min up to max, max excluded. */
   public static int randomInt(final int min, final int max) {
      return min + random.nextInt(max - min);
   }

   public static void drawString(final Graphics g, final String text, final int x, final int y, final int style, final int anchor) {
      g.setFont(Font.getDefaultFont());
      g.setColor(TEXT_COLORS[style]);
      g.drawString(text, x, y, anchor);
   }

   public static int stringWidth(final int style, final String text) {
      return Font.getDefaultFont().stringWidth(text);
   }

   public static int fontHeight(final int style) {
      return Font.getDefaultFont().getHeight();
   }
}
