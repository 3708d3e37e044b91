import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.control.VolumeControl;

public final class GameScreen extends GameCanvas implements Runnable {

   private static int[] crcTable;
   private static int bufferLimit;
   private static int colorFormatCode;
   private static int chunkLength;
   private static boolean hasAlpha;
   private static byte[] paletteChunkType = "PLTE".getBytes();
   private static byte[] pngTrnsChunk = "tRNS".getBytes();
   private static byte[] endChunkType = "IEND".getBytes();
   private static byte[] IDATTag = "IDAT".getBytes();
   private static byte[] dataBuffer = new byte[200304+8];
   private static int frameWidth;
   private static int frameHeight;
   private static byte[] frameBuffer = new byte[200304+8];
   private static int pngOffsetX;
   private static int pngOffsetY;
   private static VolumeControl volumeControl;
   private static Font titleFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
   private static int jahreszeit;
   private static Graphics screenGraphics = null;
   private static int frameBudget;
   private static int frameDelta;
   private static int touchX;
   private static int touchY;
   private static int flags;
   private static int frameCount;
   private static int[] assetOffsets;
   private static int levelIndex;
   private static int currentLives;
   private static int score;
   private static int eicheBackOffset;
   private static String menuList[] = new String[12*7];
   private static boolean[] found = new boolean[20];
   private static Graphics graphics;
   private static ByteArrayOutputStream recordOut;
   private static DataOutputStream recordData;
   private static ByteArrayInputStream recordIn;
   private static DataInputStream recordInput;
   private static boolean hasSecondaryAction;
   private static boolean fading;
   private static int menuOffset;
   private static int cameraOffset;
   private static short glyphRuns[] = new short[5*16];
   private static int endX;
   private static int anchorX;
   private static int anchorY2;
   private static int gridSize;
   private static int currentColumn;
   private static int savedScoreA;
   private static int goodCount;
   private static int badCount;
   private static int savedScoreD;
   private static int maxWidth;
   private static int maxHeight;
   private static int maxDepth;
   private static int moveAnimation;
   private static int openCellAnimation;
   private static Animation[] animations;
   private static int animationCount;
   private static Actor[] actors;
   private static Cell[] actors2;
   private static int actorCount;
   private static int cellCount;
   private static int gridOriginX;
   private static int gridOriginY;
   private static int gridWidth;
   private static int gridHeight;
   private static int cellWidth;
   private static int cellHeight;
   private static int[] cloudX;
   private static int cloudTotal;
   private static int[] cloudY;
   private static int processCount;
   private static short[] hLineOffsetsA;
   private static short[] hLineOffsetsB;
   private static short[] spriteFrames;
   private static short[] spriteIds;
   private static int hLineCount;
   private static int iceLevel;
   private static int gridLeft;
   private static int gridRight;
   private static int gridTop;
   private static int grassLevel;
   private static int selectedDirection;
   private static boolean hasSelection;
   private static boolean[] cellFlags;
   private static int effectTimer;
   private static int effectCount;
   private static int effectDelay;
   private static int effectX;
   private static int effectY;
   private static int effectIndex;
   private static boolean cameraLocked;
   private static int difficulty;
   private static boolean muteAll;
   private static int menuPageCount;
   private static int chosenTile;
   private static int attackTimer;
   private static int actionTarget;

   private static int currentDimension()
   {
      switch (actionTarget)
      {
         case 0: return maxWidth;
         case 1: return maxHeight;
         case 2: return maxDepth;
      }
      return 0;
   }

   private static boolean isWithinLimit(int x, int y)
   {
      // Compares x with the limit that actionTarget selects.
      boolean r = x <= currentDimension();
      return r;
   }

   private static void saveState() {
      try {
         recordOut = new ByteArrayOutputStream ();
         recordData = new DataOutputStream (recordOut);
         recordData.writeShort (maxWidth);
         recordData.writeShort (maxHeight);
         recordData.writeShort (maxDepth);
         recordData.writeBoolean (cameraLocked);
         recordData.writeByte (difficulty);
         // writeByte keeps only the low 8 bits and readByte sign-extends, so these effect values
         // must stay within -128..127 to load back unchanged.
         recordData.writeByte (effectTimer);
         recordData.writeByte (effectCount);
         recordData.writeByte (effectX);
         recordData.writeByte (effectDelay);
         recordData.writeByte (effectY);
         recordData.writeByte (effectIndex);
         recordData.writeInt (savedScoreA);
         recordData.writeInt (goodCount);
         recordData.writeInt (badCount);
         recordData.writeInt (savedScoreD);
         recordData.writeBoolean (muteAll);
         for (int foundIndex=0; foundIndex<4; foundIndex++)
            recordData.writeBoolean (cellFlags[foundIndex]);
         byte recData[] = recordOut.toByteArray ();
         recordOut = null;
         recordData = null;
         // Any failure while building or writing the record is swallowed, so a failed save leaves
         // no trace.
         writeRecord ("foo", recData);
      } catch (Exception err) {;}
   }

   private static void loadState()
   {
      byte recData[];
      // Fields must be read in exactly the order saveState writes them. A short or damaged record
      // throws partway through, which leaves the fields read before that point updated and the
      // rest unchanged.
      if ((recData = readRecord ("foo")) != null)
      {
         try
         {
            recordIn = new ByteArrayInputStream (recData);
            recordInput = new DataInputStream (recordIn);
            maxWidth = recordInput.readShort ();
            maxHeight = recordInput.readShort ();
            maxDepth = recordInput.readShort ();
            cameraLocked = recordInput.readBoolean ();
            difficulty = recordInput.readByte ();
            effectTimer = recordInput.readByte();
            effectCount = recordInput.readByte();
            effectX = recordInput.readByte();
            effectDelay = recordInput.readByte();
            effectY = recordInput.readByte();
            effectIndex = recordInput.readByte();
            savedScoreA = recordInput.readInt ();
            goodCount = recordInput.readInt ();
            badCount = recordInput.readInt ();
            savedScoreD = recordInput.readInt();
            muteAll = recordInput.readBoolean ();
            for (int foundIndex=0; foundIndex<4; foundIndex++)
               cellFlags[foundIndex] = recordInput.readBoolean();
            recordIn = null;
            recordInput = null;
         } catch (Exception err) {;}
      }


      // Whatever the record held, each limit ends up at least 1, so currentDimension returns 1 or
      // more for targets 0 to 2.
      if (maxWidth <= 0) maxWidth = 1;
      if (maxHeight <= 0) maxHeight = 1;
      if (maxDepth <= 0) maxDepth = 1;
   }

   private static void resetActor (Actor actor)
   {
      clearActor(actor);
      actor.state = 1;
      actor.drawMode = 1;
   }

   private static void setActorTarget (Actor actor, int cellIndex)
   {
      actor.cell = cellIndex;
      actor.x = actors2[cellIndex].screenX;
      actor.y = actors2[cellIndex].screenY;
   }

   // Picks the neighbouring cell the actor should move to next, or -1 if none is reachable.
   private static int chooseNextCell (Actor actor)
   {
      computeCellCosts();
      int bestCell = -1;
      for (int direction = 0; direction < 6; direction++) {
         int neighborIndex;
         Cell neighbor;
         // A neighbour with state 1 is taken whenever it is seen, replacing any free cell found
         // earlier. Otherwise a free cell wins only if its distance is strictly smaller and it has
         // more than one route, or the current pick has none. Ties keep the earlier direction.
         if ((neighborIndex = neighborCell(actor.cell, direction, false)) >= 0 && ((neighbor = actors2[neighborIndex]).state == 1
               || isFreeCell(neighbor) && (bestCell == -1 || neighbor.distance < actors2[bestCell].distance
                     && (neighbor.pathCount > 1 || actors2[bestCell].pathCount == 0)))) {
            bestCell = neighborIndex;
         }
      }
      // Distance 666 is the mark computeCellCosts leaves on cells it never reached, so a neighbour
      // carrying it counts as no move.
      if (bestCell < 0 || actors2[bestCell].distance == 666) {
         bestCell = -1;
      }
      return bestCell;
   }

   private static void moveActorToCell (Actor actor, int cellIndex, boolean animate)
   {
      actor.cell = cellIndex;
      short targetX = actors2[cellIndex].screenX;
      // Actors stand 7 units below the cell centre on both the animated and the instant path.
      // setActorTarget places them at the centre without this offset.
      short targetY = (short)(actors2[cellIndex].screenY + 7);
      if (animate) {
         beginMove(actor, targetX, targetY, 350);
         // Entering a cell with state 1 plays openCellAnimation instead of moveAnimation.
         if (actors2[cellIndex].state != 1) {
            startActorAnimation(actor, moveAnimation);
            return;
         }
         startActorAnimation(actor, openCellAnimation);
      } else {
         actor.x = targetX;
         actor.y = targetY;
      }
   }

   static void clearActor (Actor actor)
   {
      actor.state = 0;
      actor.visible = true;
      actor.cell = 0;
      actor.animState = 0;
      actor.frameTimer = 0;
      actor.x = 0;
      actor.y = 0;
   }

   static void advanceActor (Actor actor)
   {
      if (actor.drawMode == 4) {
         stepAnimation(actor);
      }

      if (actor.moving == 1) {
         actor.moveTime += frameDelta;
         // Clamping moveTime stops the last step from passing the target when frameDelta jumps
         // beyond the end of the move.
         if (actor.moveTime >= actor.moveDuration) {
            actor.moveTime = actor.moveDuration;
            actor.moving = 0;
         }
         // Shift binds looser than addition, so the whole sum is scaled back from 10-bit fixed
         // point. Example: moving x from 10 to 45 over 350 gives velX = 35840 / 350 = 102. At
         // moveTime 175 the sum 10240 + 17850 = 28090 shifts down to 27.
         int actorX = actor.startX + actor.velX * actor.moveTime >> 10;
         int actorY = actor.startY + actor.velY * actor.moveTime >> 10;
         actor.x = (short)actorX;
         actor.y = (short)actorY;
      }

   }

   private static void startActorAnimation (Actor actor, int animationId)
   {
      actor.drawMode = 4;
      // The frame half of animState starts at 0. The id must stay below 32768 so the signed shift
      // back returns it unchanged.
      actor.animState = animationId << 16;
      int animationIndex = actor.animState >> 16;
      actor.animState &= ~0xffff;
      actor.frameTimer = animations[animationIndex].durations[0];
   }

   // Starts a linear move in 10-bit fixed point towards the target over moveDuration.
   private static void beginMove (Actor actor, int targetX, int targetY, int moveDuration)
   {
      int deltaX = targetX - actor.x;
      int deltaY = targetY - actor.y;
      actor.velX = (deltaX << 10) / moveDuration;
      actor.velY = (deltaY << 10) / moveDuration;
      actor.startX = actor.x << 10;
      actor.startY = actor.y << 10;
      actor.moveTime = 0;
      actor.moveDuration = moveDuration;
      actor.moving = 1;
   }

   private static boolean isMoveFinished (Actor actor)
   {
      boolean isDone;
      if (actor.moving == 0) {
         isDone = true;
      } else {
         isDone = false;
      }

      return isDone;
   }

   static void releaseActors ()
   {
      for (int animIndex = 0; animIndex < animationCount; ++animIndex) {
         animations[animIndex].frames = null;
         animations[animIndex].durations = null;
         animations[animIndex] = null;
      }

      animationCount = 0;
   }

   // animData: loop flag, anchor kind, then pairs of (frame, duration).
   private static short addAnimation (int animData[])
   {
      Animation animation;
      (animation = new Animation()).loops = (animData[0] != 0);
      int anchor = 0;
      // Anchor kinds other than 0 and 1 leave the anchor at 0.
      switch(animData[1])
      {
         case 0:
            anchor = Graphics.HCENTER | Graphics.VCENTER;
            break;
         case 1:
            anchor = Graphics.BOTTOM | Graphics.HCENTER;
            break;
      }
      animation.anchor = anchor;
      // An odd trailing entry is ignored. For example, {1, 0, 5, 100, 6, 120} gives frameCount 2,
      // with frames 5 and 6 and durations 100 and 120.
      short frameRange = (short)((animData.length - 2) >> 1);
      animation.frameCount = frameRange;
      animation.frames = new short[animation.frameCount];
      animation.durations = new short[animation.frameCount];
      for (int animIndex = 0; animIndex < animation.frameCount; ++animIndex) {
         animation.frames[animIndex] = (short)animData[2 + (animIndex << 1)];
         animation.durations[animIndex] = (short)animData[2 + (animIndex << 1) + 1];
      }

      animations[animationCount] = animation;
      return (short)(++animationCount - 1);
   }

   // animState holds the animation id in the upper 16 bits and the frame in the lower 16 bits.
   private static void stepAnimation (Actor actor)
   {
      actor.frameTimer -= frameDelta;
      if (actor.frameTimer <= 0) {
         int animationId = actor.animState >> 16;
         int animationFrame;
         if ((animationFrame = actor.animState & 0xffff) == animations[animationId].frameCount - 1) {
            // A non-looping animation holds its last frame with frameTimer 0, and this branch is
            // reached again on every later call.
            if (!animations[animationId].loops) {
               actor.frameTimer = 0;
               return;
            }

            animationFrame = 0;
         } else {
            ++animationFrame;
         }

         actor.animState &= ~0xffff;
         actor.animState |= animationFrame;
         // Adding to the timer, rather than assigning it, carries any overshoot into the next
         // frame so slow frames do not stretch the animation. Only one frame advances per call,
         // however long the overshoot.
         actor.frameTimer += animations[animationId].durations[animationFrame];
      }

   }

   private static void positionCell (Cell cell)
   {
      int offsetX = (cellWidth >> 1) + (cell.column * cellWidth);
      // Shifted cells sit half a cell lower. Example: with cellHeight 20 and row 2, offsetY is 60
      // when shifted and 50 when not.
      int offsetY = (cell.shifted?cellHeight:(cellHeight >> 1)) + (cell.row * cellHeight);
      cell.screenX = (short)(gridOriginX + offsetX);
      cell.screenY = (short)(gridOriginY + offsetY);
   }

   private static boolean isFreeCell (Cell cell)
   {
      boolean occupied = false;
      // The cell under actors[0] counts as occupied even when its state is 0, so the cost spread
      // in computeCellCosts does not pass through it.
      if (actors[0].cell == cell.index) {
         occupied = true;
      }

      if (cell.state == 0 && !occupied) {
         return true;
      } else {
         return false;
      }
   }

   private static boolean isOpenCell (Cell cell)
   {
      boolean avail;
      if (cell.state == 1) {
         avail = true;
      } else {
         avail = false;
      }

      return avail;
   }

   private static void initCells ()
   {
      gridOriginX = 0;
      gridOriginY = 0;
      actorCount = 0;
      // Room for five actors and 60 cells. The 60 matches columns 0 to 6: four even columns of 9
      // plus three odd columns of 8.
      actors = new Actor[5];
      cellCount = 60;
      actors2 = new Cell[cellCount];

      for (short cellIndex = 0; cellIndex < actors2.length; ++cellIndex) {
         actors2[cellIndex] = new Cell ();
      }

      cloudX = new int[50];
      cloudY = new int[50];
   }

   private static void registerActor (Actor actor)
   {
      actors[actorCount] = actor;
      ++actorCount;
   }

   // Index of the cell next to baseCellIndex in the given direction (0..5). Without wrap,
   // a step off the board gives -1; with wrap, it comes back in on the opposite edge.
   private static int neighborCell(int baseCellIndex, int direction, boolean wrap)
   {
      int neighborCellIndex = -1;
      int column = actors2[baseCellIndex].column;
      int row = actors2[baseCellIndex].row;
      boolean shifted = actors2[baseCellIndex].shifted;

      if (!wrap)
      {
         // Index arithmetic alone cannot detect these edges. For example, cell 51 (column 6, row
         // 0) plus 8 gives 59, which is a valid index at the bottom of the same column, so the
         // board edges are tested first. Unshifted cells have rows 0 to 8 and shifted cells rows 0
         // to 7.
         if (column == 0 && (direction == 5 || direction == 4)
               || column == 6 && (direction == 1 || direction == 2)
               || row == 0 && shifted && direction == 0
               || row == 7 && shifted && direction == 3
               || row == 0 && !shifted && (direction == 5 || direction == 0 || direction == 1)
               || row == 8 && !shifted && (direction == 4 || direction == 3 || direction == 2))
            return -1;
      }
      else
      {
         boolean isEdge = true;
         int wrapRow = -1, wrapColumn = -1;

         if (column == 0 && (direction == 5 || direction == 4))
         {
            wrapRow = row;
            wrapColumn = 6;
         }
         else if (column == 6 && (direction == 1 || direction == 2))
         {
            wrapRow = row;
            wrapColumn = 0;
         }
         else if (row == 0 && shifted && direction == 0)
         {
            wrapRow = 7;
            wrapColumn = column;
         }
         else if (row == 7 && shifted && direction == 3)
         {
            wrapRow = 0;
            wrapColumn = column;
         }
         else if (row == 0 && !shifted && (direction == 5 || direction == 0 || direction == 1))
         {
            wrapRow = 8;
            wrapColumn = column;
         }
         else if (row == 8 && !shifted && (direction == 4 || direction == 3 || direction == 2))
         {
            wrapRow = 0;
            wrapColumn = column;
         }
         else
            isEdge = false;

         if (isEdge)
         {
            // A wrapped step across an edge returns the cell on the opposite side directly, built
            // from its column and row, and skips the offset table below.
            return encodeCellCost(wrapColumn, wrapRow);
         }
      }

      // The offsets follow the 9/8 column layout. A step of 1 moves within a column, while 8 and 9
      // step into the neighbouring column. Example: cell 28 (column 3, row 2) plus 8 is 36, which
      // is column 4, row 2.
      switch (direction) {
         case 0:
            neighborCellIndex = baseCellIndex - 1;
            break;
         case 1:
            neighborCellIndex = baseCellIndex + 8;
            break;
         case 2:
            neighborCellIndex = baseCellIndex + 9;
            break;
         case 3:
            neighborCellIndex = baseCellIndex + 1;
            break;
         case 4:
            neighborCellIndex = baseCellIndex - 8;
            break;
         case 5:
            neighborCellIndex = baseCellIndex - 9;
            break;
      }

      if (wrap) {
         if (neighborCellIndex < 0)
            neighborCellIndex += cellCount;
         if (neighborCellIndex >= cellCount)
            neighborCellIndex -= cellCount;
      } else if (neighborCellIndex < 0 || neighborCellIndex >= cellCount) {
         neighborCellIndex = -1;
      }

      return neighborCellIndex;
   }

   private static void enqueueCell (int cellIndex)
   {
      cloudX[cloudTotal] = cellIndex;
      ++cloudTotal;
   }

   // Breadth-first spread from every cell with state 1: distance is the step count to the
   // nearest such cell, pathCount grows with the number of routes reaching a cell.
   private static void computeCellCosts()
   {
      cloudTotal = 0;
      processCount = 0;

      for (int queueIndex = 0; queueIndex < cellCount; ++queueIndex) {
         actors2[queueIndex].queued = false;
         if (actors2[queueIndex].state == 1) {
            actors2[queueIndex].distance = 0;
            // Seeds start at 2 so their neighbours get counted. Only cells whose pathCount is
            // above 1 pass increments on.
            actors2[queueIndex].pathCount = 2;
            enqueueCell(queueIndex);
         } else {
            actors2[queueIndex].distance = 666;
            actors2[queueIndex].pathCount = 0;
         }
      }

      while (cloudTotal > 0) {
         processCount = cloudTotal;

         // The current level is copied into cloudY so that enqueueCell can refill cloudX with the
         // next level while this one is processed.
         for (int queueIndex = 0; queueIndex < cloudTotal; ++queueIndex) {
            cloudY[queueIndex] = cloudX[queueIndex];
         }

         cloudTotal = 0;

         for (int queueIndex = 0; queueIndex < processCount; ++queueIndex) {
            Cell sourceCell;
            if ((sourceCell = actors2[cloudY[queueIndex]]).distance != 666) {

               for (int dir = 0; dir < 6; ++dir) {
                  int neighborIndex;
                  if ((neighborIndex = neighborCell(sourceCell.index, dir, false)) >= 0) {
                     if (actors2[neighborIndex].distance > sourceCell.distance + 1) {
                        actors2[neighborIndex].distance = sourceCell.distance + 1;
                     }

                     if (sourceCell.pathCount > 1) {
                        ++actors2[neighborIndex].pathCount;
                     }

                     // Only free cells are queued, so the spread walks through free cells alone,
                     // though any neighbour can still receive a distance. The queued flag keeps a
                     // cell from entering twice. Seeds are never free, so they are not queued
                     // again.
                     if (isFreeCell(actors2[neighborIndex]) && !actors2[neighborIndex].queued) {
                        enqueueCell(neighborIndex);
                        actors2[neighborIndex].queued = true;
                     }
                  }
               }
            }
         }
      }

   }

   // Columns come in pairs of 17 cells: 9 in the even column, 8 in the odd one.
   private static int encodeCellCost (int column, int row)
   {
      int pairIndex = column >> 1;

      int isOddColumn = 0;
      if ((column & 1) != 0) {
         isOddColumn = 1;
      }

      int encodedCost = pairIndex * 17 + (isOddColumn != 0?9:0) + row;
      return encodedCost;
   }

   private static void drawScene ()
   {
      int backgroundFrame = 81;
      switch (currentState())
      {
         case 0: backgroundFrame = 109; break;
         case 1: backgroundFrame = 81;  break;
         case 2: backgroundFrame = 95;  break;
      }
      drawFrame(backgroundFrame, 0, 0, 20, 0);

      int baseIndex = 77;
      // Each corner frame sits directly before its base frame: 76 and 77, 90 and 91, 104 and 105.
      int cornerFrame = 76;
      switch (currentState())
      {
         case 0: baseIndex = 105; cornerFrame = 104; break;
         case 1: baseIndex = 77;  cornerFrame = 76;  break;
         case 2: baseIndex = 91;  cornerFrame = 90;  break;
      }

      // For a non-negative grid height, iceLevel is at least 0, so the divisor is at least 1.
      // Example: a height of 260 gives iceLevel 5 and a spacing of 260 / 6 = 43.
      int spacing = (grassLevel - gridTop) / (iceLevel + 1);
      for (int hLineIndex = 1; hLineIndex <= iceLevel; ++hLineIndex) {
         int yOffset = gridTop + hLineIndex * spacing;
         drawFrame(baseIndex + spriteIds[hLineIndex - 1], gridRight, yOffset, 6, 0);
         drawFrame(baseIndex + spriteFrames[hLineIndex - 1], gridLeft, yOffset, 10, 4);
      }

      int columnSpacing = (gridRight - gridLeft) / (hLineCount + 1);
      for (int vLineIndex = 1; vLineIndex <= hLineCount; ++vLineIndex) {
         int xOffset = gridLeft + vLineIndex * columnSpacing;
         drawFrame(baseIndex + hLineOffsetsA[vLineIndex - 1], xOffset, gridTop, 33, 3);
         drawFrame(baseIndex + hLineOffsetsB[vLineIndex - 1], xOffset, grassLevel, 17, 1);
      }

      drawFrame(cornerFrame, gridRight, gridTop, 3, 0);
      drawFrame(cornerFrame, gridLeft, gridTop, 3, 4);
      drawFrame(cornerFrame, gridRight, grassLevel, 3, 5);
      drawFrame(cornerFrame, gridLeft, grassLevel, 3, 6);

      for (int cellIndex2 = 0; cellIndex2 < actors2.length; ++cellIndex2)
      {
         Cell currCell = actors2[cellIndex2];
         int drawgIcon = currCell.useAltIcon?currCell.altIcon:currCell.baseIcon;

         drawFrame(drawgIcon, (int)currCell.screenX, (int)currCell.screenY, 3, 0);

         if (currCell.overlayIcon >= 0)
         {
            int uY = 0;
            // The lift applies only to the chosen tile on menu page 6. Everywhere else,
            // short-circuiting leaves uY at 0. The formula gives 0.32 per unit: attackTimer 1000
            // yields 224, and values below 300 are held at 0.
            if (cellIndex2 == chosenTile && menuPageCount == 6 && (uY = (attackTimer - 300) * 224 / 7 / 100) < 0)
               uY = 0;
            drawFrame(currCell.overlayIcon, currCell.screenX, currCell.screenY - uY, 3, 0);
         }
      }

      for (int actorIndex = 0; actorIndex < actorCount; ++actorIndex)
      {
         if (actors[actorIndex].visible && actors[actorIndex].drawMode != 1)
            drawElement(actors[actorIndex].x, actors[actorIndex].y, actors[actorIndex].drawMode, actors[actorIndex].animState, actors[actorIndex].frameTimer);
         else if (actors[actorIndex].visible && actors[actorIndex].drawMode == 1)
         {
            // Actors in drawMode 1 are drawn only at index 1. Others in that mode draw nothing
            // here.
            if (actorIndex == 1)
            {
               // Bobbing offset that rises and falls over 800 time units.
               int yOffsetB;
               // frameBudget % 800 * 28 / 800 runs from 0 to 27. Values above 14 are mirrored, so
               // the offset climbs to 14 and falls back. Example: frameBudget 600 gives 21, which
               // is mirrored to 7.
               if ((yOffsetB = frameBudget % 800 * 28 / 800) > 14)
                  yOffsetB = 28 - yOffsetB;
               drawFrame(39, actors[1].x, actors[1].y - yOffsetB, 33, 0);
               int currentCell = actors[1].cell;
               if (isFreeCell(actors2[currentCell]))
               {
                  int blink = 0;
                  // The blink frame is shown while the bob offset is below 7.
                  if (yOffsetB < 7)
                     blink = 1;
                  drawFrame(blink + 42, (int)actors[1].x, (int)actors[1].y, 17, 0);
               }
            }
         }
      }

      int targetCell;
      if (hasSelection && (targetCell = neighborCell(actors[0].cell, selectedDirection, false)) >= 0) {
         short toolX = actors2[targetCell].screenX;
         int toolY = actors2[targetCell].screenY;
         int toolFrame = -1;
         int toolAnchor = -1;
         int toolTransform = 0;
         switch (selectedDirection)
         {
            case 0: toolFrame = 40;
                    toolAnchor = 17;
                    toolY -= 7;
                    break;
            case 1: toolFrame = 41;
                    toolAnchor = 24;
                    break;
            case 2: toolTransform = 5;
                    toolFrame = 41;
                    toolAnchor = 40;
                    break;
            case 3: toolTransform = 5;
                    toolFrame = 40;
                    toolAnchor = 33;
                    break;
            case 4: toolTransform = 6;
                    toolFrame = 41;
                    toolAnchor = 36;
                    break;
            case 5: toolTransform = 4;
                    toolFrame = 41;
                    toolAnchor = 20;
                    break;
         }

         drawFrame(toolFrame, toolX, toolY, toolAnchor, toolTransform);
      }

      switch (menuPageCount)
      {
         case 0:
         case 1:
         case 2:
         case 3:
         case 7:
         case 8:
         case 11:
         case 12:
         case 13:
         case 14:
         {
            // When there is a secondary action and no fade in progress, the menu overlay is
            // skipped.
            if (!fading && hasSecondaryAction)
               break;
            drawBackgroundTiles();
            flushScreen(true);
            graphics.setColor(0xffffff);
            // cameraOffset is held in 10-bit fixed point, and the shift converts it to whole
            // units.
            drawText(gridSize, anchorX, anchorY2, cameraOffset >> 10);
            boolean drawLeft = false;
            if (currentColumn > 0 || cameraOffset > 0)
               drawLeft = true;

            boolean drawRight = false;
            if (currentColumn < endX - 1)
               drawRight = true;

            drawScrollArrows(drawLeft, drawRight);
            drawOptionLabels(31, -1);
            int index = -1;
            if (menuPageCount == 1 && difficulty == 0)
            {
               switch (currentState())
               {
                  case 0: index=28; break;
                  case 1: index=29; break;
                  case 2: index=30; break;
               }
            } else if (menuPageCount == 0)
            {
               index=22;
            } else if (menuPageCount == 3 || menuPageCount == 8)
            {
               index=79;
            }
            int arrIndex = index;
            if (index >= 0)
            {
               String str = menuList[arrIndex];
               getFontHeight(1024);
               drawString(1024, str, 120, 27, 17);
            }
            break;
         }
         default:
            break;
      }

      if (fading || !hasSecondaryAction)
         drawOptionLabels(-1, 32);
   }

   private static void drawElement (int xPos, int yPos, short elementType, int elementData, int drawFlags)
   {
      switch (elementType)
      {
         case 0:
         {
            // elementData packs the width in the high 16 bits and the height in the low 16. For
            // this kind, drawFlags is the colour.
            int width  = elementData >> 16;
            int height = elementData & 0xffff;
            graphics.setColor(drawFlags);
            graphics.drawRect(xPos-(width >> 1), yPos-(height >> 1), width, height);
            return;
         }
         case 2:  return;
         case 3:  drawFrame(elementData, xPos, yPos, drawFlags, 0);
                  return;
         case 4:
         {
            int animationIndex = elementData >> 16;
            short animationFrame = animations[animationIndex].frames[elementData & 0xffff];
            int frameFlags = animations[animationIndex].anchor;
            // A negative frame entry draws nothing, so an animation can contain blank frames.
            if (animationFrame >= 0)
               drawFrame(animationFrame, xPos, yPos, frameFlags, 0);
            break;
         }
         default:
            break;
      }
   }

   private static void initGrid()
   {
      gridLeft = gridOriginX;
      gridRight = gridOriginX + gridWidth;
      gridTop = gridOriginY;
      grassLevel = gridOriginY + gridHeight;
      int gridHeight3 = grassLevel - gridTop;
      int gridWidth3 = gridRight - gridLeft;
      // There is one decoration per full 52 units. A width of 240 gives hLineCount 4, and a
      // remainder under 52 adds none.
      iceLevel = gridHeight3 / 52;
      hLineCount = gridWidth3 / 52;
      hLineOffsetsA = new short[hLineCount];
      hLineOffsetsB = new short[hLineCount];
      spriteFrames = new short[iceLevel];
      spriteIds = new short[iceLevel];

      for (int rowCount = 0; rowCount < hLineCount; ++rowCount) {
         // drawScene adds these values to baseIndex, so they select among the frames stored after
         // each base frame.
         hLineOffsetsA[rowCount] = (short)(randomPositive() % 4);
         hLineOffsetsB[rowCount] = (short)(randomPositive() % 4);
      }

      for (int rowCount = 0; rowCount < iceLevel; ++rowCount) {
         spriteFrames[rowCount] = (short)(randomPositive() % 4);
         spriteIds[rowCount] = (short)(randomPositive() % 4);
      }

   }

   private static void randomizeStart ()
   {
      byte startRange = 5;
      // Gives a sound event of 5 to 8 in state 0 and 9 to 12 otherwise, assuming a non-negative
      // random value.
      if (currentState() != 0) startRange=9;
      setRandomStart(startRange, 4);
   }

   private static void setRandomStart(int minimum, int range)
   {
      int fullSum = minimum + (randomPositive() % range);
      playSoundEvent (fullSum, 1);
   }
}
