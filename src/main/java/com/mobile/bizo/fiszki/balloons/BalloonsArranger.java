/*
 * Picks a start column, start height and speed for a balloon so that it does not rise faster than
 * a speed derived from the balloons already in its path. It snapshots every unavailable balloon
 * into a set sorted by left edge, then tries ten evenly spaced columns beginning at a random one.
 * For each column it finds the overlapping balloons, the largest bottom among them and the lowest
 * speed findMaxSpeed allows. The first column that allows the requested speed wins; otherwise the
 * column that allowed the highest speed is used.
 */
package com.mobile.bizo.fiszki.balloons;

import android.graphics.RectF;

import com.mobile.bizo.fiszki.balloons.Balloon.BalloonInfo;

import java.util.Comparator;
import java.util.List;
import java.util.Random;
import java.util.TreeSet;

public class BalloonsArranger {
    
    private List<List<Balloon>> balloonsByColor;
    private RectF balloonsAreaRect;
    private Random random;
    
    public BalloonsArranger(List<List<Balloon>> balloonsByColor, RectF balloonsArea) {
        this.balloonsByColor = balloonsByColor;
        this.balloonsAreaRect = balloonsArea;
        random = new Random();
    }
    
    public void setBalloonStartParams(final Balloon balloon, float minSpeed) {
        BalloonInfosWithMaxWidth balloonsInfosWithMaxWidth = getBalloonsInfos(balloon);
        final TreeSet<BalloonInfo> balloonsInfos = balloonsInfosWithMaxWidth.balloonsInfos;
        float maxWidth = balloonsInfosWithMaxWidth.maxBalloonWidth;

        int divisions = 10;
        float search;
        float searchStart;
        // Columns span the area width minus the balloon's width; with a 700-pixel range the step
        // is 70, and with left at 0 and a random start of 3 the tries run 210, 280, ..., 630, then
        // wrap to 0, 70, 140.
        float searchStep = (balloonsAreaRect.right - balloon.getWidth() - balloonsAreaRect.left) / divisions;
        float bestMaxSpeed = 0;
        float bestX = balloonsAreaRect.left;
        float bestY = balloonsAreaRect.bottom;

        searchStart = balloonsAreaRect.left + random.nextInt(divisions) * searchStep;
        
        for (int i = 0; i < divisions; i++) {
            search = balloonsAreaRect.left + (searchStart + i * searchStep) % (balloonsAreaRect.right - balloon.getWidth() - balloonsAreaRect.left);
            
            float maxY = balloonsAreaRect.bottom;
            
            BalloonInfo balloonUnderInfo = new BalloonInfo(new RectF(search - 1, Float.NEGATIVE_INFINITY, search + 1, 0));
            // Starts one above the requested speed so a column with no balloons in it passes the
            // check below.
            float maxSpeed = minSpeed + 1;
            // The probe sorts just before balloons whose left edge is about at the column, so this
            // walks right through every balloon whose left edge lies within the new balloon's
            // width.
            while ((balloonUnderInfo = balloonsInfos.higher(balloonUnderInfo)) != null && balloonUnderInfo.pos.left <= search + balloon.getWidth()) {
                maxSpeed = Math.min(maxSpeed, findMaxSpeed(balloon, balloonUnderInfo));
                // The new balloon starts at the largest bottom among these balloons, never above
                // the area's bottom.
                maxY = Math.max(maxY, balloonUnderInfo.pos.bottom);
            }
            
            BalloonInfo balloonOverPos = new BalloonInfo(new RectF(search + 1, Float.NEGATIVE_INFINITY, search + 2, 0));
            // Walks left from the column and stops once a left edge is more than the widest
            // balloon's width away, since no balloon beyond that can reach the column; only
            // balloons whose right edge passes the column count.
            while ((balloonOverPos = balloonsInfos.lower(balloonOverPos)) != null && balloonOverPos.pos.left + maxWidth >= search) {
                if (balloonOverPos.pos.right > search) {
                    maxSpeed = Math.min(maxSpeed, findMaxSpeed(balloon, balloonOverPos));
                    maxY = Math.max(maxY, balloonOverPos.pos.bottom);
                }
            }
            
            // The first acceptable column is taken at the requested speed, not at the higher speed
            // it allows.
            if (maxSpeed >= minSpeed) {
                balloon.setStartParams(search, maxY, balloonsAreaRect.top - balloon.getHeight(), minSpeed);
                return;
            }
            
            if (maxSpeed > bestMaxSpeed) {
                bestMaxSpeed = maxSpeed;
                bestX = search;
                bestY = maxY;
            }
        }
        
        // No column allowed the requested speed, so the column that allowed the highest speed is
        // used, with that lower speed.
        balloon.setStartParams(bestX, bestY, balloonsAreaRect.top - balloon.getHeight(), bestMaxSpeed);
    }

    private BalloonInfosWithMaxWidth getBalloonsInfos(final Balloon balloon) {
        // Ordered by left edge, then allowed speed, then right edge, then larger bottom and larger
        // top first. Entries equal on all five collapse into one, which leaves the min and max
        // taken over them unchanged.
        TreeSet<BalloonInfo> balloonsInfos = new TreeSet<>(new Comparator<BalloonInfo>() {
            @Override
            public int compare(BalloonInfo o1, BalloonInfo o2) {
                int left = Float.compare(o1.pos.left, o2.pos.left);
                if (left != 0) {
                    return left;
                }
                float speed1 = findMaxSpeed(balloon, o1);
                float speed2 = findMaxSpeed(balloon, o2);
                int speed = Float.compare(speed1, speed2);
                if (speed != 0) {
                    return speed;
                }
                int right = Float.compare(o1.pos.right, o2.pos.right);
                if (right != 0) {
                    return right;
                }
                int bottom = Float.compare(o2.pos.bottom, o1.pos.bottom);
                if (bottom != 0) {
                    return bottom;
                }
                return Float.compare(o2.pos.top, o1.pos.top);
            }
        });
        
        float maxWidth = 0;
        for (int i = 0; i < balloonsByColor.size(); i++) {
            for (int j = 0; j < balloonsByColor.get(i).size(); j++) {
                Balloon balloonOnScreen = balloonsByColor.get(i).get(j);
                // Only balloons that are claimed or in flight block columns; parked ones are
                // ignored.
                if (!balloonOnScreen.isAvailable()) {
                    balloonsInfos.add(balloonOnScreen.getBalloonInfo());
                    maxWidth = Math.max(maxWidth, balloonOnScreen.getWidth());
                }
            }
        }
        
        return new BalloonInfosWithMaxWidth(balloonsInfos, maxWidth);
    }
    
    private float findMaxSpeed(Balloon startingBalloon, BalloonInfo pos) {
        // This is the time for the other balloon's bottom edge to reach the area top, floored at
        // 0.1 s. With an area from 0 to 800 and a balloon whose bottom is at 400 moving at 100 per
        // second, that is 4 s, giving a speed of 800 / 4 * 0.95 = 190, floored at 10.
        float minTime = Math.max(0.1f, (pos.pos.bottom - balloonsAreaRect.top) / pos.getSpeedY());

        return Math.max(10f, (balloonsAreaRect.bottom - balloonsAreaRect.top) / minTime * 0.95f);
    }

    private class BalloonInfosWithMaxWidth {
        final TreeSet<BalloonInfo> balloonsInfos;
        final float maxBalloonWidth;

        public BalloonInfosWithMaxWidth(TreeSet<BalloonInfo> balloonsInfos, float maxBalloonWidth) {
            this.balloonsInfos = balloonsInfos;
            this.maxBalloonWidth = maxBalloonWidth;
        }
    }
}
