/*
 * Runs Sprite's loading, animation, movement and effects on MicroEmulator's headless Java SE
 * device and checks them by reading pixels back from a 100 by 60 image. setDevice installs the
 * device once for the class. clearScreen gives each test a white screen and turns the particle
 * option back on, because that option is a static array shared by all tests. The tests rely on the
 * "hero" and "num" resources and the colours drawn in them.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.util.HashSet;
import java.util.Set;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

public class SpriteTest {
   private static final int WHITE = 0xffffff;
   private static final int RED = 0xff0000;
   private static final int BLUE = 0x0000ff;
   private Image screen;
   private Graphics g;

   /** MicroEmulator's Java SE device, which makes Image, Graphics and Font work without a MIDlet. */
   @BeforeClass
   public static void setDevice() throws Exception {
      // Headless AWT lets the emulator's images and fonts work with no window.
      System.setProperty("java.awt.headless", "true");
      final EmulatorContext context = new EmulatorContext() {
         private final DeviceDisplay display = new J2SEDeviceDisplay(this);
         private final FontManager fonts = new J2SEFontManager();
         private final InputMethod input = new J2SEInputMethod();

         public DisplayComponent getDisplayComponent() {
            // Nothing is shown on a screen, so no display component is needed.
            return null;
         }

         public InputMethod getDeviceInputMethod() {
            return this.input;
         }

         public DeviceDisplay getDeviceDisplay() {
            return this.display;
         }

         public FontManager getDeviceFontManager() {
            return this.fonts;
         }

         public InputStream getResourceAsStream(final String name) {
            // Resources such as /pic/hero.png are looked up on the test class path.
            return SpriteTest.class.getResourceAsStream(name);
         }

         public boolean platformRequest(final String url) {
            return false;
         }
      };
      // Must run before any Image, Graphics or Font is created, as those go through this device.
      DeviceFactory.setDevice(DeviceImpl.create(context, SpriteTest.class.getClassLoader(), DeviceImpl.DEFAULT_LOCATION, J2SEDevice.class));
   }

   @Before
   public void clearScreen() {
      this.screen = Image.createImage(100, 60);
      this.g = this.screen.getGraphics();
      this.g.setColor(WHITE);
      this.g.fillRect(0, 0, 100, 60);
      // particlesFallOrSlowAndFade turns this off for a while; resetting it here keeps the tests
      // independent.
      GameUtil.options[2] = true;
   }

   private int pixel(final int x, final int y) {
      final int[] rgb = new int[1];
      this.screen.getRGB(rgb, 0, 1, x, y, 1, 1);
      // Masking drops alpha so results compare with the 0xRRGGBB constants.
      return rgb[0] & 0xffffff;
   }

   private static void update(final Sprite sprite, final int times) {
      for (int i = 0; i < times; ++i) {
         sprite.update();
      }
   }

   @Test
   public void loadsSheetSprite() throws Exception {
      final Sprite hero = new Sprite("hero", (byte) 1);
      assertEquals(3, hero.getFrameCount());
      assertEquals(100, hero.duration);
      assertArrayEquals(new byte[] {2, 1}, hero.sequences[1]);
      // Frame 0 is cell 0 with its offset 1, 2; the pixel rule made the magenta background clear.
      hero.drawFrame(this.g, 0, 0, 0, Graphics.TOP | Graphics.LEFT);
      assertEquals(RED, this.pixel(5, 6));
      assertEquals(WHITE, this.pixel(4, 5));
      assertEquals(WHITE, this.pixel(0, 0));
      // Frame 1 is cell 1, and the -1 left its offset at 0, 0; frame 2 is cell 1 mirrored.
      hero.drawFrame(this.g, 1, 20, 0, Graphics.TOP | Graphics.LEFT);
      assertEquals(BLUE, this.pixel(22, 4));
      hero.drawFrame(this.g, 2, 40, 0, Graphics.TOP | Graphics.LEFT);
      // Mirroring a 16-pixel cell maps column 2 to column 13, so the blue moves from 42 to 40 + 13
      // = 53.
      assertEquals(WHITE, this.pixel(42, 4));
      assertEquals(BLUE, this.pixel(53, 4));
   }

   @Test
   public void loadsNumberedImagesWhenWidthByteIsZero() throws Exception {
      final Sprite numbered = new Sprite("num");
      assertEquals(2, numbered.getFrameCount());
      numbered.drawSequenceFrame(this.g, 0, 0, Graphics.TOP | Graphics.LEFT);
      assertEquals(0x00ff00, this.pixel(3, 3));
      numbered.advanceFrame();
      numbered.drawSequenceFrame(this.g, 0, 0, Graphics.TOP | Graphics.LEFT);
      assertEquals(0xffff00, this.pixel(3, 3));
      // The second image's square does not reach 4, 4, so white stays there.
      assertEquals(WHITE, this.pixel(4, 4));
   }

   @Test
   public void animatesByDurationAndCountsLoops() throws Exception {
      final Sprite forever = new Sprite("hero");
      update(forever, 1);
      assertEquals(0, forever.getSequenceIndex());
      update(forever, 1);
      assertEquals(1, forever.getSequenceIndex());
      update(forever, 42);
      assertEquals(1, forever.getSequenceIndex());

      final Sprite once = new Sprite("hero", (byte) 1);
      once.loops = 1;
      // With one loop, six updates bring loops to 0 and stop the index at 2.
      update(once, 6);
      assertEquals(0, once.loops);
      assertEquals(2, once.getSequenceIndex());
      update(once, 6);
      assertEquals(2, once.getSequenceIndex());
      // Running out of loops does not clear alive on a sprite made by the constructor, unlike the
      // spawned copy below.
      assertTrue(once.alive);

      once.setSequence(once.sequences[1]);
      once.setSequenceIndex(2);
      // Sequence 1 has length 2, so index 2 wraps to 0, and two advances come back to 0.
      assertEquals(0, once.getSequenceIndex());
      once.advanceFrame();
      once.advanceFrame();
      assertEquals(0, once.getSequenceIndex());
   }

   @Test
   public void drawsAtPositionAndNothingWhileHidden() throws Exception {
      final Sprite hero = new Sprite("hero");
      hero.setPosition(30, 40);
      hero.drawSequenceFrame(this.g, 10, 10, Graphics.BOTTOM | Graphics.RIGHT);
      // Bottom right at 40, 50, moved by the frame's offset 1, 2: the red square is 8 pixels in.
      assertEquals(RED, this.pixel(40 - 16 + 1 + 4, 50 - 16 + 2 + 4));
      // drawEffect shakes by -4..4 while lifetime is above 0: the red square's left edge moves.
      hero.lifetime = 1;
      final Set<Integer> edges = new HashSet<Integer>();
      for (int i = 0; i < 30; ++i) {
         this.clearScreen();
         hero.drawEffect(this.g, 0, 0);
         int x = 0;
         while (this.pixel(x, 50) != RED) {
            ++x;
         }
         // Unshaken, the left edge is 30 + 1 + 4 = 35; a shake of -4..4 keeps it within 31..39.
         assertTrue(x >= 31 && x <= 39);
         edges.add(x);
      }
      // More than one edge over 30 draws shows that the shake really varies.
      assertTrue(edges.size() > 1);
      hero.update();
      hero.advanceFrame();
      this.clearScreen();
      hero.drawEffect(this.g, 0, 0);
      // Exact pixels at 30 + 2, 40 + 4 show that after one update frame 1 is drawn without any
      // shake.
      assertEquals(BLUE, this.pixel(32, 44));
      assertEquals(WHITE, this.pixel(31, 44));

      this.clearScreen();
      hero.setVisible(false);
      hero.drawEffect(this.g, 0, 0);
      hero.drawSequenceFrame(this.g, 0, 0, Graphics.TOP | Graphics.LEFT);
      assertEquals(WHITE, this.pixel(32, 44));
      assertEquals(WHITE, this.pixel(35, 46));
   }

   @Test
   public void spawnedCopyMovesAndEndsAfterItsLoops() throws Exception {
      final Sprite hero = new Sprite("hero");
      hero.setPosition(10, 10);
      // Each update adds 2 to x and -1 to y: five updates give 10 + 10 = 20 and 10 - 5 = 5, and
      // the sixth update ends it.
      final Sprite copy = Sprite.spawn(hero, 2, -1, 0, 1, 100, (byte) 0);
      // Same array, not a copy, so frames are loaded once.
      assertSame(hero.frames, copy.frames);
      update(copy, 5);
      assertTrue(copy.alive);
      assertEquals(20, copy.posX);
      assertEquals(5, copy.posY);
      update(copy, 1);
      assertFalse(copy.alive);
   }

   @Test
   public void damageTextBouncesDriftsAndEnds() {
      final Sprite text = Sprite.createText("12", 1, -4, (byte) 1);
      text.setPosition(50, 40);
      text.update();
      assertEquals(-4, text.accumulator);
      int updates = 1;
      // loops stays -1 while the text bounces; posX grows by 1 on each of these updates.
      while (text.loops == -1) {
         text.update();
         ++updates;
      }
      assertEquals(0, text.accumulator);
      assertEquals(50 + updates, text.posX);
      update(text, 7);
      assertTrue(text.alive);
      update(text, 1);
      assertFalse(text.alive);

      // Drawn with -5 from y 40, the red style 1 text has its bottom at 35.
      text.drawEffect(this.g, 0, -5);
      // Centred above its position: red on both sides of posX, and none below y 35.
      int left = 0;
      int right = 0;
      for (int y = 0; y < 60; ++y) {
         for (int x = 0; x < 100; ++x) {
            if (this.pixel(x, y) == RED) {
               assertTrue(y < 35);
               left += x < text.posX ? 1 : 0;
               right += x > text.posX ? 1 : 0;
            }
         }
      }
      assertTrue(left > 0 && right > 0);
   }

   @Test
   public void particlesFallOrSlowAndFade() {
      GameUtil.options[2] = false;
      // With particles off, spawn gives null instead of a sprite.
      assertNull(Sprite.spawn(null, 0, 0, 0, 0, 100, (byte) 2));
      GameUtil.options[2] = true;

      final Sprite sparks = Sprite.spawn(null, 0, 0, 0, 0, 100, (byte) 2);
      final short fallBefore = sparks.particleVel[0][1];
      final int colorBefore = sparks.particleColor;
      sparks.update();
      // Each update adds 256 to a particle's fall speed and dims its colour.
      assertEquals(fallBefore + 256, sparks.particleVel[0][1]);
      assertTrue(sparks.particleColor < colorBefore);
      sparks.update();
      assertFalse(sparks.alive);

      final Sprite burst = Sprite.spawn(null, 0, 0, 0, 0, 1000, (byte) 4);
      burst.setPosition(50, 30);
      update(burst, 12);
      for (int i = 0; i < 5; ++i) {
         // After 12 updates all 5 burst particles have slowed to a stop.
         assertEquals(0, burst.particleVel[i][0]);
         assertEquals(0, burst.particleVel[i][1]);
      }
      burst.drawEffect(this.g, 0, 0);
      // Particle positions carry 10 fraction bits, so shifting right by 10 gives pixels from the
      // sprite's position.
      final int x = 50 + (burst.particlePos[0][0] >> 10);
      final int y = 30 + (burst.particlePos[0][1] >> 10);
      assertEquals(burst.particleColor, this.pixel(x, y));
   }

   @Test
   public void projectileMovesAndSlantsItsWay() {
      final Sprite shot = Sprite.spawn(null, 3, 0, 0, 0, 0, (byte) 3);
      shot.setPosition(10, 20);
      shot.update();
      assertEquals(13, shot.posX);
      shot.drawEffect(this.g, 0, 0);
      // Drawn in black from the shot's new x 13, rising to 17, 18; the pixel behind it at 9, 22
      // stays white.
      assertEquals(0, this.pixel(13, 20));
      assertEquals(0, this.pixel(17, 18));
      assertEquals(WHITE, this.pixel(9, 22));
   }

   @Test
   public void areaBeamReachesItsEdgeAndAlternates() {
      GameUtil.screenWidth = 100;
      final Sprite beam = Sprite.spawn(null, 1, 0, 0, 0, 100, (byte) 6);
      beam.setPosition(40, 30);
      beam.drawEffect(this.g, 0, 0);
      // With screenWidth 100 the rightward beam reaches column 99; after one update it is not
      // drawn, and the second update ends it.
      assertEquals(0xefd700, this.pixel(99, 30));
      assertEquals(WHITE, this.pixel(30, 30));
      beam.update();
      beam.drawEffect(this.g, 0, 0);
      assertEquals(WHITE, this.pixel(99, 30));
      assertTrue(beam.alive);
      beam.update();
      assertFalse(beam.alive);

      final Sprite left = Sprite.spawn(null, 0, 0, 0, 0, 100, (byte) 6);
      left.setPosition(40, 30);
      left.drawEffect(this.g, 0, 0);
      // Speed 0 sends the beam left, so it covers x 0 to 25 left of 40.
      assertEquals(0xefd700, this.pixel(0, 30));
      assertEquals(0xefd700, this.pixel(25, 30));
   }
}
