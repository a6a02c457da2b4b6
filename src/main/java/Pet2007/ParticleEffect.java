/*
 * Animates 50 rain streaks or snowflakes: update moves them and paint draws them, and both
 * dispatch on mode (0 rain, 1 snow). Positions live in static arrays, so all instances share them,
 * and each new instance reseeds all 50 points. Particles fall into three index bands that differ
 * in colour, size or fall speed. Anything that leaves the screen respawns just above the top at a
 * new x, with randomness drawn from the host GameState.
 */
package Pet2007;

import javax.microedition.lcdui.Graphics;

/**
 * 粒子效果类，用于天气等视觉效果
 */
public final class ParticleEffect {
    private GameState host;
    
    // 粒子位置
    public static final int[] xs = new int[50];    
    /**
     * final fixes only the array references. The contents change every frame, and rain uses bands
     * 0-9, 10-29 and 30-49, while snow uses 0-9, 10-24 and 25-49 of the same 50 slots.
     */
    public static final int[] ys = new int[50];
    
    // 降雨时纵向位移的倍数
    private byte speed = 3;
    
    // 动画模式：0 为降雨，1 为降雪
    private int mode = 0;
    
    // 降雪时每帧的水平漂移量
    public int drift;
    
    /**
     * 构造函数
     */
    public ParticleEffect(GameState host, int effectType) {
        this.host = host;
        
        // 初始化粒子位置
        for (int i = 0; i < 50; i++) {
            xs[i] = randomRange(0, PetCanvas.screenWidth);
            ys[i] = randomRange(0, PetCanvas.screenHeight);
        }
        
        // 初始化变量
        drift = host.nextRandom(6); // 降水偏移量
        // drift is fixed for the instance's life. A mode outside 0 and 1 is replaced by a pick
        // from host.nextRandom(2), and paint and update ignore any other value.
        mode = effectType;
        
        // 模式值不合法时随机选择一种
        if (mode < 0 || mode > 1) mode = host.nextRandom(2);
    }
    
    /**
     * 随机数生成（从范围内获取随机值）
     */
    private int randomRange(int min, int max) {
        // 使用GameState的随机数生成
        int r = 5 + host.nextRandom(1000);
        // Folds r into min..max inclusive, provided max >= min. For example, randomRange(1, 3)
        // with r = 7 gives 1 + 7 % 3 = 2.
        return min + (r % (max - min + 1));
    }
    
    /**
     * 绘制粒子效果
     */
    public final void paint(Graphics g) {
        // 设置裁剪区域
        g.setClip(
            host.viewRect[0],
            host.viewRect[1],
            host.viewRect[2] - host.viewRect[0],
            host.viewRect[3] - host.viewRect[1]
        );
        
        // 根据模式绘制不同效果
        switch (mode) {
            // The clip set above reads viewRect as left, top, right and bottom, and it stays on
            // the Graphics after paint returns.
            case 0:
                // 降雨效果
                paintStreaks(g);
                break;
                
            case 1:
                // 降雪效果
                paintFlakes(g);
                break;
        }
    }
    
    /**
     * 绘制降雨效果
     */
    private void paintStreaks(Graphics g) {
        g.setColor(0xd3d3d3);
        for (int i = 0; i < 10; i++) {
            // Each streak is drawn 3 pixels across and 9 down (speed 3 times 3), the same 1:3
            // slope as its per-update motion of 5 across and 15 down.
            g.drawLine(xs[i], ys[i], xs[i] + 3, ys[i] + speed * 3);
        }
        
        g.setColor(0xf2f2f2);
        for (int i = 10; i < 30; i++) {
            g.drawLine(xs[i], ys[i], xs[i] + 3, ys[i] + speed * 3);
        }
        
        g.setColor(0xffffff);
        for (int i = 30; i < 50; i++) {
            g.drawLine(xs[i], ys[i], xs[i] + 3, ys[i] + speed * 3);
        }
    }
    
    /**
     * 绘制降雪效果
     */
    private static void paintFlakes(Graphics g) {
        g.setColor(208, 208, 208);
        for (int i = 0; i < 10; i++) {
            // The first two bands are 1-pixel dots and the last band is 3-pixel discs. The method
            // can be static because it reads only the static arrays.
            g.fillArc(xs[i], ys[i], 1, 1, 0, 360);
        }
        
        g.setColor(255, 255, 255);
        for (int i = 10; i < 25; i++) {
            g.fillArc(xs[i], ys[i], 1, 1, 0, 360);
        }
        for (int i = 25; i < 50; i++) {
            g.fillArc(xs[i], ys[i], 3, 3, 0, 360);
        }
    }
    
    /**
     * 更新粒子位置
     */
    public final void update() {
        switch (mode) {
            case 0:
                // 降雨效果
                updateStreaks();
                break;
                
            case 1:
                // 降雪效果
                updateFlakes();
                break;
        }
    }
    
    /**
     * 更新降雨效果
     */
    private void updateStreaks() {
        // 更新第一组粒子
        for (int i = 0; i < 10; i++) {
            xs[i] += 5;        
            ys[i] += 5 * speed;
            // Rain is recycled once it passes the right edge or the bottom.
            if (xs[i] > PetCanvas.screenWidth || ys[i] > PetCanvas.screenHeight) {
                // A streak drifts one pixel right for every three it falls, so one respawned at x
                // = -screenHeight/3 reaches about x = 0 as it hits the bottom. This keeps the left
                // side of the screen filled too.
                xs[i] = randomRange(-PetCanvas.screenHeight / 3, PetCanvas.screenWidth);
                ys[i] = -4;
            }
        }
        
        // 更新第二组粒子
        for (int i = 10; i < 30; i++) {
            xs[i] += 5;        
            ys[i] += 5 * speed;
            if (xs[i] > PetCanvas.screenWidth || ys[i] > PetCanvas.screenHeight) {
                xs[i] = randomRange(-PetCanvas.screenHeight / 3, PetCanvas.screenWidth);
                ys[i] = -4;
            }
        }
        
        // 更新第三组粒子
        for (int i = 30; i < 50; i++) {
            xs[i] += 5;        
            ys[i] += 5 * speed;
            if (xs[i] > PetCanvas.screenWidth || ys[i] > PetCanvas.screenHeight) {
                xs[i] = randomRange(-PetCanvas.screenHeight / 3, PetCanvas.screenWidth);
                ys[i] = -4;
            }
        }
    }
    
    /**
     * 更新降雪效果
     */
    private void updateFlakes() {
        // 更新第一组粒子
        for (int i = 0; i < 10; i++) {
            // nudge is 1, 2 or 3. A value of 1 nudges the flake left, 2 nudges it right and 3 leaves
            // only the drift.
            int nudge = randomRange(1, 3);
            
            // Nudge 1 steps one pixel left and nudge 2 steps one right. The wrap to the other edge
            // happens only when the nudge points past that edge, so a flake beyond the right edge
            // stays off-screen until a nudge-2 frame moves it to x 1 to 3.
            xs[i] += drift;
            if (nudge == 1) {
                if (xs[i] > -2) {
                    xs[i]--;
                } else {
                    xs[i] = PetCanvas.screenWidth - randomRange(1, 3);
                }
            }
            if (nudge == 2) {
                if (xs[i] < PetCanvas.screenWidth) {
                    xs[i]++;
                } else {
                    xs[i] = randomRange(1, 3);
                }
            }
            // The bands fall 1, 2 and 3 pixels per update. A flake below the bottom restarts at y
            // = -4 with a fresh x.
            ys[i]++;
            if (ys[i] > PetCanvas.screenHeight) {
                xs[i] = randomRange(0, PetCanvas.screenWidth);
                ys[i] = -4;
            }
        }
        
        // 更新第二组粒子
        for (int i = 10; i < 25; i++) {
            int nudge = randomRange(1, 3);
            
            xs[i] += drift;
            if (nudge == 1) {
                if (xs[i] > -2) {
                    xs[i]--;
                } else {
                    xs[i] = PetCanvas.screenWidth - randomRange(1, 3);
                }
            }
            if (nudge == 2) {
                if (xs[i] < PetCanvas.screenWidth) {
                    xs[i]++;
                } else {
                    xs[i] = randomRange(1, 3);
                }
            }
            ys[i] += 2;
            if (ys[i] > PetCanvas.screenHeight) {
                xs[i] = randomRange(0, PetCanvas.screenWidth);
                ys[i] = -4;
            }
        }
        
        // 更新第三组粒子
        for (int i = 25; i < 50; i++) {
            int nudge = randomRange(1, 3);
            
            xs[i] += drift;
            if (nudge == 1) {
                if (xs[i] > -2) {
                    // The large flakes sway 2 pixels per nudge instead of 1.
                    xs[i] -= 2;
                } else {
                    xs[i] = PetCanvas.screenWidth - randomRange(1, 3);
                }
            }
            if (nudge == 2) {
                if (xs[i] < PetCanvas.screenWidth) {
                    xs[i] += 2;
                } else {
                    xs[i] = randomRange(1, 3);
                }
            }
            ys[i] += 3;
            if (ys[i] > PetCanvas.screenHeight) {
                xs[i] = randomRange(0, PetCanvas.screenWidth);
                ys[i] = -4;
            }
        }
    }
}
