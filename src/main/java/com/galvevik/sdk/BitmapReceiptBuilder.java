/*
 * Lays out receipt content as a list of text blocks and images and keeps their summed height in
 * totalHeight. Text is wrapped by StaticLayout at a fixed width of 576 pixels. getBitmap then
 * renders the list into one or more ARGB_8888 bitmaps in two passes: the first groups items into
 * piece heights, the second draws each item onto its piece with a canvas moved down item by item.
 * Width, maximum piece height, background color and printing speed are overridable hooks, and
 * reset empties the list.
 */
package com.galvevik.sdk;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.Base64;

import java.util.ArrayList;

public class BitmapReceiptBuilder {

    protected enum Type {
        Text,
        Image
    }

    public enum TextAlignment {
        ALIGN_NORMAL,
        ALIGN_CENTER,
        ALIGN_OPPOSITE
    }

    private class Data {
        public Type type;
        public StaticLayout textLayout;
        public Bitmap image;
        public TextAlignment imageAlign;
    }

    /**
     * totalHeight must equal the summed height of the items in dataList, because getBitmap sizes
     * its bitmaps from it.
     */
    protected ArrayList<Data> dataList;
    protected int totalHeight = 0;

    public BitmapReceiptBuilder() {
        reset();
    }

    public void reset() {
        dataList = new ArrayList<Data>();
        totalHeight = 0;
    }

    /**
     * Ratio of content height to printing speed, never below 1. With a speed of 200, 1000 pixels
     * give 5.0 and 100 pixels give 1. With the default speed the result is 1.
     */
    public float getTimeoutMultiplier() {
    	return Math.max((float)totalHeight / getPrintingSpeed(), 1f);
    }
    
    public void addImage(String bitmapStr, TextAlignment textAlignment) {
        // decodeByteArray returns null for bytes it cannot decode, and the overload below then
        // throws a NullPointerException.
        byte[] data = Base64.decode(bitmapStr, Base64.NO_WRAP);
        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
        addImage(bitmap, textAlignment);
    }

    public void addImage(Bitmap bitmap, TextAlignment textAlignment) {
        // Cuts an image taller than the maximum piece height into strips. A 2500-pixel image with
        // a limit of 1000 becomes strips of 1000, 1000 and 500. With the default limit, no image
        // is cut.
        if (bitmap.getHeight() > getMaximumPieceHeight()) {
            for (int y = 0; y < bitmap.getHeight(); y += getMaximumPieceHeight()) {
                Bitmap piece = Bitmap.createBitmap(bitmap, 0, y, bitmap.getWidth(), Math.min(getMaximumPieceHeight(),
                        bitmap.getHeight() - y));
                Data data = new Data();
                data.type = Type.Image;
                data.image = piece;
                data.imageAlign = textAlignment;
                dataList.add(data);
                totalHeight += data.image.getHeight();
            }
        } else {
            Data data = new Data();
            data.type = Type.Image;
            data.image = bitmap;
            data.imageAlign = textAlignment;
            dataList.add(data);
            totalHeight += data.image.getHeight();
        }
    }
    
    public void addText(String text, TextAlignment textAlignment, TextProperties textProperties) {
        TextPaint textPaint = new TextPaint();
        textPaint.setTypeface(Typeface.create(textProperties.typeFace, Typeface.NORMAL));
        textPaint.setTextSize(textProperties.textSize);
        // Each enum value maps onto the Layout.Alignment of the same name, and a null
        // textAlignment throws at the first equals.
        Layout.Alignment alignment = Layout.Alignment.ALIGN_NORMAL;
        if (textAlignment.equals(TextAlignment.ALIGN_NORMAL)) {
        	alignment = Layout.Alignment.ALIGN_NORMAL;
        } else if (textAlignment.equals(TextAlignment.ALIGN_CENTER)) {
        	alignment = Layout.Alignment.ALIGN_CENTER;
        } else if (textAlignment.equals(TextAlignment.ALIGN_OPPOSITE)) {
        	alignment = Layout.Alignment.ALIGN_OPPOSITE;
        }
        addText(text, alignment, textPaint);
    }
    
    public void addText(String text, Layout.Alignment alignment, TextPaint textPaint) {
        Data data = new Data();
        data.type = Type.Text;
        // Wraps the text at getTotalWidth(), with a spacing multiplier of 1, one extra pixel per
        // line and no font padding, so the layout height already counts the wrapped lines.
        data.textLayout = new StaticLayout(text, textPaint, getTotalWidth(), alignment, 1f, 1f,
                false);

        dataList.add(data);
        totalHeight += data.textLayout.getHeight();
    }

    public Bitmap[] getBitmap() {
        return getBitmap(getMaximumPieceHeight());
    }

    public Bitmap[] getBitmap(int maxheight) {
        ArrayList<Bitmap> bitmaps = new ArrayList<Bitmap>();

        // For example, with maxheight 100 and items of 40, 50 and 30, the first two fill a
        // 90-pixel piece and the 30 starts a second piece.
        if (totalHeight > maxheight) {
            int segmentHeight = 0;
            int newSegmentHeight = 0;
            for (Data data : dataList) {
                if (data.type.equals(Type.Text)) {
                    newSegmentHeight = data.textLayout.getHeight();
                } else if (data.type.equals(Type.Image)) {
                    newSegmentHeight = data.image.getHeight();
                }
                if (segmentHeight + newSegmentHeight <= maxheight) {
                    segmentHeight += newSegmentHeight;
                } else {
                    // An item taller than maxheight that comes first has no piece before it.
                    if (segmentHeight > 0) {
                        bitmaps.add(Bitmap.createBitmap(getTotalWidth(), segmentHeight, Bitmap.Config.ARGB_8888));
                    }
                    // An item taller than maxheight forms a piece of its own height, so a piece
                    // can exceed a maxheight smaller than the limit used to cut images.
                    segmentHeight = newSegmentHeight;
                }
            }
            // the remaining items form the last piece
            if (segmentHeight > 0) {
                bitmaps.add(Bitmap.createBitmap(getTotalWidth(), segmentHeight, Bitmap.Config.ARGB_8888));
            }
        } else {
            Bitmap bitmap = Bitmap.createBitmap(getTotalWidth(), totalHeight, Bitmap.Config.ARGB_8888);
            bitmaps.add(bitmap);
        }

        int dataIdx = 0;
        int dataHeight = 0;
        bitmapLoop:
        for (Bitmap bitmap : bitmaps) {
            Canvas c = new Canvas(bitmap);
            c.drawColor(getBackgroundColor());
            int segmentHeight = 0;
            int lastIdx = dataIdx;
            for (; dataIdx < dataList.size(); dataIdx++) {
                Data data = dataList.get(dataIdx);
                if (data.type.equals(Type.Text)) {
                    dataHeight = data.textLayout.getHeight();
                    segmentHeight += dataHeight;
                    
                    if(segmentHeight > bitmap.getHeight()){
                    	// the item that does not fit starts the next piece
                    	continue bitmapLoop;
                    }
                    data.textLayout.draw(c);
                    lastIdx = dataIdx;
                } else if (data.type.equals(Type.Image)) {
                    dataHeight = data.image.getHeight();
                    segmentHeight += dataHeight;
                                        
                    if (segmentHeight > bitmap.getHeight()){
                    	continue bitmapLoop;
                    }

                    // A 200-pixel-wide image sits at 376 when opposite and at 188 when centered;
                    // the integer division happens before the conversion to float.
                    float left = 0;
                    if (data.imageAlign == TextAlignment.ALIGN_OPPOSITE) {
                    	left = getTotalWidth() - data.image.getWidth();
                    } else if (data.imageAlign == TextAlignment.ALIGN_CENTER) {
                    	left = (getTotalWidth() - data.image.getWidth()) / 2;
                    }

                    c.drawBitmap(data.image, left, 0, null);
                    lastIdx = dataIdx;
                }
                // Moving the canvas down lets every item draw at y 0, and since each piece gets a
                // new canvas, the offset starts again at 0.
                c.translate(0, dataHeight);
            }
            dataIdx = lastIdx;
        }

        return bitmaps.toArray(new Bitmap[0]);
    }

    public int getTotalWidth() {
        return 576;
    }

    public int getMaximumPieceHeight() {
        return Integer.MAX_VALUE;
    }

    public int getBackgroundColor() {
        return Color.TRANSPARENT;
    }
    
    public int getPrintingSpeed() {
        return Integer.MAX_VALUE;
    }
    
    /**
     * As a non-static inner class, it must be created from a builder instance, as in builder.new
     * TextProperties(family, size).
     */
    public class TextProperties{
    	public String typeFace;
    	public int textSize;
    	
    	public TextProperties(String typeFace, int textSize){
    		this.typeFace = typeFace;
    		this.textSize = textSize;
    	}
    }
}
