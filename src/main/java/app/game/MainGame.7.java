package app.game;

import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.wagame.LoveMemoriesCN.LoveMemories;
import core.Vars;
import render.Graphics;

public final class MainGame extends SurfaceView implements SurfaceHolder.Callback
{
  public static int tileX;
  public static int tileY;
  public static GameLoopThread gameThread;
  public static Graphics graphics = new Graphics();
  public LoveMemories lm;
  public int jumpDuration;
  public int jumpHeight;
  public int vX;
  public int vY;
  public int currentSpeed;
  public int currentGravity;
  public String tot_sec;
  public String gap_msec;
  public AdManager adManager;
  public byte[] xc = new byte[1];
  public byte[] yc = new byte[1];
  public int gameStage = 0;
  public boolean pause = false;
  public int sec_cnt = 0;
  public int rt = 0;
  public float[] scale = new float[] { 1.0F, 1.0F };
  public int jumpTimer = 0;
  public int lt = 0;
  public int ew = 0;
  public int hi = 0;
  public int[] keypad = new int[5];
  public boolean clear = true;
  public boolean gamepause = false;
  public int HP = 0;
  public int DefaultHP = 0;
  public int hpCurrent = 48;
  public SurfaceHolder holder;

  @Override
  public final void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
  {
    LoveMemories memories = this.lm;
    memories.surfaceWidth = width;
    memories.surfaceHeight = height;
    graphics.setScreenSize(width, height);
    Graphics.viewX = 0;
    Graphics.viewY = 0;
    Graphics.viewWidth = 480;
    Graphics.viewHeight = 320;
    // These convert screen pixels to the fixed 480x320 view. A 960x640 screen gives 0.5.
    Graphics.scaleX = (float) 480 / Graphics.screenWidth;
    Graphics.scaleY = (float) 320 / Graphics.screenHeight;
    try {
      if (this.adManager != null) {
        // This is cleared first so a thrown exception leaves no banner space reserved.
        Graphics.setBannerHeight(0);
        AdManager ads = this.adManager;
        if (ads.enabled && ads.loaded && ads.adState != 0 && ads.visible) {
          if (ads.adState >= 3) {
            ads.unlockAd();
            Graphics.setBannerHeight(0);
          } else {
            Graphics.setBannerHeight(this.hpCurrent);
          }
        }
        else Graphics.setBannerHeight(0);
      }
    }
    catch (Exception localException)
    {
    }
  }

  @Override
  public final void surfaceCreated(SurfaceHolder holder)
  {
    // The thread is static, so it is created only once across surface recreations.
    if (gameThread == null) {
      this.holder = getHolder();
      this.holder.addCallback(this);
      gameThread = new GameLoopThread(this);
    }
    // Setting mode 2 keeps later surfaceCreated calls from starting the same thread again.
    if (getMode() == 1) {
      gameThread.start();
      setMode(2);
    }
  }

  public final void startMove(int fromX, int fromY, int toX, int toY, int speed)
  {
    int[] arrayOfInt = new int[2];

    vX = toX;
    vY = toY;

    int mapX = tileX;
    int mapY = tileY;
    // The height is read at tileX/tileY, not at the target. A tile off the map, or one with height
    // 0 or 1, gives level 0.
    int level = ((mapX >= 0) && (mapY >= 0) && (mapX < Vars.mapWidth) && (mapY < Vars.mapHeight) ? Vars.heightMap[(Vars.rowOffsets[mapY] + mapX)] : (byte) 0) - 1;
    if (level < 0) {
      level = 0;
    }

    // raise the target by the height of the tile it stands on
    int destX = Vars.levelOffsetX * level + toX;
    vX = destX;
    int destY = toY - level * Vars.levelOffsetY;
    vY = destY;

    int width = Math.abs(destX - fromX);
    int height = Math.abs(destY - fromY);
    int stepX = 256;
    int stepY;
    int straightX;

    if (width == 0)
      stepY = 256;
    else {
      stepY = 0;
    }

    if (height == 0) {
      stepY = 0;
      straightX = 256;
    } else {
      straightX = 0;
    }

    // per-axis step in 8.8 fixed point, the longer axis gets 256
    if ((width > 0) && (height > 0))
    {
      int ratio;
      if (width > height)
      {
        // Here width is greater than height, so ratio is always above 256 and only the first
        // branch runs. Width 100 and height 50 give stepY 128.
        ratio = (width << 8) / height;
        if (ratio > 256) {
          stepY = (height << 8) / width;
        } else {
          stepX = ratio;
          stepY = 256;
        }
      }
      else
      {
        stepY = (height << 8) / width;
        if (stepY > 256) {
          ratio = (width << 8) / height;
          stepX = ratio;
          stepY = 256;
        }
      }
    }
    else
      stepX = straightX;

    if (destX < fromX)
      stepX = -stepX;

    if (destY < fromY)
      stepY = -stepY;

    arrayOfInt[0] = stepX;
    arrayOfInt[1] = stepY;
    // Moves that are mostly horizontal, with |stepY| under 128, get both steps doubled. For
    // example, width 100 and height 25 give 256,64, which becomes 512,128. A zero-length move also
    // ends up as 512,0.
    if (((stepX > 0) && (stepY > -128) && (stepY < 128)) || ((stepX < 0) && (stepY > -128) && (stepY < 128)))
    {
      arrayOfInt[0] = (stepX * 2);
      arrayOfInt[1] = (stepY * 2);
    }
    // Both speeds are 8.8 steps multiplied by speed. The start position is also kept in 8.8.
    this.currentSpeed = (arrayOfInt[0] * speed);
    this.currentGravity = (arrayOfInt[1] * speed);
    this.jumpDuration = (fromX << 8);
    this.jumpHeight = (fromY << 8);
  }
}
