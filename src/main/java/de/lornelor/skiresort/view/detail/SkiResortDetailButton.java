/*
 * Button that paints a small badge in its top right corner: a translucent black oval with white
 * text centered in it, drawn before the button's own content. The badge size comes from a 50 by 30
 * dp bitmap created once in setup, whose width and height are the only things the drawing code
 * reads from it. setBubbleText stores the text and requests a redraw. A null or empty text draws
 * no badge.
 */
package de.lornelor.skiresort.view.detail;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.widget.Button;

import de.lornelor.skiresort.R;
import de.lornelor.skiresort.helpers.FormatHelper;

class SkiResortDetailButton extends Button {
    String bubbleText;
    Paint paint;
    Bitmap bitmap;
	RectF rectF;
	Context context;

    public SkiResortDetailButton(Context context) {
        super(context);
        this.context = context;
        setup();
    }

    public SkiResortDetailButton(Context context, String bubbletext) {
        super(context);
        this.bubbleText = bubbletext;
        this.context = context;
        setup();
    }

    public void setBubbleText(String text) {
        this.bubbleText = text;
        invalidate();
    }
    
    /**
     * @description: Initialisiere die Objekte beim Konstruktor Aufruf für Canvas Elemente
     */
    private void setup(){
        paint = new Paint();
        bitmap = Bitmap.createBitmap(FormatHelper.dp2px(50), FormatHelper.dp2px(30), Bitmap.Config.ARGB_8888);
    }
    
    @Override
    protected void onDraw(Canvas canvas) {

        if (bubbleText != null && !bubbleText.isEmpty()) {


            paint.setColor(this.getResources().getColor(R.color.black_transculent));
            paint.setStyle(Paint.Style.FILL);
            paint.setAntiAlias(true);

            // The badge rectangle is computed at the first draw that has text, and again only when
            // the width has changed since.
            if(rectF == null || rectF.right != this.getWidth()){
            	// The oval spans the bitmap's width leftwards from the right edge and runs from
            	// y=1 down to the bitmap's height, e.g. a 300 px wide button with a 150 px bitmap
            	// gets left 150 and right 300.
            	rectF = new RectF(this.getWidth()-bitmap.getWidth(), 1, this.getWidth(), bitmap.getHeight());
            }
            canvas.drawOval(rectF , paint);

            // Draw text
            paint.setColor(Color.WHITE);
            paint.setStyle(Paint.Style.STROKE);
            paint.setTextSize(FormatHelper.dp2px(11));
            paint.setTextAlign(Paint.Align.CENTER);
            // The text is centered horizontally in the oval, and its baseline sits a third of the
            // text size below the oval's vertical middle so the glyphs look roughly centered.
            canvas.drawText(bubbleText, (this.getWidth() - (bitmap.getWidth() / 2)), (bitmap.getHeight() / 2) + (paint.getTextSize() / 3), paint);


        }
        super.onDraw(canvas);

    }
}
