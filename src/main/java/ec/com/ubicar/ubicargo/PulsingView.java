/*
 * Custom view that draws a fixed inner circle of radius 10. While animation is on, it also draws a
 * translucent outer ring whose radius swings between 10 and 40 by 0.2 per frame, and onDraw
 * redraws itself to keep the motion going. animateButton switches the ring on or off, and the
 * static pulseAnimation builds a separate repeating scale animation for an ImageView.
 */
package ec.com.ubicar.ubicargo;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.ImageView;

public class PulsingView extends View
{
    Paint mCirclePaint;
    Paint mBackgroundPaint;
    float mRadius = 25;
    static float MAX_RADIUS_VALUE = 40;
    static float MIN_RADIUS_VALUE = 10;
    float mAnimationSpeed = 0.2f;
    boolean mAnimationOn = true;
    /**
     * True while the ring is shrinking; onDraw flips it when the radius reaches either bound.
     */
    boolean mPaintGoBack = false;
    int mColor;

    public PulsingView(Context context)
    {
        super(context);
        mColor = ContextCompat.getColor(context, R.color.colorAccent);
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        int width = getMeasuredWidth();
        int height = getMeasuredHeight();

        int centerX = (width / 2);
        int centerY = (height / 2);

        //draw inside circle
        mCirclePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mCirclePaint.setColor(mColor);

        mBackgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // The ring uses the accent colour at 40% of its alpha, for example 255 becomes 102.
        mBackgroundPaint.setColor(adjustAlpha(mColor, 0.4f));

        canvas.drawCircle(centerX, centerY, MIN_RADIUS_VALUE, mCirclePaint);

        //draw pulsing outer ring
        if (mAnimationOn)
        {
            // Starting at 25, the ring grows to 40 in about 75 frames, then shrinks to 10 in about
            // 150 more; the checks use >= and <= because float steps of 0.2 may land slightly past
            // a bound.
            if (mRadius >= MAX_RADIUS_VALUE)
            {
                mPaintGoBack = true;
            }
            else
            {
                if (mRadius <= MIN_RADIUS_VALUE)
                    mPaintGoBack = false;
            }

            canvas.drawCircle(centerX, centerY, mRadius, mBackgroundPaint);
            if (mPaintGoBack)
            { //indicates whether the radius should grow or shrink
                mRadius = mRadius - mAnimationSpeed;
            }
            else
            {
                mRadius = mRadius + mAnimationSpeed;
            }
            // Requesting another draw from inside onDraw is what drives the animation; the redraws
            // stop only once mAnimationOn is false.
            invalidate();
        }

        super.onDraw(canvas);
    }

    public void animateButton(boolean activation)
    {
        // Resetting to the minimum makes the ring restart from the inner circle's size when it is
        // switched on again.
        if (!activation)
            mRadius = MIN_RADIUS_VALUE;
        mAnimationOn = activation;
        invalidate();
    }

    public int adjustAlpha(int color, float factor)
    {
        int alpha = Math.round(Color.alpha(color) * factor);
        int red = Color.red(color);
        int green = Color.green(color);
        int blue = Color.blue(color);
        return Color.argb(alpha, red, green, blue);
    }//end adjustAlpha

    /**
     * Returns an animator that is not yet started; it scales the view to 1.1 over 310 ms and
     * reverses forever, and the caller must start and cancel it.
     */
    public static ObjectAnimator pulseAnimation(ImageView shutterButton)
    {
        PropertyValuesHolder p1 = PropertyValuesHolder.ofFloat("scaleX", 1.1f);
        PropertyValuesHolder p2 = PropertyValuesHolder.ofFloat("scaleY", 1.1f);

        ObjectAnimator scaleAnimation = ObjectAnimator.ofPropertyValuesHolder(shutterButton, p1, p2);
        scaleAnimation.setDuration(200 + 110);
        scaleAnimation.setRepeatCount(ObjectAnimator.INFINITE);
        scaleAnimation.setRepeatMode(ObjectAnimator.REVERSE);

        return scaleAnimation;
    }
}
