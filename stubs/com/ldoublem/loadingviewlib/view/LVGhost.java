package com.ldoublem.loadingviewlib.view;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Stand-in for the loading-view library's LVGhost, which no registry here serves: a plain solid
 * circle that bobs up and down between startAnim() and stopAnim().
 */
public class LVGhost extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final ObjectAnimator animator = ObjectAnimator.ofFloat(this, "translationY", 0f, -24f);

    public LVGhost(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.rgb(0x21, 0x96, 0xF3));
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setRepeatMode(ValueAnimator.REVERSE);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, Math.min(getWidth(), getHeight()) / 3f, paint);
    }

    public void startAnim() {
        animator.start();
    }

    public void stopAnim() {
        animator.cancel();
    }
}
