package com.galvevik.sdk.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The on-screen PIN pad of the D20 reader: ten digit keys in a 3 by 4 grid under a line that shows
 * each entered digit as a dot. The reader reads touches itself; it learns where the keys are from
 * getD20LayoutKeys.
 */
class PinPadView extends View {
    private static final int BACKGROUND = Color.rgb(0x20, 0x21, 0x24);
    private static final int KEY = Color.rgb(0x3C, 0x40, 0x43);
    private static final int DELETE_KEY = Color.rgb(0xB3, 0x26, 0x1E);
    private static final int TEXT = Color.WHITE;
    private static final String DELETE = "DEL";

    /** Key labels by grid cell, row by row; null leaves a cell empty. */
    private final String[] cells = {"1", "2", "3", "4", "5", "6", "7", "8", "9", null, "0", null};
    private final Rect[] keys = new Rect[cells.length];
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int input;

    PinPadView(Context context) {
        super(context);
        for (int i = 0; i < keys.length; i++) keys[i] = new Rect();
        paint.setTextAlign(Paint.Align.CENTER);
    }

    /** Shows count digits as entered. */
    void setInput(int count) {
        input = count;
        invalidate();
    }

    /** Puts a delete key left of the bottom digit. */
    void drawDelButton() {
        cells[9] = DELETE;
        invalidate();
    }

    /** Places the ten digits in random cells. */
    void randomizeNums() {
        List<String> digits = new ArrayList<>();
        List<Integer> at = new ArrayList<>();
        for (int i = 0; i < cells.length; i++) {
            if (cells[i] != null && !DELETE.equals(cells[i])) {
                digits.add(cells[i]);
                at.add(i);
            }
        }
        Collections.shuffle(digits, new SecureRandom());
        for (int i = 0; i < at.size(); i++) cells[at.get(i)] = digits.get(i);
        invalidate();
    }

    /** Each key as "label:left,top,right,bottom" in screen pixels, entries joined by ';'. */
    String getD20LayoutKeys() {
        int[] origin = new int[2];
        getLocationOnScreen(origin);
        StringBuilder layout = new StringBuilder();
        for (int i = 0; i < cells.length; i++) {
            if (cells[i] == null) continue;
            Rect key = keys[i];
            if (layout.length() > 0) layout.append(';');
            layout.append(cells[i]).append(':').append(origin[0] + key.left).append(',').append(origin[1] + key.top)
                    .append(',').append(origin[0] + key.right).append(',').append(origin[1] + key.bottom);
        }
        return layout.toString();
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        int top = height / 5;
        int cellWidth = width / 3;
        int cellHeight = (height - top) / 4;
        int gap = Math.max(2, Math.min(cellWidth, cellHeight) / 12);
        for (int i = 0; i < keys.length; i++) {
            int left = (i % 3) * cellWidth;
            int upper = top + (i / 3) * cellHeight;
            keys[i].set(left + gap, upper + gap, left + cellWidth - gap, upper + cellHeight - gap);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(BACKGROUND);
        int top = getHeight() / 5;
        paint.setColor(TEXT);
        paint.setTextSize(top / 2f);
        StringBuilder dots = new StringBuilder();
        for (int i = 0; i < input; i++) dots.append("\u2022 ");
        canvas.drawText(dots.toString().trim(), getWidth() / 2f, top * 0.7f, paint);
        for (int i = 0; i < cells.length; i++) {
            if (cells[i] == null) continue;
            Rect key = keys[i];
            paint.setColor(DELETE.equals(cells[i]) ? DELETE_KEY : KEY);
            canvas.drawRect(key, paint);
            paint.setColor(TEXT);
            paint.setTextSize(key.height() / (DELETE.equals(cells[i]) ? 3f : 2f));
            canvas.drawText(cells[i], key.exactCenterX(), key.exactCenterY() + paint.getTextSize() / 3f, paint);
        }
    }
}
