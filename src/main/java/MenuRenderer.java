/*
 * Rebuilds small images from one packed byte array and draws them. The data starts with a frame
 * count, followed by a 12-byte record per frame, then a two-byte length and a shared block of that
 * length, then each frame's own bytes wherever its record points. createFrameImage joins the fixed
 * header and trailer arrays with a frame's record bytes, the shared block and its own data, then
 * decodes the result with Image.createImage. With cacheMode 0, loadFrame keeps decoded images in
 * frames and releaseFrame drops them; every draw method decodes anew when no cached image is
 * present. The last renderer constructed is stored in the static instance.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuRenderer {

    // PNG文件头转byte数组
    private static final byte[] pngHeader = new byte[]{
        (byte) 0x89,
        (byte) 0x50,
        (byte) 0x4E,
        (byte) 0x47,
        (byte) 0x0D,
        (byte) 0x0A,
        (byte) 0x1A,
        (byte) 0x0A,
        (byte) 0x00,
        (byte) 0x00,
        (byte) 0x00,
        (byte) 0x0D,
        (byte) 0x49,
        (byte) 0x48,
        (byte) 0x44,
        (byte) 0x52,
        (byte) 0x00,
        (byte) 0x00,
        (byte) 0x00,
        (byte) 0x00,
        (byte) 0x00,
        (byte) 0x00,
        (byte) 0x00,
        (byte) 0x00,
        (byte) 0x08,
        (byte) 0x03,
        (byte) 0x00,
        (byte) 0x00,
        (byte) 0x00};
    // PNG文件尾转byte数组
    private static final byte[] pngTrailer = new byte[]{
        (byte) 0x00,
        (byte) 0x00,
        (byte) 0x00,
        (byte) 0x00,
        (byte) 0x49,
        (byte) 0x45,
        (byte) 0x4E,
        (byte) 0x44,
        (byte) 0xAE,
        (byte) 0x42,
        (byte) 0x60,
        (byte) 0x82};
    private int cacheMode;// 缓存模式：0：缓存图片 其他：不缓存
    private int extraLength;// PAL分块长度
    private byte[] data;// 组合后的数据
    private Image[] frames;// 缓存的图片帧
    private int clipWidth; // 剪切窗口的宽度
    private int clipHeight; // 剪切窗口的高度
    public static MenuRenderer instance; // 图片资源加载器实例

    // 构造函数
    public MenuRenderer(int cacheMode, InputStream in, int width, int height) throws IOException {
        this.cacheMode = cacheMode;// 设置缓存模式
        clipWidth = width;// 设置剪切窗口宽度
        clipHeight = height;// 设置剪切窗口高度
        // The caller's stream is read to its end but left open; the other constructor closes its
        // own.
        data = readStream(in);// 读取数据
        // With 3 frames, the records fill bytes 1 to 36, the length comes from bytes 37 and 38,
        // and the shared block starts at 39. A count of 0 leaves extraLength and frames unset.
        if (data[0] > 0) {// 如果数据下标0处值大于0
            extraLength = (data[12 * data[0] + 1] << 8) | (data[12 * data[0] + 2] & 0xff);// 设置PAL分块长度
            if (cacheMode == 0) {// 如果缓存模式为0
                frames = new Image[data[0]];// 设置frames为图片数组
            }
        }
        instance = this;// 设置实例为当前对象
    }

    // 构造函数
    public MenuRenderer(int cacheMode, String resourcePath, int width, int height) {
        try {
            this.cacheMode = cacheMode;// 保存缓存模式
            clipWidth = width;// 保存剪切宽度
            clipHeight = height;// 保存剪切高度
            InputStream in = getClass().getResourceAsStream(resourcePath);
            try {
                data = readStream(in);// 读取数据
            } finally {
                // Closes the stream even when reading fails; the exception then reaches the catch
                // below.
                in.close();
            }
            if (data[0] > 0) {// 如果帧数大于0
                extraLength = (data[12 * data[0] + 1] << 8) | (data[12 * data[0] + 2] & 0xff);// 设置PAL分块长度
                if (cacheMode == 0) {
                    frames = new Image[data[0]];// 设置frames为图片数组
                }
            }
            instance = this;// 设置实例为当前对象
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 获取指定帧宽度
    public int getFrameWidth(int index) {
        // In any other cacheMode, frames is null and the short-circuit keeps it from being
        // touched; the record's width byte is used instead of decoding.
        if (cacheMode != 0 || frames[index] == null) {// 如果缓存帧为空
            // The record's byte, read unsigned as overlapsClip reads it.
            return data[12 * index + 1] & 0xff; // 返回宽度字节
        }
        return frames[index].getWidth();// 返回宽度
    }

    //获取指定帧高度
    public int getFrameHeight(int index) {
        if (cacheMode != 0 || frames[index] == null) {// 如果缓存帧为空
            return data[12 * index + 2] & 0xff;// 返回高度字节
        }
        return frames[index].getHeight();// 返回高度
    }

    // 释放图片帧
    public void releaseFrame(int index) {
        if (cacheMode == 0) {// 如果缓存模式为0
            frames[index] = null;// 设置帧为null
        }
    }

    // 加载指定索引的帧图片
    public void loadFrame(int index) {
        // Does nothing in other modes; calling it again decodes a fresh image and replaces the
        // cached one.
        if (cacheMode == 0) {//如果缓存模式为0
            frames[index] = createFrameImage(index);//创建给定的帧图片
        }
    }

    // 加载所有帧图片
    public void loadAllFrames() {
        for (int i = 0; i < data[0]; i++) {// 遍历所有的帧图片
            loadFrame(i);// 加载该帧图片
        }
    }

    // 释放所有帧图片
    public void releaseAllFrames() {
        for (int i = 0; i < data[0]; i++) {// 遍历所有的帧图片
            releaseFrame(i);// 释放该帧图片
        }
    }

    /**
     * The record holds, from frameBase: width, height, a two-byte data offset, a two-byte data
     * length, signed x and y draw offsets, then four bytes copied straight after the header.
     * Example: index 2 gives frameBase 25, so width is data[25], the draw offsets are at 31 and
     * 32, and the four bytes are 33 to 36.
     */
    public Image createFrameImage(int index) {
        int frameBase = 12 * index + 1;                                            // 获取起始位置
        int offset = 0;                                                       // 数组中保存的起始位置
        // Big-endian length from the record's fifth and sixth bytes.
        int dataLength = data[frameBase + 4] << 8 | data[frameBase + 5] & 0xff;       // 获取长度
        // The header is 29 bytes and the trailer 12, so extraLength 30 and dataLength 200 give 29
        // + 4 + 30 + 200 + 12 = 275 bytes.
        byte[] bytes = new byte[pngHeader.length + 4 + extraLength + dataLength + pngTrailer.length];       // 新建数组
        System.arraycopy(pngHeader, 0, bytes, offset, pngHeader.length);         // 拷贝header
        offset += pngHeader.length;                                                 // 更新下标
        System.arraycopy(data, frameBase + 8, bytes, offset, 4);               // 拷贝IHDR块的CRC
        offset += 4;                                                                // 更新下标
        System.arraycopy(data, 12 * data[0] + 3, bytes, offset, extraLength);     // 拷贝 PLTE 块
        offset += extraLength;                                                       // 更新下标
        // The source offset is absolute within data, taken from the record's third and fourth
        // bytes.
        System.arraycopy(data, data[frameBase + 2] << 8 | data[frameBase + 3] & 0xff, bytes, offset, dataLength);       // 拷贝主要数据
        offset += dataLength;                                                             // 更新下标
        System.arraycopy(pngTrailer, 0, bytes, offset, pngTrailer.length);         // 拷贝文件尾
        // Both positions lie inside the copied header, so these writes must come after the header
        // copy, or it would overwrite them.
        bytes[19] = data[frameBase];                                               // 设置png宽度，一个byte
        bytes[23] = data[frameBase + 1];                                           // 设置png高度，一个byte
        return Image.createImage(bytes, 0, bytes.length);                             // 返回图像
    }

    // 判断给定的区域是否可见
    public boolean overlapsClip(int index, int tx, int ty, int cx, int cy, int cw, int ch) {
        // An index at or past the frame count counts as not visible, so nothing is read past the
        // records.
        if (index >= data[0]) {
            return false;
        }
        int base = (index = 12 * index);
        byte ox = data[index + 7];
        byte oy = data[base + 8];
        // Offsets are signed bytes; width and height are unsigned. Example: tx 100, ox -5, width
        // 20, cx 0, cw 240: the left edge 95 is at most 240 and the right edge 115 exceeds 0, so
        // the frame is visible.
        boolean visible = tx + ox <= cw && ty + oy <= ch && tx + ox + (data[base + 1] & 0xff) > cx && ty + oy + (data[base + 2] & 0xff) > cy;
        return visible;
    }

    // 绘制帧
    public void drawFrame(Graphics g, int index, int x, int y, int anchor, boolean isClip) {
        int base;
        // With isClip set, the frame is skipped when it misses the area from (0, 0) to the size
        // given at construction.
        if (isClip && !overlapsClip(index, x, y, 0, 0, clipWidth, clipHeight)) {
            return;
        }
        // Uses the cached image only in mode 0 when that slot is loaded; otherwise it decodes one
        // for this call.
        Image image = cacheMode == 0 && frames[index] != null ? frames[index] : createFrameImage(index);
        if (isClip) {
            base = (index = 12 * index);
            // Only clipped drawing adds the record's x and y offsets; unclipped drawing places the
            // image at x, y as given.
            g.drawImage(image, x + data[index + 7], y + data[base + 8], anchor);
        } else {
            g.drawImage(image, x, y, anchor);
        }
    }

    // 绘制指定帧
    public void drawFrameAt(Graphics g, int index, int x, int y) {
        try {
            Image image = cacheMode == 0 && frames[index] != null ? frames[index] : createFrameImage(index);
            // Anchor 20 is Graphics.TOP | Graphics.LEFT. Failures such as a bad index are printed
            // with the position rather than thrown.
            g.drawImage(image, x, y, 20);
        } catch (Exception e) {
            e.printStackTrace();
            System.out.println("index=" + index + " x=" + x + " y=" + y);
        }
    }

    // 绘制指定帧
    public void drawFrameOffset(Graphics g, int index, int x, int y) {
        try {
            // An index at or past the count draws nothing; a negative index still fails and
            // reaches the catch.
            if (index >= data[0]) {
                return;
            }
            Image img = cacheMode == 0 && frames[index] != null ? frames[index] : createFrameImage(index);
            int base;
            // Adds the record's signed offsets and draws from the top-left corner.
            g.drawImage(img, x + data[(base = 12 * index) + 7], y + data[base + 8], 20);
        } catch (Exception e) {
            e.printStackTrace();
            System.out.println("index=" + index + " x=" + x + " y=" + y);
        }
    }

    // 按指定变换绘制帧
    public void drawScaledFrame(Graphics g, int index, int x, int y, int anchor, int rotate) {
        Image frame = cacheMode == 0 && frames[index] != null ? frames[index] : this.createFrameImage(index);
        // Draws the whole image with rotate as the drawRegion transform code, so quarter-turn
        // codes swap its drawn width and height.
        g.drawRegion(frame, 0, 0, frame.getWidth(), frame.getHeight(), rotate, x, y, anchor);
    }

    // 读取Stream
    private static byte[] readStream(InputStream is) throws IOException {
        int len, off = 0, buffSize = 4096;
        // The one extra byte keeps the buffer from filling once the available bytes arrive, so the
        // next read can return -1 without growing it first.
        byte[] buff = new byte[is.available() + 1];
        while ((len = is.read(buff, off, buff.length - off)) != -1) {
            // The buffer grows by 4096 whenever it fills, since a read with no room left returns 0
            // and would never report the end. Example: available 100 gives 101 bytes; a read of
            // 100 leaves off at 100, and the next read returns -1.
            if ((off += len) == buff.length) {
                byte[] temp = new byte[buff.length + buffSize];
                System.arraycopy(buff, 0, temp, 0, off);
                buff = temp;
            }
        }
        // Copies out exactly off bytes, dropping the unused tail.
        byte[] r = new byte[off];
        System.arraycopy(buff, 0, r, 0, off);
        return r;
    }
}
