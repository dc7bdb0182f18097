/*
 * Shows the hero sprite and a set of effect sprites on a canvas, with one background thread that
 * updates them every 50 ms and asks for a repaint. The constructor spawns the first set of
 * effects, and each key press adds another. The effects vector is shared by the update thread,
 * paint and the key callback, so each of them touches it only while holding its lock. An effect
 * whose alive flag is false after its update is removed, while the hero is updated and drawn
 * without end.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * Example MIDlet: the sample sprite animating, and one of each effect, spawned at start and again
 * on each key press. It does the game's part as a host and no more.
 */
public class SpriteExample extends MIDlet {
   protected void startApp() throws MIDletStateChangeException {
      try {
         // Scene's constructor loads files and can throw; rethrowing as MIDletStateChangeException
         // makes the start fail rather than leave the display unset.
         Display.getDisplay(this).setCurrent(new Scene());
      } catch (Exception e) {
         throw new MIDletStateChangeException(e.toString());
      }
   }

   protected void pauseApp() {
   }

   protected void destroyApp(final boolean unconditional) {
   }

   private static final class Scene extends Canvas implements Runnable {
      private final Sprite hero;
      private final Vector<Sprite> effects = new Vector<Sprite>();

      Scene() throws Exception {
         // Set before any effect is spawned: SpriteTest sets it to 100 and finds the rightward
         // beam reaching x 99.
         GameUtil.screenWidth = this.getWidth();
         this.hero = new Sprite("hero");
         // The hero's cells are 16 pixels wide in SpriteTest's arithmetic, so minus 8 centres it.
         this.hero.setPosition(this.getWidth() / 2 - 8, 10);
         this.spawnEffects();
         // Started last, because run uses hero and effects straight away.
         new Thread(this).start();
      }

      private void spawnEffects() {
         final int width = this.getWidth();
         final int height = this.getHeight();
         // Style 1 is red in GameUtil's colour table; in SpriteTest the -8 shows up as the text's
         // first accumulator value.
         final Sprite text = Sprite.createText("125", 1, -8, (byte) 1);
         text.setPosition(width / 2, height / 2);
         final Sprite sparks = Sprite.spawn(null, 0, 0, 0, 0, 1500, (byte) 2);
         sparks.setPosition(width / 4, height / 2);
         final Sprite burst = Sprite.spawn(null, 0, 0, 0, 0, 1500, (byte) 4);
         burst.setPosition(width * 3 / 4, height / 2);
         // The first argument is the speed: SpriteTest moves a 3-speed shot from x 10 to 13 in one
         // update.
         final Sprite projectile = Sprite.spawn(null, 4, 0, 0, 0, 0, (byte) 3);
         projectile.setPosition(0, height * 2 / 3);
         // First argument 1 sends the beam right to the screen edge, 0 sends it left.
         final Sprite beam = Sprite.spawn(null, 1, 0, 0, 0, 1500, (byte) 6);
         beam.setPosition(10, height - 30);
         synchronized (this.effects) {
            // A moving copy of the hero; SpriteTest shows the second and third arguments added to
            // x and y on each update.
            this.effects.addElement(Sprite.spawn(this.hero, 2, 1, 0, 2, this.hero.duration, (byte) 0));
            this.effects.addElement(text);
            this.effects.addElement(sparks);
            this.effects.addElement(burst);
            this.effects.addElement(projectile);
            this.effects.addElement(beam);
         }
      }

      protected void keyPressed(final int keyCode) {
         this.spawnEffects();
      }

      public void run() {
         while (true) {
            synchronized (this.effects) {
               this.hero.update();
               // Walking from the end keeps removeElementAt from shifting elements not yet
               // visited.
               for (int i = this.effects.size() - 1; i >= 0; --i) {
                  final Sprite effect = this.effects.elementAt(i);
                  effect.update();
                  if (!effect.alive) {
                     this.effects.removeElementAt(i);
                  }
               }
            }

            // repaint only queues a paint, and paint takes the lock itself, so it is called
            // outside the block.
            this.repaint();
            try {
               Thread.sleep(50);
            } catch (InterruptedException e) {
               // An interrupt ends the thread.
               return;
            }
         }
      }

      protected void paint(final Graphics g) {
         g.setColor(0x808080);
         g.fillRect(0, 0, this.getWidth(), this.getHeight());
         this.hero.drawSequenceFrame(g, 0, 0, Graphics.TOP | Graphics.LEFT);
         synchronized (this.effects) {
            for (int i = 0; i < this.effects.size(); ++i) {
               final Sprite effect = this.effects.elementAt(i);
               // The third argument shifts the drawing up or down; for the damage text the
               // accumulator holds its bounce.
               effect.drawEffect(g, 0, effect.accumulator);
            }
         }
      }
   }
}
