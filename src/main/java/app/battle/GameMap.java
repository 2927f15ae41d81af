/*
 * Keeps one shared 20-row by 30-column grid of BattleGridCell objects and converts between grid,
 * world, layout and screen coordinates using MapCameraController's bounds, step sizes and tile
 * sizes. The build rules live here: isBuildable and getElevatorSpan derive an allowed rectangle
 * from GameState.level, rank and seasonCount, canPlace and checkBuildCell test placement and
 * removal, and placeLine, setupElevator and initLevel write cells and then refresh edge bits
 * through updateCellFlags and reachability through refreshReach. Each frame drawScene paints
 * ground, sky and side backgrounds, then calls drawFloors, which gives every visible cell a screen
 * position and its ready flag, and then draws the cells that have that flag. drawCells and
 * drawHeader add overlays afterwards and read the same per-frame positions. loadState must read
 * exactly what saveState writes, in the same row-major order and in the same two passes.
 */
package app.battle;

import app.AppData;
import app.archive.Dialog;
import app.archive.MallScreen;
import game.BattleGridCell;
import game.Customer;
import game.GameState;
import game.Shop;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;
import ralrarex.android.ui.Canvas;
import ralrarex.android.ui.Image;
import ralrarex.android.util.BitFlags;
import ralrarex.android.util.StreamUtil;
import ralrarex.app.config.UrlConfig;

/**
 * 游戏地图类
 * <p>
 * 管理游戏主区域的网格坐标、地块渲染、坐标变换以及地块状态。
 */
public final class GameMap {
    // ==================== 静态字段 ====================

    /** 单例实例 */
    private static GameMap instance = null;

    /** 脏标记 */
    public static boolean dirty;

    /**
     * Starts at 1; isBuildable and getElevatorSpan read GameState.level, not this field.
     */
    public static int level = 1;

    /** 原点位置 */
    public static final Vec3 originPos = new Vec3(MapCameraController.minWorldX, MapCameraController.minWorldY);

    /**
     * Static frame counter; the cell animation timing in drawHeader uses the instance field tick
     * instead.
     */
    public static int frameCount = 0;

    // ==================== 实例字段 ====================

    /** 摄像机位置 */
    private Vec3 cameraPos = new Vec3();

    /** 消息提示 */
    public String message;

    /** 消息计时器 */
    private int messageTimer;

    /** 游戏逻辑状态引用 */
    public GameState state;

    /** 游戏地块网格二维数组 (20行 x 30列) */
    public BattleGridCell[][] cells;

    /** 地图左端与右端的世界坐标 */
    private Vec3 departPos = new Vec3(), arrivePos = new Vec3();

    /** 应用数据引用 */
    public AppData game;

    /** 动画帧计时器 */
    public int tick;

    /** 屏幕坐标缓冲区 */
    private int[] sx = new int[2];
    /**
     * Two-element [x, y] buffers handed to MapCameraController.worldToScreenInto, so each frame's
     * conversions reuse arrays rather than allocating new ones.
     */
    private int[] disp_departLB = new int[2];
    private int[] disp_departRB = new int[2];
    private int[] tmpBufA = new int[2];
    private int[] tmpBufB = new int[2];
    private int[] disp_pointLB = new int[2];
    private int[] disp_pointRB = new int[2];
    private int[] ptBufA = new int[2];
    private int[] ptCamera = new int[2];
    private int[] ptBufB = new int[2];
    private int[] ptBufC = new int[2];
    private int[] ptBufD = new int[2];
    private int[] ptBufB2 = new int[2];
    private int[] mapPos = new int[2];
    /**
     * gridToScreen returns this array itself, so each call overwrites the previous result.
     */
    private int[] temp = new int[2];

    /** 地板绘制矩形 [左, 上, 右, 下] */
    private int[] handy = new int[4];

    /**
     * Screen positions of the map's left and right ends, used by drawScene to tile the backgrounds
     * beyond both sides.
     */
    private int[] ptLeftSide = new int[2];
    private int[] ptRightSide = new int[2];

    /** Vec3 暂存 */
    private Vec3 vbuf_A = new Vec3(), vbuf_B = new Vec3();

    // ==================== 构造 ====================

    /**
     * 构造游戏地图
     * <p>
     * 初始化地块网格、摄像机位置以及地图左右两端坐标。
     */
    public GameMap() {
        // The map keeps references to the shared AppData and GameState singletons rather than its
        // own copies.
        this.game = AppData.getInstance();
        this.state = GameState.getInstance();
        // 初始化游戏地块网格数组
        this.cells = new BattleGridCell[20][30];
        for (int row = 0; row < 20; row++) {
            for (int col = 0; col < 30; col++) {
                this.cells[row][col] = new BattleGridCell(row, col);
            }
        }
        // 初始化摄像机位置
        this.cameraPos = new Vec3();

        // cellToPos(0, 5) puts the camera's y on row 5's world y, so sx[1] in drawScene is the
        // ground line. The x is then overwritten, so the column argument has no effect.
        this.cameraPos = GameMap.cellToPos(0, 5, this.cameraPos);
        this.cameraPos.x = -5000.0F;

        // 设置地图左端和右端坐标
        this.departPos = new Vec3(MapCameraController.minWorldX, MapCameraController.minWorldY);
        // Both ends sit at minWorldY, which is row 0's world y. drawFloors gets every other row by
        // shifting these screen points upward by the accumulated row height.
        this.arrivePos = new Vec3(MapCameraController.maxWorldX, MapCameraController.minWorldY);
    }

    /**
     * 获取单例实例，如不存在则自动创建
     *
     * @return 全局唯一的实例
     */
    public static GameMap getInstance() {
        // Lazy creation without locking: the first caller builds the map, and every later call
        // returns that same object.
        if (instance == null) {
            instance = new GameMap();
        }
        return instance;
    }

    // ==================== 网格坐标转换 ====================

    /**
     * 将网格坐标转换为世界坐标
     *
     * @param col    目标列索引
     * @param row    目标行索引
     * @param outVec 输出参数，转换结果写入此对象
     * @return 转换后的世界坐标向量 (同一对象)
     */
    public static Vec3 cellToPos(int col, int row, Vec3 outVec) {
        // World position = minimum + step * index on each axis. For example, col 3, row 2 gives
        // (minWorldX + 3 * stepX, minWorldY + 2 * stepY). Note that the argument order is (col,
        // row), which is the reverse of cells[row][col].
        outVec.set(MapCameraController.minWorldX, MapCameraController.minWorldY, 0.0F);
        outVec.set(outVec.x + MapCameraController.stepX * col,
                outVec.y + MapCameraController.stepY * row, 0.0F);
        return outVec;
    }

    // ==================== 可达性计算 ====================

    /**
     * 从指定位置开始标记可达区域
     * <p>
     * 第 5 层取整个可建造范围，其他层以 (posX, posY) 为起点向左右扫描连续的有目标地块，
     * 将其标记为 active 和 blocked 状态，并沿相邻节点递归传播到其他楼层。
     *
     * @param grid 地块网格引用
     * @param posX 起始列位置
     * @param posY 起始行位置
     */
    private void markReachable(BattleGridCell[][] grid, int posX, int posY) {
        int leftBound, rightBound;

        // On row 5 the span is the whole buildable width from getElevatorSpan, so posX is ignored
        // there, and every column in that span is marked whether or not it has a target. On other
        // rows the span grows from posX for as long as the neighbouring cells have a target, and
        // it is kept within columns 0..29.
        if (posY == 5) {
            int[] r = getElevatorSpan();
            leftBound = r[2];
            rightBound = r[3];
        } else {
            leftBound = posX;
            rightBound = posX;
            while (leftBound - 1 >= 0 && grid[posY][leftBound - 1].hasTarget) {
                leftBound--;
            }
            while (rightBound + 1 <= 29 && grid[posY][rightBound + 1].hasTarget) {
                rightBound++;
            }
        }

        // position[0] of a PathNode is the column and position[1] is the row. Only neighbours on
        // another row are followed, because the scan above already covers the same row. The active
        // check stops a cell from being visited twice, which is what ends the recursion.
        for (int i = leftBound; i <= rightBound; i++) {
            grid[posY][i].active = true;
            grid[posY][i].blocked = true;
            if (grid[posY][i].renderer.neighbors.size() > 0) {
                PathNode p;
                for (int j = 0; j < grid[posY][i].renderer.neighbors.size(); j++) {
                    p = (PathNode) grid[posY][i].renderer.neighbors.elementAt(j);
                    if (p.position[1] != posY && grid[p.position[1]][p.position[0]].hasTarget
                            && !grid[p.position[1]][p.position[0]].active) {
                        markReachable(grid, p.position[0], p.position[1]);
                    }
                }
            }
        }
    }

    // ==================== 格子判定 ====================

    /**
     * 判断指定租户能否在该网格位置放置
     * <p>
     * 检查从目标位置 (x, y) 开始放置租户时，占用的格子是否都在可建区域内：
     * 水平方向检查 count 个格子，垂直方向检查 startDay 个层级。
     *
     * @param tenant 要检查的租户类型
     * @param x      起始列位置
     * @param y      起始行位置
     * @return 是否可以放置
     */
    public static boolean canPlace(Customer tenant, int x, int y) {
        // Only three cells are tested: the start cell, the rightmost (x + count - 1, y) and the
        // topmost (x, y + startDay - 1). That is enough because isBuildable checks rows and
        // columns independently, so the allowed area is an axis-aligned rectangle. For example,
        // count 2 and startDay 3 at (14, 5) checks (14, 5), (15, 5) and (14, 7).
        if (!isBuildable(x, y)) {
            return false;
        } else if (tenant.count > 1 && !isBuildable(tenant.count - 1 + x, y)) {
            return false;
        } else {
            return !(tenant.startDay > 1 && !isBuildable(x, tenant.startDay - 1 + y));
        }
    }

    /**
     * 将屏幕坐标转换为地图网格坐标
     * <p>
     * 通过线性插值将屏幕坐标映射到网格坐标并限制在范围内。
     *
     * @param screenX 屏幕 X 坐标
     * @param screenY 屏幕 Y 坐标
     * @param outBuf  输出参数，转换结果写入此数组 [gX, gY]
     * @return 转换后的网格坐标数组
     */
    public static int[] screenToCell(float screenX, float screenY, int[] outBuf) {
        // Maps boundsMinX..boundsMaxX onto 0..30 and boundsMinY..boundsMaxY onto 0..20 with
        // clamping, then truncates. For example, a screenX halfway between the bounds gives 15.0,
        // which becomes column 15.
        outBuf[0] = (int) MathUtil.interpolateClamped(screenX, MapCameraController.boundsMinX, MapCameraController.boundsMaxX, 0.0F, 30.0F, true);
        outBuf[1] = (int) MathUtil.interpolateClamped(screenY, MapCameraController.boundsMinY, MapCameraController.boundsMaxY, 0.0F, 20.0F, true);
        return outBuf;
    }

    /**
     * 将世界坐标转换为地图网格坐标
     * <p>
     * 按每格步进量（stepX / stepY）计算网格坐标 (gX, gY)，并限制在有效范围内。
     *
     * @param worldPos 要转换的世界坐标
     * @param outBuf   输出参数，转换结果写入此数组 [gX, gY]
     * @return 转换后的网格坐标数组
     */
    public static int[] posToCell(Vec3 worldPos, int[] outBuf) {
        float sx = MapCameraController.stepX;
        float sy = MapCameraController.stepY;
        // Divides the offset from the map minimum by the step and truncates toward zero. The
        // results are then clamped to columns 0..29 and rows 0..19, so positions off the map snap
        // to the nearest edge cell.
        outBuf[0] = (int) ((worldPos.x - MapCameraController.minWorldX) / sx);
        // The extra 1.0 moves y up one world unit before dividing, so a point just below a row
        // boundary lands in the upper row. For example, with stepY 40, minWorldY + 79 becomes 80 /
        // 40 = row 2.
        outBuf[1] = (int) ((worldPos.y + 1.0F - MapCameraController.minWorldY) / sy);
        if (outBuf[0] < 0) {
            outBuf[0] = 0;
        } else if (outBuf[0] > 29) {
            outBuf[0] = 29;
        }
        if (outBuf[1] < 0) {
            outBuf[1] = 0;
        } else if (outBuf[1] > 19) {
            outBuf[1] = 19;
        }
        return outBuf;
    }

    /**
     * 将网格坐标转换为世界坐标并写入给定向量
     * <p>
     * 与 {@link #cellToPos(int, int, Vec3)} 相同，但不返回结果。
     *
     * @param col    目标列索引
     * @param row    目标行索引
     * @param outVec 输出参数，转换结果写入此对象
     */
    public static void setCellPos(int col, int row, Vec3 outVec) {
        // Same formula as cellToPos, for callers that only need the output vector filled.
        outVec.set(MapCameraController.minWorldX, MapCameraController.minWorldY, 0.0F);
        outVec.set(outVec.x + MapCameraController.stepX * col, outVec.y + MapCameraController.stepY * row, 0.0F);
    }

    /**
     * 检查指定位置是否可以建造
     * <p>
     * 可建造区域由 level、rank 和 seasonCount 共同决定。
     *
     * @param col 要检查的列索引
     * @param row 要检查的行索引
     * @return 是否可以在该位置建造
     */
    public static boolean isBuildable(int col, int row) {
        boolean yOk, xOk;

        // 第 5 层及以上由 level 控制，以下由 rank 控制
        if (row >= 5) {
            // Rows from 5 up to GameState.level + 4 are allowed. For example, level 3 allows rows
            // 5..7.
            yOk = row < GameState.level + 5;
        } else {
            // Rows below 5 are allowed down to 5 - rank. For example, rank 2 allows rows 3 and 4;
            // rank 0 allows none below 5.
            yOk = row >= 5 - GameState.rank;
        }

        // 水平范围以中央列为中心，宽度为 seasonCount
        xOk = col >= 15 - GameState.seasonCount / 2
                && col < 15 - GameState.seasonCount / 2 + GameState.seasonCount;

        // Columns run from 15 - seasonCount / 2 for seasonCount columns, using integer division.
        // For example, seasonCount 6 allows columns 12..17, and seasonCount 5 allows 13..17.
        return yOk && xOk;
    }

    /**
     * 计算两列之间的绝对距离
     *
     * @param xA 第一点列索引
     * @param xB 第二点列索引
     * @return |xA - xB|
     */
    public static int distance(int xA, int xB) {
        return Math.abs(xA - xB);
    }

    /**
     * 将网格坐标转换为布局坐标
     *
     * @param col    目标列索引
     * @param row    目标行索引
     * @param outVec 输出参数，转换结果写入此向量
     * @return 转换后的布局坐标向量
     */
    public static Vec3 cellToLayoutPos(int col, int row, Vec3 outVec) {
        // 设置到布局坐标根点
        outVec.set(MapCameraController.boundsMinX, MapCameraController.boundsMinY, 0f);
        // 计算行高 = 瓦片高度 + 地板高度
        float rowHeight = MapCameraController.tileHeight + MapCameraController.tileSize;
        // Column step is tileWidth and row step is tileHeight + tileSize. Unlike getRowHeight, the
        // row step here does not add offsetX.
        outVec.set(MapCameraController.tileWidth * (float) col + outVec.x,
                rowHeight * row + outVec.y, 0f);
        return outVec;
    }

    // ==================== 地图渲染 ====================

    /**
     * 计算所有地块的屏幕位置
     * <p>
     * 逐行计算每个地块的屏幕坐标，并将可见的地块标记为 ready。
     *
     * @param canvas 绘图对象
     */
    private void drawFloors(Canvas canvas) {
        // 重置所有地块的可见状态
        for (int y = 0; y < 20; y++) {
            for (int x = 0; x < 30; x++) {
                // Every cell is reset first, so a cell the loop below does not reach this frame
                // keeps ready false and is skipped by the drawing passes.
                this.cells[y][x].ready = false;
            }
        }

        // 已累计的行高，用于逐行向上移动屏幕位置
        int offsetY = 0;

        // For each row, the screen positions of the two map ends are computed from departPos and
        // arrivePos and then raised by offsetY. offsetY grows by getRowHeight after each row, so
        // row 0 sits at the base and each later row one row height higher.
        for (int row = 0; row != 20; row++) {
            getRowHeight();

            this.disp_departLB = MapCameraController.worldToScreenInto(departPos, ptBufA);

            // 计算该行左右两端的屏幕坐标
            int[] leftPos = MapCameraController.worldToScreenInto(departPos, tmpBufA);
            // leftPos and rightPos come from separate buffers (tmpBufA, tmpBufB), so both stay
            // valid while the columns are laid out.
            int[] rightPos = MapCameraController.worldToScreenInto(arrivePos, tmpBufB);
            leftPos[1] -= offsetY;
            rightPos[1] -= offsetY;

            // minVisibleX is the row's left end minus layerOffset. minVisibleY is the top of the
            // row's tiles: the base minus tileSize, tileHeight and one more pixel. cellW is the
            // row's on-screen width, widened by layerOffset on both sides.
            int minVisibleX = leftPos[0] - MapCameraController.layerOffset;
            int minVisibleY = leftPos[1] - MapCameraController.tileSize - MapCameraController.tileHeight - 1;
            int cellW = rightPos[0] + MapCameraController.layerOffset - (leftPos[0] - MapCameraController.layerOffset);

            BattleManager.getInstance().getLaneStatus(row);

            // MapCameraController.offsetY serves here as a horizontal gap: it is added before the
            // first column and again after each column.
            int totalW = MapCameraController.offsetY + 0;
            int col = 0;

            // 逐列计算地块位置
            while (col != 30 && MapCameraController.tileWidth + totalW <= cellW) {
                // Columns are laid out until all 30 are placed or the next tile would run past
                // cellW. Any columns left over keep ready false.
                BattleGridCell cell = this.cells[row][col];

                int tileScreenX = minVisibleX + totalW;

                // 地板左右与上方的外扩量
                int leftSlotX = 0;
                int topSlotY = 0;
                int rightSlotX = 0;

                // flagBits comes from updateCellFlags. Bits 8 and 0x10 widen the left or right
                // side by 12 pixels when the cell's col field is 5 or more, and by 3 otherwise.
                // Bits 0x20/0x40 set 20 pixels and 0x80/0x100 set 13. A later check overrides an
                // earlier one.
                int slotFlags = cell.flagBits;
                int floor = cell.col;

                // 左侧边缘
                if ((slotFlags & 8) != 0) {
                    if (floor >= 5) {
                        leftSlotX = 12;
                    } else {
                        leftSlotX = 3;
                    }
                }
                // 右侧边缘
                if ((slotFlags & 0x10) != 0) {
                    if (floor >= 5) {
                        rightSlotX = 12;
                    } else {
                        rightSlotX = 3;
                    }
                }
                if ((slotFlags & 0x20) != 0) {
                    leftSlotX = 20;
                }
                if ((slotFlags & 0x40) != 0) {
                    rightSlotX = 20;
                }
                if ((slotFlags & 0x80) != 0) {
                    leftSlotX = 13;
                }
                if ((slotFlags & 0x100) != 0) {
                    rightSlotX = 13;
                }

                // 上方无楼层
                if ((slotFlags & 1) != 0) {
                    // Bit 1 raises the top by 20 pixels. Within that case, bits 2 and 4 lift the
                    // left or right margin to at least 12 pixels.
                    topSlotY = 20;
                    if ((slotFlags & 2) != 0 && leftSlotX < 12) {
                        leftSlotX = 12;
                    }
                    if ((slotFlags & 4) != 0 && rightSlotX < 12) {
                        rightSlotX = 12;
                    }
                }

                // handy holds [left, top, right, bottom]. The inner width is tileWidth times the
                // larger of sizeW[0] and sizeW[1], and falls back to one tile when both are 0. For
                // example, sizeW {2, 1} with a tileWidth of 32 gives 64.
                handy[0] = tileScreenX - leftSlotX;
                int inner;
                if (cell.sizeW[0] < cell.sizeW[1]) {
                    inner = MapCameraController.tileWidth * cell.sizeW[1];
                } else {
                    inner = MapCameraController.tileWidth * cell.sizeW[0];
                }
                if (inner == 0) {
                    inner = MapCameraController.tileWidth;
                }
                handy[2] = rightSlotX + (inner + tileScreenX);
                handy[1] = minVisibleY - topSlotY;
                handy[3] = MapCameraController.tileHeight + minVisibleY + MapCameraController.tileSize + 0;

                // 将该地块标记为可见并记录屏幕位置
                this.cells[row][col].ready = true;
                // cellPos is the top-left of the tile. drawScene and drawCells read it only for
                // cells marked ready in this pass, so drawFloors must run before them in the same
                // frame.
                this.cells[row][col].cellPos[0] = minVisibleX + totalW;
                this.cells[row][col].cellPos[1] = minVisibleY;

                // 移到下一列
                totalW = MapCameraController.tileWidth + MapCameraController.offsetY + totalW;
                // totalW has already been advanced by one tileWidth plus the offsetY gap, so the
                // next column starts just past this tile.
                col++;
                if (col == 30) {
                    break;
                }
            }

            // 调试信息：绘制楼层编号文字
            if (UrlConfig.errorCode == 1) {
                // Floor labels are drawn only when UrlConfig.errorCode is 1. Row 5 is labelled 1F
                // and row 7 is labelled 3F. Below row 5, row 4 gives (4 - 5 + 1 - 1) * -1 = 1 and
                // prints the basement prefix with 1F; row 3 prints 2F.
                canvas.setColor(Canvas.rgb(0, 255, 0));
                if (row - 5 + 1 > 0) {
                    canvas.drawString(row - 5 + 1 + "F", leftPos[0] + 10, leftPos[1], 64);
                } else {
                    canvas.drawString("地下" + (row - 5 + 1 - 1) * -1 + "F", leftPos[0] + 10, leftPos[1], 64);
                }
            }

            // 累加行高到偏移量
            offsetY += getRowHeight();
        }
    }

    /**
     * 获取深度值
     *
     * @return 深度值 2
     */
    public static int getDepthCount() {
        // Constant; the value does not depend on any map state.
        return 2;
    }

    /**
     * 获取可建造范围
     * <p>
     * [0] 最高层级（随 level 变化）
     * [1] 最低层级（随 rank 变化）
     * [2] 左边界列
     * [3] 右边界列
     *
     * @return [topY, bottomY, leftX, rightX]
     */
    public static int[] getElevatorSpan() {
        // Returns [top row, bottom row, left column, right column], all inclusive, and matches the
        // limits isBuildable checks. For example, level 3, rank 2 and seasonCount 6 give [7, 3,
        // 12, 17]. A new array is allocated on every call, so callers may keep or change it.
        return new int[]{
                GameState.level + 5 - 1,
                5 - GameState.rank,
                15 - GameState.seasonCount / 2,
                15 - GameState.seasonCount / 2 + (GameState.seasonCount - 1)
        };
    }

    /**
     * 获取可建造范围的总格子数
     * <p>
     * 基于 {@link #getElevatorSpan()} 的结果进行面积计算。
     *
     * @return 总格子数 (pW * pH)
     */
    public static int getElevatorArea() {
        int[] elevator = getElevatorSpan();
        // With the span above, (|7 - 3| + 1) * (|12 - 17| + 1) = 5 * 6 = 30 cells. pW holds the
        // row count and pH the column count.
        int pW = Math.abs(elevator[0] - elevator[1]) + 1;   // 垂直方向格子数
        int pH = Math.abs(elevator[2] - elevator[3]) + 1;   // 水平方向格子数
        return pW * pH;
    }

    /**
     * 获取每层的行高
     *
     * @return 行高（像素）
     */
    private static int getRowHeight() {
        // Pixel distance between the bases of adjacent rows. drawFloors adds it once per row to
        // move upward, and gridToScreen multiplies it by the row index.
        return (MapCameraController.tileSize + MapCameraController.tileHeight + MapCameraController.offsetX);
    }

    /**
     * 检查指定格子能否被移除
     * <p>
     * 已有租户的格子返回 1（出入口不可拆除，返回 3）；
     * 空格子会检查移除后其余所有楼层是否仍与第 5 层相连，不相连时显示提示信息。
     *
     * @param gX 目标格子的 X 坐标
     * @param gY 目标格子的 Y 坐标
     * @return 0 表示可以, 1 表示已有租户, 3 表示不可以
     */
    public final int checkBuildCell(int gX, int gY) {
        // A cell counts as empty when it has no target or its target's id is 0; only then does the
        // removal-connectivity check run, otherwise the entrance/occupied branch below decides.
        if (this.cells[gY][gX].target == null || this.cells[gY][gX].target.id == 0) {

            // Above ground, an empty cell with an occupied cell directly above it (gY + 1) cannot
            // be removed. A row-5 cell with nothing above returns 0 straight away. A row-19 cell
            // has no row above and falls through to the flood fill.
            if (gY >= 5) {
                if (gY + 1 <= 19 && this.cells[gY + 1][gX].hasTarget) {
                    setMessage("上面有楼层  ");
                    return 3;
                } else if (gY + 1 <= 19 && gY == 5) {
                    return 0;
                }
            } else if (gY - 1 >= 0) {
                // Below ground the test mirrors the one above, looking at gY - 1. Row 4 with
                // nothing below returns 0 at once. Row 0 skips this block and goes straight to the
                // flood fill. Because rows 4 and 5 always return here, the fill below never starts
                // on the probed cell.
                if (this.cells[gY - 1][gX].hasTarget) {
                    setMessage("下面有楼层  ");
                    return 3;
                } else if (gY == 4) {
                    return 0;
                }
            }

            // The connectivity test pretends (gX, gY) is gone. It floods out from every occupied
            // cell on row 5 and then checks whether any other occupied cell was left unreached.
            GameMap map = GameMap.getInstance();

            BattleGridCell[][] cells = map.cells;

            // 从第 5 层出发，广度优先标记所有相连的格子（不经过目标格子）
            for (int y = 0; y < 20; y++) {
                // flagA is reused as the visited mark. It is cleared only on occupied cells and
                // stays set after the check; loadState also reads it back from saves.
                for (int x = 0; x < 30; x++) {
                    if (cells[y][x].hasTarget) {
                        cells[y][x].flagA = false;
                    }
                }
            }
            // Each unvisited occupied cell on row 5 seeds its own fill. vector is the queue and i
            // is the index of the next entry to visit. A cell joins the queue only if it is
            // occupied, not yet visited, not the probed cell and not already queued; the queued
            // check is a linear scan.
            for (int startX = 0; startX < 30; startX++) {
                if (!cells[5][startX].hasTarget || cells[5][startX].flagA) continue;
                Vector vector = new Vector();
                int currY = 5;
                int currX = startX;
                int i = 0;
                while (true) {
                    cells[currY][currX].flagA = true;
                    boolean flag;
                    // 左
                    if (currX - 1 >= 0 && cells[currY][currX - 1].hasTarget && !cells[currY][currX - 1].flagA && (currX - 1 != gX || currY != gY)) {
                        flag = false;
                        for (int j = 0; j < vector.size(); j++) {
                            int[] queued = (int[]) vector.elementAt(j);
                            if (currX - 1 == queued[0] && currY == queued[1]) {
                                flag = true;
                                break;
                            }
                        }
                        if (!flag) {
                            vector.addElement(new int[]{currX - 1, currY});
                        }
                    }
                    // 右
                    if (currX + 1 <= 29 && cells[currY][currX + 1].hasTarget && !cells[currY][currX + 1].flagA && (currX + 1 != gX || currY != gY)) {
                        flag = false;
                        for (int j = 0; j < vector.size(); j++) {
                            int[] queued = (int[]) vector.elementAt(j);
                            if (currX + 1 == queued[0] && currY == queued[1]) {
                                flag = true;
                                break;
                            }
                        }
                        if (!flag) {
                            vector.addElement(new int[]{currX + 1, currY});
                        }
                    }
                    // 下
                    if (currY - 1 >= 0 && cells[currY - 1][currX].hasTarget && !cells[currY - 1][currX].flagA && (currX != gX || currY - 1 != gY)) {
                        flag = false;
                        for (int j = 0; j < vector.size(); j++) {
                            int[] queued = (int[]) vector.elementAt(j);
                            if (currX == queued[0] && currY - 1 == queued[1]) {
                                flag = true;
                                break;
                            }
                        }
                        if (!flag) {
                            vector.addElement(new int[]{currX, currY - 1});
                        }
                    }
                    // 上
                    if (currY + 1 <= 19 && cells[currY + 1][currX].hasTarget && !cells[currY + 1][currX].flagA && (currX != gX || currY + 1 != gY)) {
                        flag = false;
                        for (int j = 0; j < vector.size(); j++) {
                            int[] queued = (int[]) vector.elementAt(j);
                            if (currX == queued[0] && currY + 1 == queued[1]) {
                                flag = true;
                                break;
                            }
                        }
                        if (!flag) {
                            vector.addElement(new int[]{currX, currY + 1});
                        }
                    }
                    // When i reaches the queue length, every queued cell has been visited and this
                    // seed's fill is finished.
                    if (vector.size() == i) break;
                    int[] next = (int[]) vector.elementAt(i);
                    currX = next[0];
                    currY = next[1];
                    i++;
                }
            }
            // In this loop x walks rows and y walks columns. Any occupied cell other than the
            // probed one that the fills did not reach means the removal would cut that cell off
            // from row 5.
            boolean allReachable = true;
            for (int x = 0; x < 20; x++) {
                for (int y = 0; y < 30; y++) {
                    if (!cells[x][y].hasTarget || (x == gY && y == gX) || cells[x][y].flagA) continue;
                    allReachable = false;
                }
            }
            if (allReachable) {
                return 0;
            }

            // Rows below 5 report the cell as isolated; rows above report it as floating in the
            // air.
            if (gY < 5) {
                setMessage("孤立的地点无效  ");
            } else {
                setMessage("悬浮在空中的地点无效  ");
            }

            return 3;
        }
        // 该格子为出入口
        if (this.cells[gY][gX].target.rentRate == 5) {
            setMessage("不能拆除出入口  ");
            return 3;
        }
        // Occupied cells that are not entrances (rentRate other than 5) return 1.
        return 1;
    }

    /**
     * 沿直线放置地块
     * <p>
     * 从 (x, y) 到 (x1, y1) 沿水平或垂直方向放置当前选中的租户。
     *
     * @param tenant 租户类型
     * @param x      起始点 X 坐标
     * @param y      起始点 Y 坐标
     * @param x1     终点 X 坐标
     * @param y1     终点 Y 坐标
     */
    public final void placeLine(Customer tenant, int x, int y, int x1, int y1) {
        boolean flagStep;
        boolean refit = true;

        // A line runs horizontally unless the vertical span is strictly longer; with equal spans
        // it stays horizontal. Type id 4 is always forced vertical.
        if (Math.abs(x1 - x) < Math.abs(y1 - y)) refit = false;
        if (tenant.id == 4) {
            refit = false;
        }
        if (tenant.id == 4) {
            refit = false;
            flagStep = true;
        } else flagStep = false;

        // Horizontal case: the endpoints are swapped so the loop runs left to right along row y,
        // and y1 is not used. Cells that already have a target are left alone. For example, (3, 5)
        // to (7, 6) has dx 4 and dy 1, so it fills columns 3..7 of row 5.
        if (refit == true) {
            if (x > x1) {
                int temp = x1;
                x1 = x;
                x = temp;
            }
            for (int i = x; i <= x1; i++)
                if (!this.cells[y][i].hasTarget) this.cells[y][i].setTarget(tenant, i, y, 1, 1);
        } else {
            // Vertical case: only column x is used, and x1 is not read. tempY takes the lower of y
            // and y1 so the loop runs upward.
            int tempY;
            if (y > y1) {
                tempY = y1;
                y1 = y;
            } else tempY = y;
            for (int i = tempY; i <= y1; i++) {
                if (flagStep == true) {
                    // 整段作为一个纵向地块
                    int height = y1 - tempY + 1;
                    // For type id 4, every cell in the run gets the same anchor (x, tempY) and a
                    // height covering the whole run, plus its own PatrolController. For example,
                    // rows 5..8 give height 4. Cells that already hold a rentRate 4 target are
                    // kept as they are.
                    if (!this.cells[i][x].hasTarget || this.cells[i][x].target == null || this.cells[i][x].target.rentRate != 4) {
                        this.cells[i][x].setTarget(tenant, x, tempY, 1, height);
                        this.cells[i][x].primaryEffect = new PatrolController(this.cells[i][x]);
                    }
                } else {
                    // For other types, each cell becomes its own 1 by 1 piece anchored at itself.
                    if (!this.cells[i][x].hasTarget) this.cells[i][x].setTarget(tenant, x, i, 1, 1);
                }
            }
        }
        // Edge bits are refreshed after every line, so the drawFloors margins match the new
        // layout.
        updateCellFlags();
    }

    /**
     * 从输入流加载地图数据
     * <p>
     * 读取顺序必须与 {@link #saveState} 的写入顺序一致。
     * 读取完成后会重建租户相关对象，并更新边缘标志与可达区域。
     *
     * @param inputStream 数据输入流
     * @throws IOException 读取数据过程中发生错误
     */
    public final void loadState(InputStream inputStream) throws IOException {
        // First pass, row-major with x as the row: a boolean hasTarget is read for each cell, and
        // the rest of that cell's record follows only when it is true. Field order must match
        // BattleGridCell.save exactly.
        for (int x = 0; x < 20; x++) {
            for (int y = 0; y < 30; y++) {
                BattleGridCell cell = this.cells[x][y];
                cell.hasTarget = StreamUtil.readBoolean(inputStream);
                if (cell.hasTarget) {
                    cell.col = StreamUtil.readInt(inputStream);
                    cell.row = StreamUtil.readInt(inputStream);
                    cell.sideIndex = StreamUtil.readInt(inputStream);
                    for (int i = 0; i < 2; i++)
                        cell.targetX[i] = StreamUtil.readInt(inputStream);
                    for (int i = 0; i < 2; i++)
                        cell.targetY[i] = StreamUtil.readInt(inputStream);
                    for (int i = 0; i < 2; i++)
                        cell.sizeW[i] = StreamUtil.readInt(inputStream);
                    for (int i = 0; i < 2; i++)
                        cell.offsets[i] = StreamUtil.readInt(inputStream);
                    cell.delayTicks = StreamUtil.readInt(inputStream);
                    cell.flagBits = StreamUtil.readInt(inputStream);
                    for (int i = 0; i < 4; i++)
                        cell.counters[i] = StreamUtil.readInt(inputStream);
                    cell.flagA = StreamUtil.readBoolean(inputStream);
                    cell.blocked = StreamUtil.readBoolean(inputStream);
                    // targetType and secondaryType are indexes into game.tenantTypes, and the
                    // second pass resolves them.
                    cell.targetType = StreamUtil.readInt(inputStream); // 租户类型索引（用于后续解析）
                    cell.secondaryType = StreamUtil.readInt(inputStream);
                    cell.muted = StreamUtil.readBoolean(inputStream);
                    cell.progress = StreamUtil.readInt(inputStream);
                    cell.timer = StreamUtil.readInt(inputStream);
                }
            }
        }

        // The second pass reads controller and shop data in the same cell order as saveEffects writes
        // them, so the rentRate branches here must match what saveEffects writes for each cell. Any
        // mismatch misaligns every later read.
        for (int x = 0; x < 20; x++) {
            for (int y = 0; y < 30; y++) {
                BattleGridCell cell = this.cells[x][y];
                // rentRate 4 restores a PatrolController, reserves the cell's rows in the mall
                // screen and seals its column in GridManager. rentRate 5 restores a
                // MoveController.
                if (cell.targetType != -1) {
                    cell.target = this.game.tenantTypes[cell.targetType];
                    if (cell.target.rentRate == 4) {
                        cell.primaryEffect = new PatrolController(cell);
                        cell.primaryEffect.load(inputStream);
                        this.game.mallScreen.reserveElevatorRows(cell.row);
                        GridManager.getInstance().sealColumn(cell.row);
                    } else if (cell.target.rentRate == 5) {
                        cell.secondaryEffect = new MoveController(cell);
                        cell.secondaryEffect.load(inputStream);
                    } else if (cell.target.rentRate == 0 && cell.targetX[0] == cell.row
                            && cell.targetY[0] == cell.col && cell.delayTicks == 0) {
                        // 商店：恢复并登记
                        cell.holder = new Shop(cell);
                        // A shop is restored only on the cell whose row and col fields match
                        // targetX[0] and targetY[0] and whose delayTicks is 0. This gives one Shop
                        // per multi-cell tenant, registered with GameState.
                        cell.holder.load(inputStream);
                        GameState.getInstance().addStore(cell.holder);
                    }
                }
                if (cell.secondaryType != -1) {
                    cell.secondaryTarget = this.game.tenantTypes[cell.secondaryType];
                    // A connection is rebuilt only on the cell matching targetX[1] and targetY[1],
                    // and only for secondary types with rentRate 2 or 3. sideIndex is passed as
                    // the direction.
                    if (cell.row == cell.targetX[1] && cell.col == cell.targetY[1]) {
                        // 恢复连接
                        int direction = cell.sideIndex;
                        if (cell.secondaryTarget.rentRate == 2 || cell.secondaryTarget.rentRate == 3) {
                            GridManager.getInstance().connectCells(cell.secondaryTarget, cell.row, cell.col,
                                    direction);
                        }
                    }
                }
            }
        }

        // The flagBits just read from the stream are overwritten here, and reach flags are
        // recomputed, both from the loaded cells.
        this.getInstance().updateCellFlags();
        this.getInstance().refreshReach();
    }

    /**
     * 将当前地图数据保存至输出流
     * <p>
     * 写入顺序必须与 {@link #loadState} 的读取顺序一致。
     *
     * @param outputStream 输出流
     * @throws IOException 写入时发生错误
     */
    public final void saveState(OutputStream outputStream) throws IOException {
        // 写入每个地块的基本数据
        for (int x = 0; x < 20; x++) {
            // Pass one writes each cell's own record through BattleGridCell.save, in the same
            // row-major order that loadState reads.
            for (int y = 0; y < 30; y++) {
                this.cells[x][y].save(outputStream);
            }
        }

        // 写入每个地块的附加数据
        for (int x = 0; x < 20; x++) {
            // Pass two writes controller and shop data through saveEffects, after all basic
            // records, because loadState needs every cell's targetType before it can parse this
            // data.
            for (int y = 0; y < 30; y++) {
                this.cells[x][y].saveEffects(outputStream);
            }
        }
    }

    /**
     * 设置地图消息提示
     * <p>
     * 以 25 帧的持续时间显示一条文字消息。
     *
     * @param msg 要显示的消息字符串
     */
    public final void setMessage(String msg) {
        // The first time the out-of-area message is shown, bit 4 of achievementFlagsC is set and
        // dialog 83 is raised. Once the bit is set, later calls only show the text.
        if (msg.equals("区域之外啦") && !BitFlags.isSet(state.achievementFlagsC, 4)) {
            state.achievementFlagsC = BitFlags.set(state.achievementFlagsC, 4);
            game.mallScreen.handleEvent(Dialog.create(83, null));
        }
        this.message = msg;
        // tryShowMessage counts this timer down. Starting from 25, it returns false for 26 calls
        // (timer values 25 down to 0) and true once the timer reaches -1.
        this.messageTimer = 25;
    }

    /**
     * 绘制地图
     * <p>
     * 依次绘制地面、天空背景、地图两侧背景、地块地板与地块本身。
     *
     * @param canvas 绘图对象
     */
    public final void drawScene(Canvas canvas) {
        // The camera sits on row 5's world y, so sx[1] is the ground line. The ground strip is
        // drawn only when its top, sx[1] - tileSize, is within 60 pixels below the screen height.
        sx = MapCameraController.worldToScreenInto(cameraPos, ptCamera);

        // 绘制地面一行
        if (sx[1] - MapCameraController.tileSize <= MallScreen.screenHeight + 60) {

            Image floorWhite = game.fontRegular.images[9];
            Image floorBlue = game.fontRegular.images[46];
            // The elevator span decides which ground tiles use floorBlue instead of floorWhite.
            int[] elevator = getElevatorSpan();

            int[] leftBottom = MapCameraController.worldToScreenInto(departPos, ptBufB);
            MapCameraController.worldToScreenInto(arrivePos, ptBufC);

            int offsetXL = leftBottom[0];
            // tmpW starts four tiles left of the map's left end, plus the offsetY gap. The 38
            // tiles are the 30 columns plus 4 on each side, so tile t lines up with column t - 4.
            // For example, a span of columns 12..17 colours tiles 16..21.
            int tmpW = MapCameraController.offsetY + 0 - MapCameraController.tileWidth * 4;
            int tile = 0;
            while (tile != 38) {
                // 0: 在屏幕左侧之外, 1: 可见, 2: 在屏幕右侧之外
                int side;
                // Tiles left of the screen are skipped but still counted, so tile keeps
                // matching a map column plus 4.
                if (offsetXL + tmpW + MapCameraController.tileWidth >= 0 && offsetXL + tmpW <= MallScreen.screenWidth) {
                    // A tile counts as visible when any part of it overlaps 0..screenWidth.
                    side = 1;
                } else if (offsetXL + tmpW < 0) {
                    side = 0;
                } else {
                    side = 2;
                }

                if (side == 0) {
                    tmpW += MapCameraController.tileWidth;
                    tile++;
                    continue;
                }
                if (side == 1) {
                    if (tile >= elevator[2] + 4 && tile <= elevator[3] + 4) {
                        canvas.drawImage(floorBlue, offsetXL + tmpW, sx[1] - MapCameraController.tileSize);
                    } else {
                        canvas.drawImage(floorWhite, offsetXL + tmpW, sx[1] - MapCameraController.tileSize);
                    }
                    tmpW += MapCameraController.tileWidth;
                    tile++;
                    continue;
                }
                // The first tile past the right edge ends the strip, since every later tile lies
                // further right.
                if (side == 2) {
                    break;
                }
            }
        }

        // 背景天空
        sx = MapCameraController.worldToScreenInto(cameraPos, ptBufB2);

        // r is the weather that picks the sky image. It is forced to 0 while GameState.phase is 1.
        int r = GameState.currentWeather;
        int nextWeather = GameState.nextWeather;
        if (GameState.phase == 1) {
            r = 0;
        }

        Image skyImage;
        // duraDay is gameData.ints[3] + 1, the stage number used below. From stage 3 on,
        // images[122] is the top sky layer; earlier stages choose by r.
        final int duraDay = game.gameData.ints[3] + 1;
        if (duraDay >= 3) {
            skyImage = game.fontRegular.images[122];
        } else if (r == 0) {
            skyImage = game.fontRegular.images[26];
        } else {
            skyImage = game.fontRegular.images[81];
        }
        int nSRW = skyImage.getWidth();
        int offsetOut = 0;
        // offsetOut counts how many image widths must be added before a copy's right edge passes x
        // 0. For example, sx[0] = -250 with a width of 100 steps Xout through -150 and -50 to 50,
        // giving 2. The loops then start at -250 + 200 - 300 = -350.
        int Xout = sx[0] + nSRW;
        while (Xout <= 0) {
            Xout += nSRW;
            offsetOut++;
        }

        // alpha weights the top sky layer and stays 255 in stages 1 and 2, so there the layer is
        // drawn at full weight over nothing.
        int alpha = 255;
        // Stage 3 first lays the r-based sky under the top layer as a base.
        if (game.gameData.ints[3] + 1 == 3) {
            // In stage 3 the blend rises from 0 to 255 as gameData.ints[4] goes from 0 to 10800, e.g.
            // 5400 gives 127; the plain sky is drawn first as the base.
            alpha = game.gameData.ints[4] * 255 / 10800;
            if (alpha > 255) alpha = 255;
            if (r == 0) {
                for (int ny = -3; ny < MallScreen.screenWidth / nSRW + 2; ny++) {
                    canvas.drawImage(game.fontRegular.images[26],
                            sx[0] + nSRW * offsetOut + nSRW * ny,
                            sx[1] - MapCameraController.tileSize - 240);
                }
            } else {
                for (int ny = -3; ny < MallScreen.screenWidth / nSRW + 2; ny++) {
                    canvas.drawImage(game.fontRegular.images[81],
                            sx[0] + nSRW * offsetOut + nSRW * ny,
                            sx[1] - MapCameraController.tileSize - 240);
                }
            }
        }
        if (game.gameData.ints[3] + 1 == 4) {
            // In stage 4, alpha stays 255 until gameData.ints[4] reaches 10680 and then drops by
            // 255 per 120 units. For example, 10740 gives 255 - 127 = 128. The base here follows
            // nextWeather rather than r.
            if (game.gameData.ints[4] >= 10680) {
                alpha = 255 - (game.gameData.ints[4] - 10680) * 255 / 120;
            }
            if (alpha > 255) alpha = 255;
            if (nextWeather == 0) {
                for (int ny = -3; ny < MallScreen.screenWidth / nSRW + 2; ny++) {
                    canvas.drawImage(game.fontRegular.images[26],
                            sx[0] + nSRW * offsetOut + nSRW * ny,
                            sx[1] - MapCameraController.tileSize - 240);
                }
            } else {
                for (int ny = -3; ny < MallScreen.screenWidth / nSRW + 2; ny++) {
                    canvas.drawImage(game.fontRegular.images[81],
                            sx[0] + nSRW * offsetOut + nSRW * ny,
                            sx[1] - MapCameraController.tileSize - 240);
                }
            }
        }

        // Clamping matters because the stage 4 formula goes negative once gameData.ints[4] passes 10800.
        int blend = AppData.clamp(alpha, 0, 255);
        // The top layer is drawn with weights blend and 255 - blend. setBlend(0, 255, 0)
        // afterwards puts the canvas back to plain drawing for everything after it.
        canvas.setBlend(1, blend, 255 - blend);

        for (int ny = -3; ny < MallScreen.getScaledWidth() / nSRW + 2; ny++) {
            canvas.drawImage(skyImage,
                    sx[0] + nSRW * offsetOut + nSRW * ny,
                    sx[1] - MapCameraController.tileSize - 240);
        }

        // 复原混合模式
        canvas.setBlend(0, 255, 0);

        MallScreen.refreshView();

        // 天空图片上方的纯色区域
        sx = MapCameraController.worldToScreenInto(cameraPos, mapPos);

        // The sky image's top edge is tileSize + 240 pixels above the ground line. Any space above
        // that (fillHeight > 0) gets a solid fill.
        int fillHeight = sx[1] - MapCameraController.tileSize - 240;

        if (fillHeight > 0) {
            int skyEvent = GameState.currentWeather;
            int skyNextEvent = GameState.nextWeather;
            if (GameState.phase == 1) {
                skyEvent = 0;
            }
            // Stages 1 and 2 fill one colour chosen by weather. Stage 3 lays the colour (17, 20,
            // 24) over it with the same 0..10800 ramp as alpha. Stage 4 uses nextWeather and keeps
            // that overlay full until 10680, then fades it out. Stages 5 and above get no fill.
            if (game.gameData.ints[3] + 1 != 1 && game.gameData.ints[3] + 1 != 2) {
                if (game.gameData.ints[3] + 1 == 3) {
                    if (skyEvent == 0) {
                        canvas.setColor(Canvas.rgb(26, 146, 220));
                    } else {
                        canvas.setColor(Canvas.rgb(88, 108, 126));
                    }
                    canvas.fillRect(0.0F, 0.0F, MallScreen.getScaledWidth(), fillHeight);

                    int dusk = game.gameData.ints[4] * 255 / 10800;
                    if (dusk > 255) dusk = 255;
                    canvas.setColor(Canvas.rgb(17, 20, 24));
                    canvas.setBlend(1, dusk, 255 - dusk);
                    canvas.fillRect(0.0F, 0.0F, MallScreen.getScaledWidth(), fillHeight);
                    canvas.setBlend(0, 255, 0);
                } else if (game.gameData.ints[3] + 1 == 4) {
                    if (skyNextEvent == 0) {
                        canvas.setColor(Canvas.rgb(26, 146, 220));
                    } else {
                        canvas.setColor(Canvas.rgb(88, 108, 126));
                    }
                    canvas.fillRect(0.0F, 0.0F, MallScreen.getScaledWidth(), fillHeight);

                    int dusk;
                    if (game.gameData.ints[4] >= 10680) {
                        dusk = 255 - (game.gameData.ints[4] - 10680) * 255 / 120;
                    } else {
                        dusk = 255;
                    }
                    canvas.setColor(Canvas.rgb(17, 20, 24));
                    canvas.setBlend(1, dusk, 255 - dusk);
                    canvas.fillRect(0.0F, 0.0F, MallScreen.getScaledWidth(), fillHeight);
                    canvas.setBlend(0, 255, 0);
                }
            } else {
                if (skyEvent == 0) {
                    canvas.setColor(Canvas.rgb(26, 146, 220));
                } else {
                    canvas.setColor(Canvas.rgb(88, 108, 126));
                }
                canvas.fillRect(0.0F, 0.0F, MallScreen.getScaledWidth(), fillHeight);
            }

            if (game.gameData.ints[4] >= 10680) {
            }
        }

        // 每层的背景状态
        int[] floorBlue2 = new int[20];
        // One background status per row from BattleManager.getFoeStatus; drawIcon uses it for
        // every column drawn beyond both map ends.
        for (int i = 0; i < floorBlue2.length; i++) {
            floorBlue2[i] = BattleManager.getInstance().getFoeStatus(i);
        }

        this.disp_departLB = MapCameraController.worldToScreenInto(departPos, ptLeftSide);
        this.disp_departRB = MapCameraController.worldToScreenInto(arrivePos, ptRightSide);

        // The left fill starts one tile left of the map's left end, at the top of row 0. Each pass
        // draws 20 rows stacked upward by tileHeight + tileSize.
        int start_x = disp_departLB[0] - MapCameraController.tileWidth;
        int start_y = disp_departLB[1] - (MapCameraController.tileHeight + MapCameraController.tileSize + 1);

        // 地图左侧之外，从右向左铺满背景
        int i = 0;
        // i moves left one tile per pass. Columns are drawn until a tile lies fully left of the
        // screen or starts past x 500; each tile is tested with AppData.inRange against 500 by
        // 500.
        while (start_x + i + MapCameraController.tileWidth >= 0 && start_x + i <= 500) {
            for (int j = 0; j < 20; j++) {
                int xxx = start_x + i;
                int yyy = start_y - (MapCameraController.tileHeight + MapCameraController.tileSize) * j;
                if (AppData.inRange(xxx, yyy, xxx + MapCameraController.tileWidth, yyy + MapCameraController.tileHeight + MapCameraController.tileSize, 500, 500)) {
                    BattleManager.getInstance().drawIcon(canvas, floorBlue2[j], xxx, yyy);
                }
            }
            i -= MapCameraController.tileWidth;
            String departLeftLog = "disp_departLB : " + disp_departLB;
            String departRightLog = "disp_departRB : " + disp_departRB;
            String startXLog = "start_x : " + start_x;
            String startYLog = "start_y : " + start_y;
            String tileWidthLog = "Camera.MAP_SCREEN_TENANT_W : " + MapCameraController.tileWidth;
        }

        // 地图右侧之外，从左向右铺满背景
        int start_x_r = disp_departRB[0];
        // The right fill mirrors the left, starting at the map's right end and stepping right,
        // with 2000 as the limit.
        int start_y_r = disp_departRB[1] - (MapCameraController.tileHeight + MapCameraController.tileSize + 1);
        for (int k = 0; start_x_r + k + MapCameraController.tileWidth >= 0 && start_x_r + k <= 2000; k = MapCameraController.tileWidth + k) {
            for (int j = 0; j < 20; j++) {
                int xxx = start_x_r + k;
                int yyy = start_y_r - (MapCameraController.tileHeight + MapCameraController.tileSize) * j;
                if (AppData.inRange(xxx, yyy, xxx + MapCameraController.tileWidth, yyy + MapCameraController.tileHeight + MapCameraController.tileSize, 2000, 2000)) {
                    BattleManager.getInstance().drawIcon(canvas, floorBlue2[j], xxx, yyy);
                }
            }
        }

        // 计算地块屏幕位置
        drawFloors(canvas);

        // 地块背景
        BattleManager this_ = BattleManager.getInstance();
        // Row backgrounds are drawn for every positioned cell, occupied or not, before the hover
        // layers and the cell contents go on top.
        for (int y = 0; y < 20; y++) {
            for (int x = 0; x < 30; x++) {
                if (!this.cells[y][x].ready) continue;
                this_.drawIcon(canvas, BattleManager.getInstance().getFoeStatus(y), cells[y][x].cellPos[0], cells[y][x].cellPos[1]);
            }
        }

        BattleManager.getInstance().drawUnitHover(canvas);
        BattleManager.getInstance().drawFoeHover(canvas);

        // 遍历所有可见地块并完成绘制
        for (int y = 0; y < 20; y++) {
            // Occupied cells draw their base tileHeight below cellPos and then their body. The
            // highlight is drawn for every positioned cell, empty or not.
            for (int x = 0; x < 30; x++) {
                if (!this.cells[y][x].ready) continue;
                if (this.cells[y][x].hasTarget) {
                    int startPos_x = cells[y][x].cellPos[0];
                    int startPos_y = cells[y][x].cellPos[1] + MapCameraController.tileHeight;
                    this.cells[y][x].drawBase(canvas, startPos_x, startPos_y, y);

                    this.cells[y][x].drawCell(canvas, cells[y][x].cellPos[0], cells[y][x].cellPos[1], x, y);
                }

                this.cells[y][x].drawHighlight(canvas, cells[y][x].cellPos[0], cells[y][x].cellPos[1]);
            }
        }
    }

    /**
     * 将网格坐标转换为相对摄像机的屏幕坐标
     *
     * @param cell 网格坐标 [x, y]
     * @return 屏幕坐标数组（共享缓冲区）
     */
    public final int[] gridToScreen(int[] cell) {
        // Starts from originPos on screen, adds a fixed 32 pixels per column and getRowHeight per
        // row with y increasing, then makes the point relative to the camera. For example, {2, 3}
        // adds 64 to x and three row heights to y.
        int[] places = MapCameraController.worldToScreen(originPos);
        // Columns here use a fixed 32-pixel width rather than MapCameraController.tileWidth.
        temp[0] = places[0] + cell[0] * 32;
        temp[1] = places[1] + getRowHeight() * cell[1];
        int[] procs = MapCameraController.toCameraRelative(temp);
        temp[0] = procs[0];
        temp[1] = procs[1];
        // The returned array is the shared temp buffer, so a caller that needs two results must
        // copy the first.
        return temp;
    }

    /**
     * Only occupied cells are updated. After that the map-wide tick advances once per call.
     */
    public final void updateCells() {
        // 更新每个地块
        for (int y = 0; y < 20; y++) {
            for (int x = 0; x < 30; x++) {
                if (this.cells[y][x].hasTarget) {
                    this.cells[y][x].update();
                }
            }
        }

        // The modulo wraps tick to 0 when it would reach Integer.MAX_VALUE, so it stays in
        // 0..MAX_VALUE - 1 and never goes negative.
        this.tick = (this.tick + 1) % Integer.MAX_VALUE;
    }

    /**
     * Draws only cells that are occupied and were positioned by drawFloors this frame, so it must
     * be called after drawScene.
     */
    public final void drawCells(Canvas canvas) {
        // 绘制可见地块的覆盖层
        for (int y = 0; y < 20; y++) {
            for (int x = 0; x < 30; x++) {
                if (this.cells[y][x].hasTarget && this.cells[y][x].ready) {
                    this.cells[y][x].drawOverlay(canvas, cells[y][x].cellPos[0], cells[y][x].cellPos[1], x, y);
                }
            }
        }
    }

    /**
     * Recomputes every cell's edge bits from hasTarget alone. placeLine and loadState call it
     * after changing cells, and drawFloors turns the bits into tile margins.
     */
    public final void updateCellFlags() {
        // 清除所有边缘标志
        for (int x = 0; x < 30; x++) {
            for (int y = 0; y < 20; y++) {
                cells[y][x].flagBits = 0;
            }
        }

        // 顶边：1 = 上方无楼层, 2 = 左上角, 4 = 右上角
        for (int x = 0; x < 30; x++) {
            // Bit 1 marks an occupied cell whose cell above is empty, or which is on row 19; row 4
            // never gets it. Bits 2 and 4 are added when the left or right side and the diagonal
            // above that side are both empty, or when the cell is at the map edge. On row 19 only
            // the side neighbour is checked.
            for (int y = 19; y >= 0; y--) {
                if (!cells[y][x].hasTarget) continue;
                else if (y == 19) {
                    cells[y][x].flagBits |= 1;

                    if (x - 1 < 0) {
                        cells[y][x].flagBits |= 2;
                    } else if (!cells[y][x - 1].hasTarget) {
                        cells[y][x].flagBits |= 2;
                    }

                    if (x + 1 > 29) {
                        cells[y][x].flagBits |= 4;
                    } else if (!cells[y][x + 1].hasTarget) {
                        cells[y][x].flagBits |= 4;
                    }
                } else if (y != 4 && !cells[y + 1][x].hasTarget) {
                    cells[y][x].flagBits |= 1;

                    // 左方以及左上方都无楼层
                    if (x - 1 < 0) {
                        cells[y][x].flagBits |= 2;
                    } else if (!cells[y][x - 1].hasTarget) {
                        if (!cells[y + 1][x - 1].hasTarget) {
                            cells[y][x].flagBits |= 2;
                        }
                    }

                    // 右方以及右上方都无楼层
                    if (x + 1 > 29) {
                        cells[y][x].flagBits |= 4;
                    } else if (!cells[y][x + 1].hasTarget) {
                        if (!cells[y + 1][x + 1].hasTarget) {
                            cells[y][x].flagBits |= 4;
                        }
                    }
                }
            }
        }

        // 左边：其他层为 8；第 5 层为 0x20，隔一格仍有楼层时为 0x80
        for (int x = 0; x < 30; x++) {
            // Row 5 uses its own bits. 0x20 marks a left edge with at least two empty columns or
            // the map edge beyond it. 0x80 marks exactly one empty column before another occupied
            // cell; for example, with columns 10 and 12 occupied and 11 empty, cell 12 gets 0x80.
            // Other rows simply get 8.
            for (int y = 0; y < 20; y++) {
                if (!cells[y][x].hasTarget) continue;
                else if (x == 0) {
                    if (y == 5) {
                        cells[y][x].flagBits |= 0x20;
                    } else {
                        cells[y][x].flagBits |= 8;
                    }
                } else {
                    if (!cells[y][x - 1].hasTarget) {
                        if (y == 5) {
                            if (x - 2 >= 0) {
                                if (cells[y][x - 2].hasTarget) {
                                    cells[y][x].flagBits |= 0x80;
                                } else {
                                    cells[y][x].flagBits |= 0x20;
                                }
                            } else {
                                cells[y][x].flagBits |= 0x20;
                            }
                        } else {
                            cells[y][x].flagBits |= 8;
                        }
                    }
                }
            }
        }

        // 右边：其他层为 0x10；第 5 层为 0x40，隔一格仍有楼层时为 0x100
        for (int x = 29; x >= 0; x--) {
            // Mirror of the left pass, looking right: 0x10 on other rows, and on row 5 0x40 for a
            // wide gap or the map edge and 0x100 for a single empty column.
            for (int y = 0; y < 20; y++) {
                if (!cells[y][x].hasTarget) continue;
                else if (x == 29) {
                    if (y == 5) {
                        cells[y][x].flagBits |= 0x40;
                    } else {
                        cells[y][x].flagBits |= 0x10;
                    }
                } else {
                    if (!cells[y][x + 1].hasTarget) {
                        if (y == 5) {
                            if (x + 2 <= 29) {
                                if (cells[y][x + 2].hasTarget) {
                                    cells[y][x].flagBits |= 0x100;
                                } else {
                                    cells[y][x].flagBits |= 0x40;
                                }
                            } else {
                                cells[y][x].flagBits |= 0x40;
                            }
                        } else {
                            cells[y][x].flagBits |= 0x10;
                        }
                    }
                }
            }
        }
    }

    public final void drawHeader(Canvas canvas) {
        // The header strip is drawn only in stages 1 and 2 (gameData.ints[3] + 1 below 3).
        if (game.gameData.ints[3] + 1 < 3) {
            int currentWeather = GameState.currentWeather;
            // Phase 1 forces weather 4. Weather 0 and 1 draw nothing, because of the return on the
            // next line.
            if (GameState.phase == 1) currentWeather = 4;
            if (currentWeather == 0 || currentWeather == 1) return;
            sx = MapCameraController.worldToScreenInto(cameraPos, ptBufD);

            Image heatImage = game.fontRegular.images[82];
            int nSRW = heatImage.getWidth();

            // 根据事件类型选择动画帧所在的纵向位置
            int heatGuiY = 0;
            // Each weather picks a pair of 32-pixel frame rows: 2 uses 0/32, 3 uses 64/96 and 4
            // uses 128/160. (tick % evtMax) * 2 / evtMax is 0 for the first half of each cycle and
            // 1 for the second half. For example, evtMax 10 with tick 27 gives 7 * 2 / 10 = 1, so
            // offset 32. evtMax must be positive.
            if (currentWeather == 2) {
                int evtMax = GameState.heatDeviceCount;
                heatGuiY = tick % evtMax;
                heatGuiY = (heatGuiY * 2) / evtMax;
                heatGuiY *= 32;
            } else if (currentWeather == 3) {
                int evtMax = GameState.heatDeviceLimit;
                heatGuiY = tick % evtMax;
                heatGuiY = (heatGuiY * 2) / evtMax;
                heatGuiY *= 32;
                heatGuiY += 64;
            } else if (currentWeather == 1) {
                int evtMax = GameState.heatTarget;
                heatGuiY = tick % evtMax;
                heatGuiY = (heatGuiY * 2) / evtMax;
                heatGuiY *= 32;
                heatGuiY += 128;
            } else if (currentWeather == 4) {
                int evtMax = GameState.heatTarget;
                heatGuiY = tick % evtMax;
                heatGuiY = (heatGuiY * 2) / evtMax;
                heatGuiY *= 32;
                heatGuiY += 128;
            }
            // Copies of the selected frame are tiled at y 22 across 240 pixels, plus two extra
            // copies so the right end is covered.
            for (int ny = 0; ny < 240 / nSRW + 2; ny++) {
                canvas.drawRegion(
                        heatImage,
                        nSRW * ny + 0,
                        22.0F,
                        0,
                        heatGuiY,
                        nSRW,
                        32
                );
            }
        }
    }

    /**
     * Steps the bubble animation of occupied cells only.
     */
    public final void updateAnimations() {
        for (int y = 0; y < 20; y++) {
            for (int x = 0; x < 30; x++) {
                if (this.cells[y][x].hasTarget) {
                    this.cells[y][x].bubbleEffect.advance();
                }
            }
        }
    }

    /**
     * Clearing message as well as the timer makes the next tryShowMessage call return true at
     * once.
     */
    public final void clearMessage() {
        this.message = null;
        this.messageTimer = 0;
    }

    /**
     * Returns false and uses up one frame of the timer while a message is pending. It never clears
     * message itself; once the timer drops below 0 it returns true.
     */
    public final boolean tryShowMessage() {

        boolean ready = true;

        if (this.message != null && (this.messageTimer >= 0)) {

            this.messageTimer--;
            ready = false;
        }

        return ready;
    }

    /**
     * Clears active and blocked on every occupied cell, then floods again from row 5. Because
     * markReachable takes row 5's full span, the 15 passed as the column is not used there.
     */
    public final void refreshReach() {
        GameMap map = GameMap.getInstance();

        BattleGridCell[][] cells = map.cells;

        for (int x = 0; x < 20; x++) {
            for (int y = 0; y < 30; y++) {
                if (!cells[x][y].hasTarget) continue;

                cells[x][y].active = false;
                this.cells[x][y].blocked = false;
            }
        }

        markReachable(cells, 15, 5);
    }

    public final void setupElevator() {
        int[] tempElev = getElevatorSpan();

        Customer entrance = null;

        // The first type with rentRate 5 becomes the entrance type.
        for (int i = 0; i < game.tenantTypes.length; i++) {
            entrance = game.tenantTypes[i];
            // If no type has rentRate 5, entrance is left as the last type rather than null.
            if (entrance.rentRate == 5) break;
        }
        GameMap map = GameMap.getInstance();
        BattleGridCell[][] cells = map.cells;

        // 中央两格的出入口
        if (!cells[5][14].hasTarget) {
            // The two centre columns of row 5, 14 and 15, get an entrance with its own
            // MoveController unless something already occupies them.
            cells[5][14].setTarget(entrance, 14, 5, entrance.count, entrance.startDay);
            cells[5][14].secondaryEffect = new MoveController(cells[5][14]);
        }

        if (!cells[5][15].hasTarget) {
            cells[5][15].setTarget(entrance, 15, 5, entrance.count, entrance.startDay);
            cells[5][15].secondaryEffect = new MoveController(cells[5][15]);
        }

        // 移除第 5 层其余位置的出入口
        for (int i = 0; i < 30; i++) {
            // Any other row-5 entrance is removed through onCommand(1, ...). This runs before the
            // span ends are set below, so the entrances at the ends survive. For example, a span
            // of 12..17 leaves entrances at 12, 14, 15 and 17.
            if (cells[5][i].hasTarget && cells[5][i].target != null && cells[5][i].target.rentRate == 5 && i != 14 && i != 15) {
                cells[5][i].onCommand(1, i, 5);
            }
        }

        // 可建造范围两端的出入口
        cells[5][tempElev[2]].setTarget(entrance, tempElev[2], 5, entrance.count, entrance.startDay);
        // The span ends are overwritten whether or not they held something, and each gets a fresh
        // MoveController.
        cells[5][tempElev[2]].secondaryEffect = new MoveController(cells[5][tempElev[2]]);
        cells[5][tempElev[3]].setTarget(entrance, tempElev[3], 5, entrance.count, entrance.startDay);
        cells[5][tempElev[3]].secondaryEffect = new MoveController(cells[5][tempElev[3]]);

        // 连通关系
        GridManager.getInstance().rebuildGraph();

        // The graph is rebuilt before reach is refreshed, because markReachable follows the
        // neighbour lists on each cell's renderer.
        this.getInstance().refreshReach();
        game.mallScreen.refreshView();

    }

    public final void initLevel() {

        GameState gameState = GameState.getInstance();

        // Only hasTarget is reset; the other fields of each cell stay as they were until setTarget
        // writes them.
        for (int y = 0; y < 20; y++) {
            for (int x = 0; x < 30; x++) {
                this.cells[y][x].hasTarget = false;
            }
        }

        int[] tempElev = getElevatorSpan();

        Customer floorType = null;

        GameMap map = GameMap.getInstance();
        BattleGridCell[][] cells = map.cells;
        // 配置地基
        for (int i = 0; i < game.tenantTypes.length; i++) {
            // No break, so when several types have rentRate 1, the last one becomes the floor
            // type.
            if (game.tenantTypes[i].rentRate == 1) {
                floorType = game.tenantTypes[i];
            }
        }
        // Floors: the full span on row 5, the span narrowed by two columns each side on row 6, and
        // three cells from the left end + 2 on row 7. For example, a span of 12..17 gives row 5
        // columns 12..17, row 6 columns 14..15 and row 7 columns 14..16.
        map.placeLine(floorType, tempElev[2], 5, tempElev[3], 5);

        map.placeLine(floorType, tempElev[2] + 2, 6, tempElev[3] - 2, 6);
        map.placeLine(floorType, tempElev[2] + 2, 7, tempElev[2] + 2 + 2, 7);

        // shops[i] is the tenantTypes index placed at grids[i], read as {column, row}.
        final int shops[] = {10, 9, 11, 14};
        // 以及坐标
        final int[][] grids = {    // x , y
                {13, 5},
                {16, 5},
                {12, 6},
                {14, 6},
        };

        // 配置初始租户
        for (int i = 0; i < shops.length; i++) {
            Customer shopType = game.tenantTypes[shops[i]];
            // Every cell of the count by startDay footprint gets the same anchor. delayTicks is
            // set to 0 so the anchor cell meets the shop-restore condition in loadState.
            for (int y = 0; y < shopType.startDay; y++) {
                for (int x = 0; x < shopType.count; x++) {
                    cells[grids[i][1] + y][grids[i][0] + x].setTarget(shopType, grids[i][0], grids[i][1], shopType.count, shopType.startDay);
                    cells[grids[i][1] + y][grids[i][0] + x].delayTicks = 0;
                }
            }

            // 左下角的格子持有商店对象
            BattleGridCell holderCell = cells[grids[i][1]][grids[i][0]];
            // Only rentRate 0 types get a Shop. It lives on the anchor cell, the one at grids[i],
            // and is opened, registered and counted in GameState totals.
            if (shopType.rentRate == 0) {
                holderCell.holder = new Shop(holderCell);
                holderCell.holder.openShop();
                gameState.addStore(holderCell.holder);
                gameState.updateTotals();
                holderCell.progress = 0;
                holderCell.muted = false;
            }
        }

        // 连接边的建设

        Customer stairs = game.tenantTypes[1];

        // buildRotation is set before each stairs placement, 0 for the left one and 1 for the
        // right, and the same value is passed as the direction to connectCells. For example, a
        // span of 12..17 puts the stairs at columns 14 and 15.
        game.mallScreen.buildRotation = 0;
        cells[5][tempElev[2] + 2].setTarget(stairs, tempElev[2] + 2, 5, stairs.count, stairs.startDay);
        game.mallScreen.buildRotation = 1;
        cells[5][tempElev[3] - 2].setTarget(stairs, tempElev[3] - 2, 5, stairs.count, stairs.startDay);

        GridManager.getInstance().connectCells(stairs, tempElev[2] + 2, 5, 0);
        GridManager.getInstance().connectCells(stairs, tempElev[3] - 2, 5, 1);

        // 连通关系
        GridManager.getInstance().rebuildGraph();

        // Reach is refreshed after the graph rebuild, as in setupElevator, and the mall screen
        // view is updated last.
        this.getInstance().refreshReach();
        game.mallScreen.refreshView();

    }

}
