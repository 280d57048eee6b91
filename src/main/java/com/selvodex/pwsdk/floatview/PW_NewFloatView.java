/*
 * A floating image button that the user drags around the screen, kept inside the screen bounds,
 * and that snaps to the nearer side edge when released. As it moves, it reports an x/y position to
 * the touch listener registered by startMove, so a companion panel can follow it. A release within
 * 18 px of the press counts as a tap and goes through performClick. The handler fades the view to
 * 30% alpha once a HIDE_OUT message fires with mCanHide armed. Each press cancels the pending
 * fade, and release, clickAct or showView schedules it again.
 */
package com.selvodex.pwsdk.floatview;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import androidx.appcompat.widget.AppCompatImageView;

import com.selvodex.playwahlesdk.R;
import com.selvodex.pwsdk.service.PW_MainService;
import com.selvodex.pwsdk.util.PW_ScaleUtils;

public class PW_NewFloatView extends AppCompatImageView {
    private static final String TAG = "PW_NewFloatView";

    private static final int HIDE_OUT = 2;
    private static final int ANIMATION_DURATION = 110;
    private static final float ASSIST_TOUCH_VIEW_ALPHA_RATE = 0.3f;
    private static final float TOLERANCE_RANGE = 18;
    /**
     * Set on each release to the edge the view snapped to; the fade handler uses it to pick the
     * left or right background.
     */
    private Boolean mIsRight=false;
    private Boolean mCanHide=true;
    private Context mContext;
    /**
     * Finger offset inside the view at ACTION_DOWN, subtracted from raw coordinates during a drag
     * so the view does not jump under the finger; reset to 0 on release.
     */
    private float touchX,touchY;
    /**
     * Cached in onDraw; before the first draw both are 0, so clamping and edge snapping then treat
     * the view as zero-sized.
     */
    private int width;
    private int height;
    private boolean isClick = false;
    /**
     * Pixel offsets subtracted from the raw touch position, for a window whose origin is not the
     * screen origin.
     */
    int xCorrection = 0;
    int yCorrection = 0;
    /**
     * Field initializers run before either constructor body, so these hold the display-metrics
     * size unless the two-argument constructor overwrites them.
     */
    public int screenWidth = getResources().getDisplayMetrics().widthPixels;
    public int screenHeight = getResources().getDisplayMetrics().heightPixels;
    /**
     * Dereferences the service's activity during construction, so PW_MainService must already hold
     * an activity when this view is created.
     */
    public float denSize = PW_MainService.getInstance().getActivity().getWindowManager().getDefaultDisplay().getWidth();

    private PW_FloatOnTouchInterface pwFloatOnTouchInterface;
    private PW_FloatClickInterfacer pwFloatClickInterfacer;
    /**
     * Keeps the display-metrics screen size from the field initializers rather than measuring the
     * real display.
     */
    public PW_NewFloatView(Context context){
        super(context);
        mContext = context;
    }

    public PW_NewFloatView(Context context, AttributeSet attrs ) {
        super(context, attrs);
        mContext = context;
        /*图标左右移动的位置*/
        WindowManager windowManager = PW_MainService.getInstance().getActivity().getWindowManager() ;
        Display display = windowManager.getDefaultDisplay();
        Point outPoint = new Point();
        // getRealSize includes any navigation bar area, so the drag bounds cover the full physical
        // screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // 可能有虚拟按键的情况
            display.getRealSize(outPoint);
        } else {
            // 不可能有虚拟按键
            display.getSize(outPoint);
        }
        screenWidth = outPoint.x;
        screenHeight = outPoint.y;
    }

    public void setxCorrection(int xCorrection) {
        this.xCorrection = xCorrection;
    }

    public void setyCorrection(int yCorrection) {
        this.yCorrection = yCorrection;
    }

    public void setScreenWidth(int screenWidth) {
        this.screenWidth = screenWidth;
    }

    public void setScreenHeight(int screenHeight) {
        this.screenHeight = screenHeight;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        width = getWidth();
        height = getHeight();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            // Restores full opacity and cancels a pending fade so the view stays solid while held;
            // returning true keeps the MOVE and UP events coming.
            case MotionEvent.ACTION_DOWN:
                setAlpha(1.0f);
                clearAnimation();
                mHandler.removeMessages(HIDE_OUT);


                touchX = event.getX();
                touchY = event.getY();

                // Raw screen coordinates of the press, compared on release to tell a tap from a
                // drag.
                mTouchStartX = event.getRawX();
                mTouchStartY = event.getRawY();

                setBackgroundResource(R.drawable.pw_float_bg);

                return true;
            case MotionEvent.ACTION_MOVE:
                // Only clears isClick when the finger moved more than 3 px on both axes.
                if (Math.abs(touchX - event.getX()) > 3 && Math.abs(touchY - event.getY()) > 3) {
                    isClick = false;
                }

                setAlpha(1.0f);

                // Raw position minus the in-view offset gives the view's intended top-left. With
                // rawX 1050, touchX 60 and no correction, moveX is 990.
                float moveY = event.getRawY() - touchY - yCorrection;
                float moveX = event.getRawX() - touchX - xCorrection;
                float viewX;
                if ((moveX) < 0) {
                    viewX = 0;
                } else {
                    int  maxLeftMargin = screenWidth - width;
                    // With screenWidth 1080 and width 120, moveX 990 gives 1110 > 1080, so viewX
                    // is clamped to 960.
                    if ((moveX + width) > screenWidth) {
                        viewX = maxLeftMargin;
                    } else {
                        viewX = moveX;
                    }
                }

                if (moveY < 0) {
                    moveY = 0;
                } else {
                    int  maxTopMargin = screenHeight - height;
                    if ((moveY + height) > screenHeight) {
                        moveY = maxTopMargin;
                    }
                }
                setY(moveY);
                setX(viewX);
                // x position reported to the listener, based on the unclamped move
                float x;
                if ((moveX) < 0) {
                    x = width;
                } else if ((moveX + width) > screenWidth){
                    x = screenWidth;
                } else {
                    x = width + moveX;
                }
                // On the right half, the reported x moves left by three view widths plus 30 dp. In
                // the 990 example, x goes from 1080 to 1080 − 360 − dip2px(30).
                if (event.getRawX() > screenWidth/2) {
                    x = x - width * 3 - PW_ScaleUtils.dip2px(mContext, 30);
                }

                if (pwFloatOnTouchInterface != null) {
                    pwFloatOnTouchInterface.touchMove(x, moveY);
                    pwFloatOnTouchInterface.isMoveShow(View.GONE);
                }

                setBackgroundResource(R.drawable.pw_float_bg);
                invalidate();

                return true;
            case MotionEvent.ACTION_UP:
                // The view's centre is compared with half the screen width (integer division).
                // getX 500 with width 120 gives 560 > 540, so the view snaps right to 960.
                if ((getX() + (width / 2.f)) > screenWidth / 2) {
                    mIsRight=true;
                    ObjectAnimator.ofFloat(this, "translationX", getX(), screenWidth - width)
                            .setDuration(20).start();
                    if (pwFloatOnTouchInterface != null) {
                        // After snapping, reports the same kind of panel position as during a
                        // drag: left of a right-edge view by three widths plus 15 dp, or one width
                        // in from the left edge.
                        pwFloatOnTouchInterface.touchMove(screenWidth - width * 3 - PW_ScaleUtils.dip2px(mContext, 15), getY());
                    }
                } else {
                    mIsRight=false;
                    ObjectAnimator.ofFloat(this, "translationX", getX(), 0).setDuration(20).start();
                    if (pwFloatOnTouchInterface != null) {
                        pwFloatOnTouchInterface.touchMove(width, getY());
                    }
                }

                //延时隐藏
                mCanHide = true;
                mHandler.sendEmptyMessageDelayed(HIDE_OUT, 3000);

                touchX = touchY = 0;
                float mLastTouchX = event.getRawX();
                float mLastTouchY = event.getRawY();
                // Both raw axes must have moved less than TOLERANCE_RANGE pixels. A release 10 px
                // right and 5 px down from the press is a tap; 20 px on either axis is a drag.
                final boolean consumed = (Math.abs(mLastTouchX - mTouchStartX) < TOLERANCE_RANGE) && (Math.abs(mLastTouchY - mTouchStartY) < TOLERANCE_RANGE);
                if (consumed) {
                    performClick();
                }
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }
  
    /**
     * Toggles the open state, reports it to the given listener, and stores that listener for later
     * fade and hide reports. Opening schedules the fade 3 seconds out; closing fades at once.
     */
    public void clickAct(PW_FloatClickInterfacer floatClickInterfacer) {
        pwFloatClickInterfacer = floatClickInterfacer;
        mHandler.removeMessages(HIDE_OUT);
        isClick = !isClick;

        if(isClick){
            mCanHide=true;
            mHandler.sendEmptyMessageDelayed(HIDE_OUT, 3000);
        }else{
            mCanHide=true;
            mHandler.sendEmptyMessageDelayed(HIDE_OUT, 0);
        }

        if (floatClickInterfacer != null) {
            floatClickInterfacer.isClickAct(isClick);
        }

        invalidate();
    }

    /**
     * A null argument is ignored, so an earlier touch listener stays registered.
     */
    public void startMove(PW_FloatOnTouchInterface floatOnTouchInterface) {
        if (floatOnTouchInterface != null)
            pwFloatOnTouchInterface = floatOnTouchInterface;
    }

    /**
     * Sends HIDE_OUT with no delay, so the view becomes visible and immediately fades to the
     * dimmed edge look.
     */
    public void showView() {
        mCanHide = true;
        //设置可见性标志为可见
        this.setVisibility(View.VISIBLE);
        //自动隐藏延迟调用
        mHandler.sendEmptyMessageDelayed(HIDE_OUT, 0);
    }

    /**
     * Also closes the open state and reports false, so a listener showing the panel can close it
     * together with the button.
     */
    public void hideView() {
        this.setVisibility(View.GONE);
        isClick = false;

        if (pwFloatClickInterfacer != null) {
            pwFloatClickInterfacer.isClickAct(false);
        }

    }

    private float mTouchStartX, mTouchStartY;
    /**
     * HIDE_OUT clears mCanHide, so each arming fades at most once. It also closes the open state,
     * reports false to the click listener as hideView does, and picks the edge background from
     * mIsRight.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case HIDE_OUT:
                    if (mCanHide) {
                        mCanHide = false;
                        isClick = false;
                        if (pwFloatClickInterfacer != null) {
                            pwFloatClickInterfacer.isClickAct(false);
                        }
                        ObjectAnimator.ofFloat(PW_NewFloatView.this, "alpha", 1, ASSIST_TOUCH_VIEW_ALPHA_RATE).setDuration(ANIMATION_DURATION).start();
                        if(mIsRight){
                            setBackgroundResource(R.drawable.pw_image_float_right);
                        }else{
                            setBackgroundResource(R.drawable.pw_image_float_left);
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    };

}
