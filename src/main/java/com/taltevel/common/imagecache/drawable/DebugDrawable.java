/*
 * Wraps another drawable and, after it draws, paints a small right triangle in the top-left corner
 * whose color marks the image's ImgSource: black for none, red for Http, blue for DiskCache, dark
 * gray for DiskCustom, green otherwise.
 */
package com.taltevel.common.imagecache.drawable;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.drawable.Drawable;

import com.taltevel.common.imagecache.ImgSource;

/**
 * 在图片左上角绘制一个小三角形, 颜色表示图片的来源
 */
public class DebugDrawable extends ForwardingDrawable {
    private static final Paint sPaint = new Paint(); //小三角形画笔

    private float mDensity; //屏幕像素密度
    private int mColor; //根据图片的来源显示不同的颜色

    public DebugDrawable(Drawable drawable, Resources res, ImgSource from) {
        super(drawable);
        mDensity = res.getDisplayMetrics().density;
        int color;
        if (from == null) {
            color = Color.BLACK;//无来源
        } else if (from == ImgSource.Http) {
            color = Color.RED;//网络
        } else if (from == ImgSource.DiskCache) {
            color = Color.BLUE;//默认磁盘缓存
        } else if (from == ImgSource.DiskCustom) {
            color = Color.DKGRAY;//自定义磁盘缓存
        } else {
            color = Color.GREEN;//其他来源
        }
        mColor = color;
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);

        drawDebugIndicator(canvas);
    }

    private void drawDebugIndicator(Canvas canvas) {
        // The paint is static and shared by every instance, so its color is set before each of the
        // two fills.
        sPaint.setColor(Color.WHITE);
        int width = canvas.getWidth(), height = canvas.getHeight();
        // Example: a 40x100 canvas gives 40 / 4 = 10, and a 4x4 canvas gives 1, which is raised to
        // 2.
        if (width < 64 || height < 64) {//边长为宽高中的最小值除以4, 最小为2
            width = height = Math.max(Math.min(width, height) / 4, 2);
        } else {//默认大小尺寸为16x16
            width = height = 16;
        }

        Point v1 = new Point(0, 0);
        // Sizes are scaled by density: at density 2 with base 16 the white triangle is 32 pixels
        // and the colored one is (16 - 1) * 2 = 30, leaving a white edge along the hypotenuse.
        int sideLength = (int) (width * mDensity);
        Path path = getTrianglePath(v1, sideLength);
        canvas.drawPath(path, sPaint);

        sPaint.setColor(mColor);
        v1 = new Point(0, 0);
        sideLength = (int) ((width - 1) * mDensity);
        path = getTrianglePath(v1, sideLength);
        canvas.drawPath(path, sPaint);
    }

    /**
     * 以p1为直角顶点, 两条直角边长度均为length, 分别沿x轴和y轴正方向的三角形
     */
    private static Path getTrianglePath(Point p1, int length) {
        Point p2 = new Point(p1.x + length, p1.y);
        Point p3 = new Point(p1.x, p1.y + length);

        // Only three points are added; filling with the paint's fill style closes the shape back
        // to p1.
        Path path = new Path();
        path.moveTo(p1.x, p1.y); // Starting point
        path.lineTo(p2.x, p2.y); // First vertex
        path.lineTo(p3.x, p3.y); // Second vertex

        return path;
    }
}
