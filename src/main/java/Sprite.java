/*
 * Loads animated sprites from a binary resource and also serves as the container for short-lived
 * effects: spark and burst particles, projectile lines, a flashing area bar and bouncing text. The
 * resource holds, in order, a header, the frame source indices and modifiers, an optional pixel
 * rule, the sequences with their frame delay, and per-frame offsets. The kind field chooses both
 * the branch update() takes and the drawing path. Each update() call adds 50 to elapsed and sets
 * alive to false when the effect or its loops end; callers then draw through drawFrame,
 * drawSequenceFrame or drawEffect.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

public class Sprite {
   /**
    * These kind values select behaviour in update() and drawEffect(); any other value, such as the
    * 99 set by the one-argument constructor, takes the default frame-advancing path.
    */
   public static final int SPRITE_TYPE_STANDARD = 0;
   private static final int SPRITE_TYPE_SPARKS = 2;
   private static final int SPRITE_TYPE_PROJECTILE = 3;
   private static final int SPRITE_TYPE_BURST = 4;
   public static final int SPRITE_TYPE_DAMAGE_TEXT = 5;
   private static final int SPRITE_TYPE_AREA_EFFECT = 6;
   public SpriteFrame[] frames;
   private byte[] sequence;
   private int sequenceIndex = 0;
   public int posX = 0;
   public int posY = 0;
   private boolean visible = true;
   public int frameWidth;
   public int frameHeight;
   public byte[][] sequences;
   /**
    * Gains velocity on each update; text sprites use it as a height that bounces back to zero.
    */
   public int accumulator;
   public byte kind = SPRITE_TYPE_STANDARD;
   /**
    * Zero stops frame advancing in the default path and -1 never counts down; for text sprites -1
    * means the bounce is still running.
    */
   public int loops = -1;
   public int elapsed;
   /**
    * For standard sprites this is the delay per sequence step; for area and particle effects it is
    * the total life, both compared against elapsed.
    */
   public int duration;
   public int dx;
   public int dy;
   public int velocity;
   public boolean alive = true;
   public boolean removeOnEnd;
   /**
    * Decremented on each update while non-negative; drawing shakes the sprite while it is above
    * zero.
    */
   public int lifetime = -1;
   public String text;
   public int fontStyle;
   public int[][] particlePos;
   public short[][] particleVel;
   public int particleColor = 0xffe000;
   public byte[] particleSize;
   public boolean[] particleActive;

   public Sprite(final String resourceName) throws Exception {
      // With kind 99, update() advances frames but never counts loops down, because only kind 0
      // decrements them.
      this.kind = 99;
      this.loadSprite(resourceName, 1);
   }

   public Sprite(final String resourceName, final byte fileAccess) throws Exception {
      this.loadSprite(resourceName, fileAccess);
   }

   private void loadSprite(final String resourceName, final int fileAccess) throws Exception {
      final InputStream resourceStream = ResourceLoader.open("/pic/" + resourceName + ".sprite");
      try {
         // The header is three single bytes: frame count, frame width and frame height.
         final byte frameCount = (byte)resourceStream.read();
         this.frameWidth = (byte)resourceStream.read();
         this.frameHeight = (byte)resourceStream.read();
         this.frames = new SpriteFrame[frameCount];
         // Holds the raw source images, while frames gets modified copies built from them further
         // down.
         final SpriteFrame[] spriteFrames = new SpriteFrame[frameCount];
         // Frames are cut from a single sheet; if that fails, numbered single images are loaded instead
         try {
            final SpriteFrame spriteImage = new SpriteFrame(resourceName, fileAccess);
            // Cells are cut row by row, so a 64x32 sheet with 16x16 frames gives 2 rows of 4
            // cells, indexed 0 to 7.
            final int spriteCols = spriteImage.getWidth() / this.frameWidth;
            final int spriteRows = spriteImage.getHeight() / this.frameHeight;
            int frameIndex = 0;
            for (int row = 0; row < spriteRows; ++row) {
               for (int col = 0; col < spriteCols; ++col) {
                  spriteFrames[frameIndex] = new SpriteFrame(spriteImage, col, row, this.frameWidth, this.frameHeight);
                  ++frameIndex;
               }
            }
         } catch (Exception ignored) {
            try {
               for (int i = 0; i < frameCount; ++i) {
                  // Builds names padded to two digits, so frame 3 of "hero" becomes "hero_03" and
                  // frame 12 becomes "hero_12".
                  final StringBuffer frameName = new StringBuffer(resourceName);
                  frameName.append('_');
                  if (i < 10) {
                     frameName.append('0');
                  }

                  frameName.append(i);
                  if (fileAccess == 1) {
                     spriteFrames[i] = new SpriteFrame(frameName.toString());
                  } else {
                     spriteFrames[i] = new SpriteFrame(frameName.toString(), fileAccess);
                  }
               }
            } catch (Exception ignored2) {
            }
         }

         for (int i = 0; i < frameCount; ++i) {
            // Each frame record is two bytes: an index into the source images and a modifier, so
            // one source image can be reused with several modifiers.
            final int sourceIndex = resourceStream.read();
            final int modifier = resourceStream.read();
            this.frames[i] = new SpriteFrame(spriteFrames[sourceIndex], modifier);
         }

         final int pixelRule = resourceStream.read();
         if (pixelRule > 0) {
            for (int i = 0; i < frameCount; ++i) {
               this.frames[i].applyPixelRule(pixelRule, this.frameWidth, this.frameHeight);
            }
         }

         final int sequenceCount = resourceStream.read();
         if (sequenceCount > 0) {
            this.sequences = new byte[sequenceCount][];
            // The delay byte is in units of 50 to match the step that update() adds to elapsed, so
            // a byte of 3 gives 150.
            this.duration = resourceStream.read() * 50;

            for (int i = 0; i < sequenceCount; ++i) {
               // Each sequence is length-prefixed, and its bytes are indices into frames.
               final int sequenceLength = resourceStream.read();
               this.sequences[i] = new byte[sequenceLength];

               for (int j = 0; j < sequenceLength; ++j) {
                  this.sequences[i][j] = (byte)resourceStream.read();
               }
            }
         }

         for (int i = 0; i < frameCount; ++i) {
            final byte x = (byte)resourceStream.read();
            final byte y = (byte)resourceStream.read();
            // A 0xFF byte in either coordinate ends the offset list, and the -1 returned at end of
            // stream does the same; frames after that point keep no offset.
            if (x == -1 || y == -1) {
               break;
            }

            this.frames[i].setOffset(x, y);
         }

         if (this.sequences != null) {
            this.sequence = this.sequences[0];
         } else {
            // Without stored sequences, the sequence plays every frame once in order, 0 to
            // frameCount-1.
            this.sequence = new byte[frameCount];

            for (byte i = 0; i < frameCount; ++i) {
               this.sequence[i] = i;
            }
         }
      } finally {
         resourceStream.close();
      }

   }

   /**
    * The frames, sequence and sequences arrays are shared by reference, not copied; kind, loops,
    * alive and the particle fields keep their field defaults.
    */
   public Sprite(final Sprite source) {
      this.frames = source.frames;
      this.sequence = source.sequence;
      this.sequenceIndex = source.sequenceIndex;
      this.posX = source.posX;
      this.posY = source.posY;
      this.accumulator = source.accumulator;
      this.visible = source.visible;
      this.frameWidth = source.frameWidth;
      this.frameHeight = source.frameHeight;
      this.duration = source.duration;
      this.sequences = source.sequences;
   }

   /**
    * Creates a sprite with a size but no frames, used for text and particle sprites.
    */
   public Sprite(final int width, final int height) {
      this.frameWidth = width;
      this.frameHeight = height;
   }

   public Sprite() {
   }

   public final int getSequenceIndex() {
      return this.sequenceIndex;
   }

   public final int getSequenceLength() {
      return this.sequence.length;
   }

   public final int getFrameCount() {
      return this.frames.length;
   }

   /**
    * Indices at or past the sequence length are ignored.
    */
   public final void setSequenceIndex(final int index) {
      if (index < this.sequence.length) {
         this.sequenceIndex = (byte)index;
      }

   }

   public final void setVisible(final boolean visible) {
      this.visible = visible;
   }

   public final void setPosition(final int x, final int y) {
      // Coordinates are kept to 16-bit range by the short casts.
      this.posX = (short)x;
      this.posY = (short)y;
   }

   public final void advanceFrame() {
      // Wraps back to step 0 at the end of the sequence; with no sequence the index just keeps
      // growing.
      ++this.sequenceIndex;
      if (this.sequence != null && this.sequenceIndex >= this.sequence.length) {
         this.sequenceIndex = 0;
      }

   }

   public final void setSequence(final byte[] sequence) {
      this.sequence = sequence;
      this.sequenceIndex = 0;
      // Resetting elapsed gives the first step a full delay.
      this.elapsed = 0;
   }

   public final void drawFrame(final Graphics g, final int frameIndex, final int offsetX, final int offsetY, final int anchor) {
      // Effect kinds ignore frameIndex and anchor and hand drawing to drawEffect.
      if (this.kind == SPRITE_TYPE_SPARKS || this.kind == SPRITE_TYPE_BURST || this.kind == SPRITE_TYPE_PROJECTILE) {
         this.drawEffect(g, offsetX, offsetY);
      } else if (this.visible) {
         final int drawX = this.posX + offsetX;
         final int drawY = this.posY + offsetY;
         this.frames[frameIndex].draw(g, drawX, drawY, anchor);
      }
   }

   public final void drawSequenceFrame(final Graphics g, final int offsetX, final int offsetY, final int anchor) {
      // The current sequence step holds the frame index that is drawn.
      this.drawFrame(g, this.sequence[this.sequenceIndex], offsetX, offsetY, anchor);
   }

   public void drawEffect(final Graphics g, final int offsetX, final int offsetY) {
      if (this.kind == SPRITE_TYPE_SPARKS || this.kind == SPRITE_TYPE_BURST) {
         // Sparks and bursts are drawn only while options[2] is set, the same flag spawn() and
         // update() check.
         if (GameUtil.options[2]) {
            g.setColor(this.particleColor);

            // particle positions are fixed-point with 10 fractional bits
            for (int particleIndex = 0; particleIndex < 5; ++particleIndex) {
               if (this.particleActive[particleIndex]) {
                  // A fixed-point x of 5120 gives 5120 >> 10 = 5 pixels, which is then added to
                  // both offsets.
                  g.fillRect((this.particlePos[particleIndex][0] >> 10) + offsetX + this.posX,
                          (this.particlePos[particleIndex][1] >> 10) + offsetY + this.posY,
                          this.particleSize[particleIndex],
                          this.particleSize[particleIndex]);
               }
            }
         }
         return;
      }
      if (this.kind == SPRITE_TYPE_AREA_EFFECT) {
         // update() toggles sequenceIndex between 0 and 1, so the bar flashes between yellow and
         // white on alternate ticks.
         if (this.sequenceIndex == 0) {
            g.setColor(0xefd700);
         } else {
            g.setColor(0xffffff);
         }

         // The sign of dx sets the direction: a 30-pixel disc centred 15 pixels left of posX with
         // a bar from x 0, or a disc centred 15 pixels right with a bar to the screen's right
         // edge. Offsets are ignored.
         if (this.dx <= 0) {
            g.fillArc(this.posX - 30, this.posY - 15, 30, 30, 0, 360);
            g.fillRect(0, this.posY - 15, this.posX - 15, 30);
         } else {
            final int barStartX = this.posX + 15;
            g.fillArc(this.posX, this.posY - 15, 30, 30, 0, 360);
            g.fillRect(barStartX, this.posY - 15, GameUtil.screenWidth - barStartX, 30);
         }
         return;
      }
      if (this.kind == SPRITE_TYPE_PROJECTILE) {
         g.setColor(0);
         if (this.dx > 0) {
            g.drawLine(this.posX, this.posY, this.posX + 4, this.posY - 2);
         } else {
            g.drawLine(this.posX - 4, this.posY - 2, this.posX, this.posY);
         }
         return;
      }
      if (this.visible) {
         int drawX = this.posX + offsetX;
         int drawY = this.posY + offsetY;
         if (this.text != null) {
            // Text sprites have no frames and are drawn anchored at their bottom centre.
            GameUtil.drawString(g, this.text, drawX, drawY, this.fontStyle, Graphics.BOTTOM | Graphics.HCENTER);
            return;
         }
         if (this.lifetime > 0) {
            // shake while the lifetime counter is running
            drawX += GameUtil.randomInt(-4, 5);
            drawY += GameUtil.randomInt(-1, 2);
         }

         // Without a sequence, frame 0 is drawn, and missing frames are skipped.
         byte frameIndex = 0;
         if (this.sequence != null) {
            frameIndex = this.sequence[this.sequenceIndex];
         }

         if (this.frames != null && this.frames[frameIndex] != null) {
            this.frames[frameIndex].draw(g, drawX, drawY);
         }
      }
   }

   public static Sprite createText(final String text, final int dx, final int velocity, final byte style) {
      // The sprite's size is the measured text; loops stays -1, so update() starts with the
      // bounce.
      final int spriteWidth = GameUtil.stringWidth(style, text);
      final int spriteHeight = GameUtil.fontHeight(style);
      final Sprite textSprite = new Sprite(spriteWidth, spriteHeight);
      textSprite.fontStyle = style;
      textSprite.text = text;
      textSprite.dx = dx;
      textSprite.velocity = velocity;
      textSprite.kind = SPRITE_TYPE_DAMAGE_TEXT;
      return textSprite;
   }

   public static Sprite spawn(final Sprite source, final int dx, final int dy, final int velocity, final int loops, final int duration, final byte kind) {
      Sprite particle = null;
      // With a source this copies it; otherwise a particle sprite is created only when options[2]
      // is set, and null is returned when it is not.
      if (source != null) {
         particle = new Sprite(source);
      } else if (GameUtil.options[2]) {
         particle = new Sprite(0, 0);
         if (kind == SPRITE_TYPE_SPARKS || kind == SPRITE_TYPE_BURST) {
            if (kind == SPRITE_TYPE_BURST) {
               particle.particleColor = 0xeeeeff;
            }

            particle.particlePos = new int[5][2];
            particle.particleVel = new short[5][2];
            particle.particleSize = new byte[5];
            particle.particleActive = new boolean[5];

            for (int i = 0; i < 5; ++i) {
               particle.particleActive[i] = true;
               if (kind == SPRITE_TYPE_BURST) {
                  // nextInt() % 4 lies between -3 and 3, and shifting by 10 makes that whole
                  // pixels per tick, so 2 becomes 2048.
                  particle.particleVel[i][0] = (short)(GameUtil.random.nextInt() % 4 << 10);
                  particle.particleVel[i][1] = (short)(GameUtil.random.nextInt() % 4 << 10);
               } else {
                  // Spark velocities range from -4096 to 4095 horizontally (about ±4 px per tick)
                  // and from -2048 to 2047 vertically.
                  particle.particleVel[i][0] = (short)(Math.abs(GameUtil.random.nextInt()) % 8192 - 4096);
                  particle.particleVel[i][1] = (short)(Math.abs(GameUtil.random.nextInt()) % 4096 - 2048);
               }

               // Particles are one or two pixels square.
               particle.particleSize[i] = (byte)(Math.abs(GameUtil.random.nextInt()) % 2 + 1);
            }
         }
      }

      if (particle != null) {
         particle.kind = kind;
         particle.loops = loops;
         particle.duration = duration;
         particle.dx = dx;
         particle.dy = dy;
         particle.velocity = velocity;
         // Lets a standard sprite die once its last loop ends, rather than stay parked on its
         // final frame.
         particle.removeOnEnd = true;
      }

      return particle;
   }

   public void update() {
      if (this.alive) {
         // Time moves in fixed 50-unit steps whatever the kind.
         this.elapsed += 50;
         if (this.lifetime >= 0) {
            --this.lifetime;
         }

         switch (this.kind) {
            case SPRITE_TYPE_PROJECTILE -> {
               this.setPosition(this.posX + this.dx, this.posY + this.dy);
               return;
            }
            case SPRITE_TYPE_SPARKS, SPRITE_TYPE_BURST -> {
               if (GameUtil.options[2]) {
                  this.updateParticles();
               }
               return;
            }
            case SPRITE_TYPE_DAMAGE_TEXT -> {
               // While bouncing, velocity grows by 1 each tick as the height rises toward zero. On
               // reaching zero it is halved and reversed: a return at 4 gives -2, then -1, and
               // -1/2 is 0 in integer division. That zero ends the bounce and resets elapsed, and
               // 400 later (8 ticks) the sprite dies.
               if (this.loops == -1) {
                  this.setPosition(this.posX + this.dx, this.posY);
                  this.accumulator += this.velocity;
                  if (this.accumulator >= 0) {
                     this.accumulator = 0;
                     this.velocity = -this.velocity / 2;
                     if (this.velocity == 0) {
                        this.loops = 1;
                        this.elapsed = 0;
                     }
                  } else {
                     ++this.velocity;
                  }
               } else if (this.elapsed >= 400) {
                  this.alive = false;
               }
               return;
            }
            case SPRITE_TYPE_AREA_EFFECT -> {
               // Flips between 0 and 1 each tick; drawEffect uses this for the colour flash.
               this.sequenceIndex = (this.sequenceIndex + 1) % 2;
               if (this.elapsed >= this.duration) {
                  this.alive = false;
               }
               return;
            }
         }

         // Default path: the sprite moves and accumulates velocity, and it advances one sequence
         // step each time elapsed reaches duration. Loops are counted only for kind 0 when the
         // sequence wraps to step 0. With loops 2 and a 3-step sequence, the second wrap drops
         // loops to 0, parks the sprite on step 2 and, if removeOnEnd is set, kills it.
         this.setPosition(this.posX + this.dx, this.posY + this.dy);
         this.accumulator += this.velocity;
         if (this.loops != 0 && this.elapsed >= this.duration) {
            this.elapsed = 0;
            this.advanceFrame();
            if (this.kind == SPRITE_TYPE_STANDARD && this.getSequenceIndex() == 0 && this.loops > 0) {
               --this.loops;
               if (this.loops <= 0) {
                  this.setSequenceIndex(this.getSequenceLength() - 1);
                  if (this.removeOnEnd) {
                     this.alive = false;
                  }
               }
            }
         }

      }
   }

   public final void updateParticles() {
      if (this.kind != SPRITE_TYPE_BURST) {
         // Each tick removes 4 from both the red and green channels, darkening the spark colour;
         // burst colour is left unchanged.
         this.particleColor -= 0x040400;
      }

      for (int i = 0; i < 5; ++i) {
         if (this.particleActive[i]) {
            if (this.kind == SPRITE_TYPE_BURST) {
               this.particlePos[i][0] += this.particleVel[i][0];
               this.particlePos[i][1] += this.particleVel[i][1];
               // Burst velocities are multiples of 1024, so shrinking them by 256 (a quarter
               // pixel) each tick brings them exactly to zero, for example in 8 ticks from 2048.
               if (this.particleVel[i][0] < 0) {
                  this.particleVel[i][0] += 256;
               } else if (this.particleVel[i][0] > 0) {
                  this.particleVel[i][0] -= 256;
               }

               if (this.particleVel[i][1] < 0) {
                  this.particleVel[i][1] += 256;
               } else if (this.particleVel[i][1] > 0) {
                  this.particleVel[i][1] -= 256;
               }
            } else {
               this.particlePos[i][0] += this.particleVel[i][0];
               this.particlePos[i][1] += this.particleVel[i][1];

               // Sparks gain a quarter pixel of downward speed each tick, which acts as gravity.
               this.particleVel[i][1] += 256;
            }
         }
      }

      // Particle effects end on total elapsed time, not on particle state.
      if (this.elapsed >= this.duration) {
         this.alive = false;
      }

   }
}
