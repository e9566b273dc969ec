/*
 * Simulates a thrown ball in pseudo-3D. ballX/ballY is the ball and shadowX/shadowY its ground
 * shadow, while growing or shrinking width and height fake depth. reset() puts both at the thrower
 * beside Player's position, mirrored when Game.mirrored is set, and setTarget() derives per-step
 * horizontal speeds. Each update() tick runs updateFlight() before launch(), bounce() after it,
 * and applyGravity() when launched and dropped. The ball is drawn only after advanceFrame()
 * finishes the thrower's animation.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A thrown ball with its shadow and the sprite that throws it
 * 
 */
public class Projectile {

    int ballY;
    int ballWidth;
    int ballHeight;
    int shadowWidth;
    int shadowHeight;
    int startX;
    int startY;
    int targetX;
    int targetY;
    public int shadowY;
    float velocityX;
    float ballX;
    float shadowX;
    float shadowVelocityX;
    public int power = 0;
    public int angle = 0;
    public int initialAngle = 0;
    public int elapsed;
    int maxDistance;
    byte mode;
    boolean peaked;
    boolean launched;
    Sprite sprite;
    public int spriteWidth;
    public int spriteHeight;
    float speedScale;
    int variant;
    int lastVariant;
    String label = "";
    boolean visible = false;
    boolean hit = false;
    int angleDeg = 0;
    int speed = 0;
    int spriteIndex;
    int frame;
    int frameTick;
    boolean animationDone;
    int fadeTimer;
    boolean dropped = false;
    int extraOffset;
    int offset;
    
    /**
     * In the shown code this is used only in the constructor, to fetch the sprite's data and
     * image.
     */
    Game resources = new Game();

    public Projectile() {
     
        if (sprite == null) {
            sprite = new Sprite();
            sprite.load(12289, resources.getSpriteData(Game.ballResourceId), resources.getSpriteImage(1));
            sprite.loadAnimation(12288);
        }
        // Uses half the current animation's width; reset() and paintSprite() place the start point
        // from it.
        spriteWidth = sprite.animations[frame].width >> 1;
        spriteHeight = sprite.animations[frame].height;
        speed = Constants.SPEED_DEFAULT;
        // Must run after spriteWidth and spriteHeight are set, because reset() positions the ball
        // from them.
        reset();
    }

    /**
     * update before move
     * 
     */
    public void update() {
        if (!launched) {
            updateFlight();
        } else if (launched && !dropped) {
            // Post-decrement passes the current values, then lowers the fields by one each tick,
            // so after launch with power 10, successive bounces get 10, 9, 8, and so on.
            bounce(power--, angle--);
        } else {
            applyGravity();
        }
    }

    /**
     * Sweeps angleDeg down by 3 each call. Both impulses are cut to whole pixels, the shadow is
     * hidden, and once fadeTimer falls to 13 or below the ball shrinks 1 px per call.
     */
    void applyGravity() {
        elapsed = 0;
        angleDeg -= 3;
        float xImpulse = (int) ((Constants.SPEED_DEFAULT * 0.05f * Math.cos(Math.toRadians(angleDeg))));
        float yImpulse = (int) ((Constants.SPEED_DEFAULT * 0.09f * Math.sin(Math.toRadians(angleDeg))));
        fadeTimer--;
        if (fadeTimer <= 13 && ballWidth >= 0) {
            ballWidth--;
            ballHeight--;
        }
        shadowWidth = 0;
        shadowHeight = 0;

        ballY -= yImpulse;
        ballX += xImpulse * shadowVelocityX;

        // The shadow snaps to the ball when the fade ends or when the ball drops below it.
        if (fadeTimer <= 0 || shadowY < ballY) {
            shadowY = ballY;
            shadowX = ballX;
        }
    }

    // Moves the ball and its shadow along the throw
    void updateFlight() {
        // The ball counts as peaked once it reaches the target's y; from then on the else branch
        // runs.
        if (ballY >= targetY) {
            peaked = true;
        }
        if (peaked == false) {
            // The shadow moves down SHADOW_STEP + speed/4 px each tick.
            shadowY += Constants.SHADOW_STEP + (speed >> 2);
            ballX += velocityX;
            shadowX += shadowVelocityX;
            angleDeg++;
            if (angleDeg >= 180) {
                angleDeg = 0;
            }
            // Vertical step is speed*sin(angleDeg)*5, cut to an int and capped at 21 px; for
            // example, speed 6 at 30 degrees gives 15, and at 90 degrees 30 becomes 21.
            float dest = (int) (speed * Math.sin(Math.toRadians(angleDeg)) * 5);
            if (dest >= 21.0f) {
                dest = 21.0f;
            }
            ballY += dest;
            // Keeps the shadow at or below the ball.
            if (ballY > shadowY) {
                shadowY = ballY;
            }
        } else {
            if (dropped == false) {
                shadowX += shadowVelocityX;
                ballX += velocityX;
                angleDeg++;
                if (angleDeg >= 180) {
                    angleDeg = 0;
                }
                // All three listed speeds use the same 0.001 factor, so after the int cast the
                // vertical step is 0 unless speed*sin reaches 1000. Past the peak the shadow then
                // moves mainly by BALL_SIZE_LIMIT per tick.
                float mod = 0;
                if (speed == Constants.SPEED_ALTERNATE) {
                    mod = 0.001f;
                } else if (speed == Constants.SPEED_DEFAULT) {
                    mod = 0.001f;
                } else if (speed == Constants.SPEED_WOBBLE) {
                    mod = 0.001f;
                }
                float yImpulse = (int) ((mod * speed * Math.sin(Math.toRadians(angleDeg))));
                ballY += yImpulse * 1.5f;
                shadowY += yImpulse + Constants.BALL_SIZE_LIMIT;
                // Only the wobble speed adds a sideways sway of 0.12*speed*cos(angleDeg).
                if (speed == Constants.SPEED_WOBBLE) {
                    float xImpulse = (int) ((0.12 * speed * Math.cos(Math.toRadians(angleDeg))));
                    ballX += xImpulse;
                }
            } else {
                applyGravity();
            }
        }
        if (dropped == false) {
            if (peaked == false) {
                // Before the peak the shadow matches the ball's size; after it the shadow shrinks
                // 1 px per tick.
                shadowWidth = ballWidth;
                shadowHeight = ballHeight;
            } else {
                shadowWidth--;
                shadowHeight--;
            }
            // Below mid-view the ball grows 1 px per tick to look closer.
            if (ballY >= (Game.viewHeight >> 1)) {
                ballWidth++;
                ballHeight++;
            }
            // At BALL_SIZE_LIMIT the ball follows a small arc of up to 10 px down and 2 px
            // sideways per tick.
            if (ballWidth >= Constants.BALL_SIZE_LIMIT) {
                angleDeg++;
                if (angleDeg >= 180) {
                    angleDeg = 0;
                }
                float yImpulse = (int) ((10 * Math.sin(Math.toRadians(angleDeg))));
                float xImpulse = (int) ((2 * Math.cos(Math.toRadians(angleDeg))));
                ballY += yImpulse;
                ballX += xImpulse;
            }
        }
    }

    /**
     * Moves the ball after launch with the given power and angle
     * 
     */
    public void bounce(int power, int angle) {
        // Horizontal push is power*cos(angle): 0 degrees pushes the full power sideways and 90
        // degrees pushes nothing. The angle++ calls below change only the parameter copy.
        int pop = (int) ((power * Math.cos(Math.toRadians(angle))));
        if (mode == 0) {
            int mod = (int) ((power * Math.sin(Math.toRadians(angle++))));
            // While Player.frozen is set, the shadow stops moving.
            if (Player.frozen == false) {
                shadowX += pop;
                if (ballY > Game.groundLevel - offset) {
                    shadowY -= mod;
                }
            }
            
            ballX = shadowX;
            elapsed += power - 1;
            // The ball falls 5 px per tick until it is within 3 px of the shadow; below the ground
            // line it then snaps onto the shadow.
            if (ballY <= shadowY - 3) {
                ballY += 5;
            } else if (ballY > Game.groundLevel - offset) {
                ballY = shadowY;
            }

            if (ballWidth >= 5) {
                ballWidth--;
                ballHeight--;
            }
            shadowWidth = ballWidth;
            shadowHeight = ballHeight;
            // Reads the field, not the parameter; once the field's power is used up, the shadow
            // locks onto the ball.
            if (this.power <= 0) {
                shadowY = ballY;
                shadowX = ballX;
            }
        } else {

            int mod = (int) ((((power + 10) * Math.sin(Math.toRadians(angle++)))));
            if (Player.frozen == false) {
                shadowX += pop;
                shadowY -= mod;
            }
            if (ballY > Game.groundLevel - (extraOffset + offset)) {
                ballX = shadowX;
            }
            elapsed += power;
            // The phase depends on elapsed against maxDistance: the first half rises and shrinks
            // by 1, the last 5 units fall 2 px, and the part between shrinks by 2.
            if (elapsed < maxDistance >> 1) {
                ballY -= mod;
                ballWidth--;
                ballHeight--;
            } else if (elapsed > maxDistance - 5) {
                ballY += 2;
            } else {
                ballWidth -= 2;
                ballHeight -= 2;
            }
            shadowWidth = ballWidth;
            shadowHeight = ballHeight;
            // This overrides the two lines above, so the shadow stays invisible in this mode.
            shadowWidth = 0;
            shadowHeight = 0;
            if (shadowY <= ballY) {
                shadowY = ballY;
            }
            // At full distance the ball and shadow become zero-sized, so paintBall() shows
            // nothing.
            if (elapsed >= maxDistance) {
                ballWidth = 0;
                ballHeight = 0;
                shadowWidth = 0;
                shadowHeight = 0;
            }
        }
    }

    public void launch(int angIndex, byte powerIndex, byte mode) {
        // Takes the base power from the table, plus Game.random(0, 4).
        power = Constants.POWER_LEVELS[powerIndex];
        power += Game.random(0, 4);
        if (Game.angleMode == 0) {
            angle = Angles.PRIMARY[angIndex];
        } else if (Game.angleMode == 1) {
            angle = Angles.SECONDARY[angIndex];
        }
        // The jitter pushes the angle away from 90: angles at or above 90 go up, angles below it
        // go down.
        if (angle >= 90) {
            angle += Game.random(0, 10);
        } else {
            angle -= Game.random(0, 10);
        }
        initialAngle = angle;
        elapsed = 0;
        launched = true;
        // The triangular number power*(power+1)/2 equals the sum of power, power-1, down to 1,
        // which is what elapsed adds up while update() lowers power each tick; for example, power
        // 10 gives 55. It is capped at the view height.
        maxDistance = power * (power + 1) >> 1;
        if (maxDistance > Game.viewHeight) {
            maxDistance = Game.viewHeight;
        }
        this.mode = mode;
    }

    /**
     * Define ball trajectory
     * 
     */
    public void setTarget(int targetX, int targetY) {
        this.targetX = targetX;
        this.targetY = targetY;
        // Uses the vertical distance from shadow to target as the step count, replacing 0 with 1
        // to avoid dividing by zero. For example, a target 40 px right and 80 px below gives 0.5
        // px per step.
        int time = (this.targetY - shadowY);
        if (time == 0) {
            time = 1;
        }
        velocityX = (this.targetX - ballX) / time;
        shadowVelocityX = (this.targetX - shadowX) / time;
    }

    /**
     * Reset all status
     * 
     */
    public void reset() {
        // applyGravity() starts shrinking the ball once this countdown falls to 13.
        fadeTimer = 15 * (Constants.FADE_FACTOR - 1);

        dropped = false;
        ballWidth = Constants.BALL_WIDTH;
        ballHeight = Constants.BALL_HEIGHT;
        shadowWidth = Constants.SHADOW_WIDTH;
        shadowHeight = Constants.SHADOW_HEIGHT;
        // The ball starts right of the player, or left of it when the view is mirrored.
        if (Game.mirrored == false) {
            startX = Player.x + spriteWidth;
        } else {
            startX = Player.x - (spriteWidth << 1);
        }
        startY = Player.y - (spriteHeight >> 1);
        ballX = startX + (ballWidth << 1);
        ballY = startY;
        shadowX = ballX;
        // The shadow starts one sprite height below the ball.
        shadowY = ballY + spriteHeight;

        angleDeg = 0;
        elapsed = 0;
        power = 0;
        peaked = false;
        launched = false;
        animationDone = false;
        frame = 0;
        frameTick = 0;
        initialAngle = 0;
        // variant mod 3 picks the speed; a negative variant matches no branch and keeps the old
        // speed.
        if (variant % 3 == 0) {
            speed = Constants.SPEED_DEFAULT;
        } else if (variant % 3 == 1) {
            speed = Constants.SPEED_ALTERNATE;
        } else if (variant % 3 == 2) {
            speed = Constants.SPEED_WOBBLE;
        }
        label = "";
    }

    /**
     * Change sprite frame
     * 
     */
    public void advanceFrame() {
        frameTick++;
        // Clamps to the last frame and marks the animation done, which lets paintBall() start
        // drawing.
        if (frameTick >= (sprite.animations[frame].frameCount)) {
            frameTick = (sprite.animations[frame].frameCount) - 1;
            animationDone = true;
        }
    }

    /**
     * Draw projectile ball
     * 
     */
    public void paintBall(Graphics g) {
        // Draws the shadow first, then the ball, then an outline only while the field power is
        // above 0.
        if (animationDone == true) {
            g.setColor(0x80633D);
            g.fillArc((int) shadowX, shadowY, shadowWidth, shadowHeight, 0, 360);
            g.setColor(0xFFFFFF);
            g.fillArc((int) ballX, ballY, ballWidth, ballHeight, 0, 360);
            g.setColor(0x91744E);

            if (power > 0) {
                g.drawArc((int) ballX - 1, ballY - 1, ballWidth + 2, ballHeight + 2, 0, 360);
            }
        }

    }

    /**
     * Draw projectile sprite
     * 
     */
    public void paintSprite(Graphics g) {
        // startX is recomputed each paint so the sprite follows the player; startY stays where
        // reset() put it.
        if (Game.mirrored == false) {
            startX = Player.x + spriteWidth;
        } else {
            startX = Player.x - (spriteWidth << 1);
        }
        sprite.draw(g, Game.spriteSheet, false, frame, frameTick, startX, startY + Constants.SPRITE_Y_OFFSET, 0);
    }
}
