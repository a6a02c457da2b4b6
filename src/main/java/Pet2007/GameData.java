/*
 * Holds the game's fixed numeric tables as static arrays and exposes most of them through
 * bounds-guarded lookups. Each get method indexes a private two-dimensional table by row and then
 * column. On a bad index it catches the exception, prints its stack trace and returns -13; no
 * entry in any of these tables equals -13, so that value alone marks a miss. The static
 * initializer, which runs after the table initializers above it, caches row counts in byte fields.
 * petLimits, dateFieldPeriods and symbols are public arrays read directly, with no guard.
 */
package Pet2007;

/**
 * 游戏数据配置类
 * 存储所有游戏内的数据表
 */
public final class GameData {
    // 游戏常量
    public static final byte[] petLimits = {3, 10};
    /**
     * petLimits and dateFieldPeriods are public constants used elsewhere.
     */
    public static final short[] dateFieldPeriods = {32767, 12, 28, 24, 60, 60};

    
    // 权重矩阵
    private static byte[][] weights = {
        {1, 1, 1, 1, 1, 1, 1},
        {1, 1, 2, -2, 1, 1, 0},
        {1, -2, 1, 2, 1, 0, 1},
        {1, 2, -2, 1, 0, 1, 1},
        {1, 1, 1, 2, 1, 2, -2},
        {1, 1, 2, 1, -2, 1, 2},
        {1, 2, 1, 1, 2, -2, 1}
    };
    
    // 基础属性表
    private static byte[][] stats = {
        {3, 40, 40, 50, 35, 45, 30},
        {3, 30, 40, 30, 30, 50, 45},
        {3, 60, 55, 50, 50, 65, 15},

        {1, 60, 40, 30, 50, 30, 30},
        {1, 40, 20, 30, 50, 25, 45},
        {1, 60, 60, 80, 35, 50, 15},

        {2, 40, 55, 40, 55, 20, 30},
        {2, 35, 40, 30, 60, 10, 45},
        {2, 55, 65, 40, 70, 30, 15},

        {4, 65, 75, 50, 60, 35, 15},
        {4, 70, 80, 60, 70, 50,  3},
        {5, 50, 70, 50, 70, 50, 15},
        {5, 60, 60, 50, 70, 90,  3},
        {6, 70, 45, 60, 50, 70, 15},
        {6, 90, 90, 60, 60, 60,  3}
    };

    // 尺寸表
    private static byte[][] sizes = {
        {12,  8, 10, 10},
        {12, 10,  8, 10},
        {12, 10, 10,  8},
                
         {8, 12, 10, 10},
        {10, 12,  8, 10},
        {10, 12, 10,  8},

         {8, 10, 12, 10},
        {10,  8, 12, 10},
        {10, 10, 12,  8},

         {8, 10, 10, 12},
        {10,  8, 10, 12},
        {10, 10,  8, 12}
    };

    // 事件表，每行第一个值为分组编号
    private static byte[][] events = {
        {0, 35,  95, 8, 0, 1, 0, -1},
        {0, 40, 100, 8, 0, 1, 1,  8},
        {0,  0,  55, 5, 1, 2, 4,  5},
        {0, 55,  95, 5, 0, 2, 1, 15},
        {0, -1, 100, 4, 0, 3, 5, 50},
        
        {3, 40, 100, 8, 0, 1, 1,  8},
        {3, 55, 100, 6, 0, 2, 1, 20},
        {3, 80,  95, 4, 0, 5, 1, 40},
        {3,  0,  75, 5, 1, 3, 4, 20},
        {3,  0,  60, 5, 2, 4, 4, 30},
        {3,100,  90, 3, 3, 6, 1, 50},
        {3,120,  70, 1, 0, 7, 1, 65},
        
        {1, 40, 100, 8, 0, 1, 1,  8},
        {1, 60, 100, 6, 0, 2, 1, 20},
        {1, 20,  70, 5, 4, 3, 4, 25},
        {1, 40, 100, 5, 5, 4, 3, 30},
        {1,100,  90, 3, 0, 5, 1, 50},
        {1, 80,  90, 3, 6, 6, 4, 60},
        {1,120,  70, 1, 0, 7, 1, 65},
        
        {2, 40, 100, 8, 0, 1, 1,  8},
        {2, 60, 100, 6, 0, 2, 1, 20},
        {2, 80,  95, 5, 0, 3, 1, 40},
        {2, 20,  70, 5, 4, 4, 4, 25},        
        {2,100,  90, 3, 0, 5, 1, 50},        
        {2,  0, 100, 5, 7, 6, 4, 40},
        {2,120,  70, 1, 0, 7, 1, 65},

        {4, 55, 100, 7, 0, 3, 1, 40},
        {4,  0,  60, 5, 2, 4, 4, 20},
        {4, 80, 100, 5, 3, 5, 1, 60},
        {4,  0, 100, 3, 7, 6, 4, 40},
        {4,125,  70, 2, 0, 7, 0, 10},
        {4, 80,  95, 1, 0, 7, 0,  9},
        {4,120,  70, 2, 0, 7, 1, 90},        

        {5,  0, 100, 7, 7, 3, 4, 20},
        {5,  0,  70, 5, 8, 4, 4, 40},
        {5, 80,  95, 4, 3, 5, 1, 60},
        {5,100, 100, 5, 0, 6, 0, 11},
        {5,125,  75, 3, 0, 7, 0, 12},
        {5, 40, 100, 5, 5, 2, 3, 30},        
        {5,120,  70, 1, 0, 7, 1, 90},                

        {6, 45, 100, 8, 5, 1, 3, 30},
        {6, 40, 100, 6, 9, 2, 4, 30},
        {6, 80,  95, 5, 0, 3, 1, 60},        
        {6,100,  90, 3, 0, 4, 0, 14},                
        {6, 60, 100, 5,10, 5, 0, 14},                        
        {6,120,  70, 3, 0, 6, 0, 13},
        {6,125,  70, 1, 0, 7, 0, 14}
    };    

    // 属性表
    private static byte[][] attributes = {
        {0, 0, 1, 5, 0, 0},
        {0, 0, 1, 1, 2, 3},
        {0, 1, 2, 2, 3, 5},
        {0, 0, 1, 2, 3, 0},
        {0, 0, 1, 2, 3, 0},
        {0, 0, 3, 2, 3, 0},
        {0, 0, 4, 3, 0, 0},

        {1, 1,18, 5, 0, 0},
        {1, 1,21, 5, 0, 0},

        {2, 1,19, 5, 0, 0},
        {2, 1,20, 5, 0, 0},

        {0, 0, 6, 6, 0, 0},
        {0, 0, 7, 5, 0, 0},
        {0, 0, 8, 5, 0, 0},
        {0, 0, 9, 6, 0, 0},

        {0, 2, 0, 7, 0, 0},
        {0, 2, 0, 7, 0, 0},
        {0, 2, 0, 7, 0, 0},
        {0, 2, 0, 7, 0, 0},
        {0, 2, 0, 1, 2, 3},
        {0, 2, 0, 1, 2, 3},                
        {0, 2, 0, 5, 0, 0},                        
        
        {0, 1, 2, 4, 0, 0},
        {0, 1,19, 4, 0, 0},
        {0, 1, 5, 4, 0, 0},
            
        {0, 0, 1, 4, 0, 0},
        {0, 0, 4, 4, 0, 0},
        {0, 0,10, 4, 0, 0},            
            
        {0, 1,20, 4, 0, 0},            
        {0, 1,18, 4, 0, 0},            
        {0, 1,21, 4, 0, 0},            

        {0, 3,11, 4, 0, 0},            
        {0, 3, 0, 4, 0, 0},            
            
        {0, 3,12, 1, 2, 3},
        {0, 3,11, 1, 2, 3},
            
        {0, 3,11, 2, 3, 0},
        {0, 3,13, 3, 0, 0},
        {0, 3, 0, 4, 0, 0},

        {0, 4,14, 2, 3, 0},
        {0, 4,14, 1, 2, 3},
        {0, 4,14, 2, 3, 0},
        {0, 4,14, 3, 0, 0},
        {0, 4,15, 2, 3, 0},

        {0, 3, 0, 2, 3, 0},
        {0, 3, 0, 2, 3, 0},
        {0, 3,16, 2, 3, 0},


        {0, 3, 0, 8, 0, 0},
        {0, 5, 0, 9, 0, 0},
        {0, 6, 0, 0, 0, 0},         
    };
    
    // 价格表
    private static short[][] costs = {
        {20, 200, 200},
        {50, 500, 500},
        {5, 500, 500},
        {100, 1000, 1000},
        {200, 1500, 1500},
        {0,700,700},
        {0,1000, 1000},
        {1, 200, 600},
        {1, 200, 600},
        {1, 600, 200},
        {1, 600, 200},
        {4, 50, 50},
        {1, 50, 50},
        {1, 50, 50},
        {0, 5000, 5000},

        {0, 200, 200},        
        {0, 700, 700},
        {0, 800, 800},
        
        {0, 10, 10},

        {0, 50, 50},        
        {0, 200, 200},
        {0, 50, 50},
        
        {10, 600, 600},
        {2, 1000, 1000},
        {33, 700, 700},
        {40, 1000, 1000},

        {0, 1500, 1500},
        {50, 3000, 3000},
        {2, 500, 500},
        {2,2000,2000},
        {2,500,500},

        {0, 1500,1500},
        {0, 10000,10000},
        {0, 2500,2500},

        {0,1200,1200},
        {12,2000,2000},
        {0,3000,3000},
        {0,2,2},

        {0,1000,1000},
        {1,1000,1000},
        {2,1000,1000},
        {6,1000,1000},
        
        {0, 3500, 1000},
        {0, 9999, 9999},        
        {0, 5000, 5000},
        {0, 1500, 1500},
        {0, 1500, 1500},

        {0, 100, 100},

        {0, 100, 100},        
    };
    
    // 字符表
    public static final char[] symbols = {
        '6',
        's',
        'l',
        'P',
        'w',
        '7',
        'L',
        'V',
        'A',
        'i',
        'E',
        'v',
        '8',
        '5',
        'S',
        'k',
        '2',
        'f',
        'c',
        'h',
        'K',
        'e',
        'Y',
        'p',
        'b',
        'z',
        't',
        'a',
        'H',
        'M',
        'D',
        'y',
        'Z',
        'R',
        '3',
        'g',
        'F',
        'q',
        'W',
        '1',
        'U',
        'T',
        'X',
        'N',
        'I',
        'u',
        'x',
        'd',
        '0',
        'm',
        'B',
        'o',
        'C',
        'G',
        'O',
        'r',
        '9',
        'J',
        'Q',
        'n',
        '4',
        'j'
    };
    
    // 布置表
    private static byte[][] placements = {
        {22, 2,19},
        
        {23, 7,20},
        {23, 8,20},
        {23, 9,20},
        {23,10,20},
        
        {24, 7,18},
        {24, 8,18},
        {24, 9,18},
        {24,10,18},

        {25,0,20},

        {26, 1, 3},    
        {27, 1,22},

        {28,15,21},    
        {28,16,21},
        {29,17,21},

        {30,11,19},
        {30,12,19},
        {30,13,19},

        {31,5,21},

        {32,6,14},            
    };
    
    // 颜色表，每行两个 RGB 颜色
    private static int[][] colors = {
        {8440257, 15197537},
        {6899539, 16499557},
        {4613746, 16707541},
        {8176316, 16707541},
        {1035980, 16710380},
        {6899539, 16499557},
        {8176316, 4194286},
        {14478591, 16777215}
    };

    // 读取布置表，越界时返回 -13
    public static byte getPlacement(int index, int value) {
        // placements has 20 rows of 3 columns. The first column rises from 22 to 32, and equal
        // values sit in adjacent rows; for example, 0-based rows 1 to 4 all start with 23. A
        // negative index or a column of 3 or more throws inside the try and yields -13.
        try {
            return placements[index][value];
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached only after a caught exception. The constant -13 fits each return type used here
        // (byte, short and int) without a cast.
        return -13;
    }

    // 读取颜色表，越界时返回 -13
    public static int getColor(int size, int color) {
        // colors has 8 rows of 2 ints, so getColor(7, 1) is the last valid cell and getColor(8, 0)
        // returns -13.
        try {
            return colors[size][color];
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -13;
    }

    // 获取属性
    public static byte getAttribute(int status, int attribute) {
        // attributes has 49 rows of 6 columns. The first column is 0 everywhere except 0-based
        // rows 7 to 10, which hold 1 or 2.
        try {
            return attributes[status][attribute];
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -13;
    }
    
    // 获取价格
    public static short getCost(int index, int value) {
        // costs is a short table, so entries such as 10000 fit where a byte table, capped at 127,
        // could not. It has 49 rows of 3 columns, and in most rows columns 1 and 2 hold the same
        // value.
        try {
            return costs[index][value];
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -13;
    }

    // 获取权重
    public static byte getWeight(int effect, int stat) {
        // weights is 7 by 7, matching the 7 columns of stats. Column 0 is 1 in every row, and rows
        // 1 to 6 each hold exactly one -2, so a negative result is only a miss when it is -13.
        try {
            return weights[effect][stat];
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -13;
    }
    
    // 读取尺寸表
    public static byte getSize(int evolution, int size) {
        // sizes has 12 rows of 4 columns. Every row holds one 12, one 8 and two 10s, summing to
        // 40. The rows come in threes, with the 12 in column 0, then 1, then 2, then 3.
        try {
            return sizes[evolution][size];
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -13;
    }

    // 读取基础属性表
    public static byte getStat(int index, int stat) {
        // stats has 15 rows of 7 columns. Its first column takes the values 1 to 6, the same set
        // that appears as event group numbers apart from 0.
        try {
            return stats[index][stat];
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -13;
    }

    // 读取事件表
    public static byte getEvent(int status, int effect) {
        // events has 47 rows of 8 columns, grouped by the first column. Rows of one group are
        // contiguous, in the order 0, 3, 1, 2, 4, 5, 6. Entries reach 125, near the byte limit of
        // 127, so a larger literal would not compile in this table.
        try {
            return events[status][effect];
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -13;
    }
    
    // 属性表行数减 2
    public static byte attributeLimit;
    // 尺寸表行数
    public static byte sizeCount;
    // 固定为 10
    public static byte friendRowLimit;
    // 布置数量
    public static byte placementCount;
    // 事件数量
    public static byte eventCount;

    // 基础属性表行数
    public static byte statCount;
    
    static {
        // Static initializers run in source order, so this block sees the filled arrays; placed
        // above them it would read null. Every length is below 128, so the byte casts keep the
        // value: 49 attribute rows give attributeLimit 47, and the other counts are sizeCount 12,
        // eventCount 47, statCount 15 and placementCount 20.
        attributeLimit = (byte)(attributes.length - 2);
        sizeCount = (byte)sizes.length;
        eventCount = (byte)events.length;
        statCount = (byte)stats.length;
        placementCount = (byte)placements.length;
        friendRowLimit = 10;
    }
}
