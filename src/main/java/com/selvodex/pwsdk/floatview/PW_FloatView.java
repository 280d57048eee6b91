/*
 * Draws a draggable floating button with a three-button menu in its own overlay window through
 * WindowManager. The constructor reads the screen size, adds the window at the left edge half way
 * down and starts hidden; show() makes it visible and, the first time only, starts the auto-dim
 * timer. onTouch moves the window while dragging and, on lift, snaps it to the nearer side edge,
 * lays out the menu for that side and restarts the timer. Timer tasks run on a background thread
 * and only post messages to mTimerHandler, which does the view work. destroy() removes the window
 * and stops the timer.
 */
package com.selvodex.pwsdk.floatview;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.selvodex.pwsdk.floatview.userinfo.PW_LoginExitActivity;
import com.selvodex.pwsdk.service.PW_MainService;
import com.selvodex.pwsdk.util.PW_ResourceUtils;

import java.util.Timer;
import java.util.TimerTask;

public class PW_FloatView extends FrameLayout implements View.OnTouchListener {

    private Context mContext;

    private WindowManager mWindowManager;
    /**
     * Layout of the overlay window. Because gravity is LEFT|TOP, x and y are the window's top-left
     * corner in screen pixels. A change to these fields shows on screen only after
     * updateViewLayout.
     */
    private WindowManager.LayoutParams mWmParams;

    private ImageView mIvFloatLogo;
    private FrameLayout mFlFloatLogo;
    private LinearLayout mLlFloatMenu;
    private ImageButton mBtnAccount;
    private ImageButton mBtnFeedback;
    private ImageButton mBtnGift;

    /**
     * One background timer thread runs both the repeating auto-dim task and the one-shot task
     * scheduled in show().
     */
    private Timer mTimer;
    private TimerTask mTimerTask;
    private int mScreenWidth;
    private int mScreenHeight;
    //初始位置，相对容器
    private float mTouchStartX;
    /**
     * Reset to 0 on lift, after the snap has used the drag position.
     */
    private float mTouchStartY;
    /**
     * Set once a move passes the 3 px threshold and read by the logo's click listener; each
     * ACTION_DOWN clears it.
     */
    private boolean mDragging;
    /**
     * Side the button last snapped to. It chooses the dimmed edge image and the menu margins.
     */
    private boolean mIsRight;
    /**
     * Set by timerForHide and cleared by the first HIDE_LOGO that acts on it. The task keeps
     * firing every 3 s, but those later ticks change nothing until timerForHide runs again.
     */
    private boolean mCanHide;

    private final int HANDLER_TYPE_HIDE_LOGO = 100;
    private final int HANDLER_TYPE_CANCEL_ANIM = 101;

    /**
     * show() runs its highlight-and-timer block only while this is true and clears it right away,
     * so only the first show() that finds the view hidden does so.
     */
    private boolean mShowLoader = true;
    /**
     * A Handler built without a Looper uses the looper of the thread that constructs this view, so
     * that thread must have one. Timer threads send messages here so that views are only touched
     * on that thread.
     */
    final Handler mTimerHandler = new Handler() {

        public void handleMessage(Message msg) {
            switch (msg.what) {
                case HANDLER_TYPE_HIDE_LOGO:
                    if (mCanHide) {
                        mCanHide = false;

                        if (mIsRight) {
                            mIvFloatLogo.setImageResource(PW_ResourceUtils.getDrawableId(mContext, "pw_image_float_right"));
                        } else {
                            mIvFloatLogo.setImageResource(PW_ResourceUtils.getDrawableId(mContext, "pw_image_float_left"));
                        }

                        // 0.7 dims the whole window, not only the image; the dim is undone by the
                        // next touch or show().
                        mWmParams.alpha = 0.7F;
                        mWindowManager.updateViewLayout(PW_FloatView.this, mWmParams);

                        // Re-applies the side layout before the menu is hidden, so it matches the
                        // side shown when it is next opened.
                        refreshFloatMenu(mIsRight);
                        mLlFloatMenu.setVisibility(GONE);
                    }
                    break;
                case HANDLER_TYPE_CANCEL_ANIM:
                    mShowLoader = false;
                    break;
            }
            super.handleMessage(msg);
        }
    };

    public PW_FloatView(Context context) {
        super(context);
        init(context);
    }

    private void init(Context context) {
        mContext = context;
        mWindowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        mWindowManager.getDefaultDisplay().getMetrics(dm);
        mScreenWidth = dm.widthPixels;
        mScreenHeight = dm.heightPixels;

        mWmParams = new WindowManager.LayoutParams();

        // API 26 and later need TYPE_APPLICATION_OVERLAY for windows above other apps; older
        // versions use TYPE_PHONE. Both are system overlay types, which Android only allows when
        // the app holds the draw-over-other-apps permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mWmParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            mWmParams.type = WindowManager.LayoutParams.TYPE_PHONE;
        }

        mWmParams.format = PixelFormat.RGBA_8888;
        // The window takes no key focus, so keys and back presses stay with the app below.
        mWmParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        mWmParams.gravity = Gravity.LEFT | Gravity.TOP;
        mWmParams.x = 0;
        // The top edge starts half way down; for example a 1920 px tall screen gives y = 960.
        mWmParams.y = mScreenHeight / 2;
        mWmParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        mWmParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;

        // The content is added to this FrameLayout before the window is added, so the window is
        // wrap_content-sized around the inflated layout.
        addView(createView(context));
        mWindowManager.addView(this, mWmParams);

        mTimer = new Timer();

        // mCanHide is still false here, so the HIDE_LOGO message that hide() posts changes
        // nothing, and the button just starts GONE.
        hide();
    }

    /**
     * Reads the new screen size and keeps y as it was. A right-docked button moves to the new
     * width, for example x from 1080 to 1920 after turning to a 1920 px wide landscape screen; a
     * left-docked one keeps its x. Both orientations take the same steps.
     */
    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        DisplayMetrics dm = new DisplayMetrics();
        mWindowManager.getDefaultDisplay().getMetrics(dm);
        mScreenWidth = dm.widthPixels;
        mScreenHeight = dm.heightPixels;

        int tempX = mWmParams.x;
        int tempY = mWmParams.y;

        switch (newConfig.orientation) {
            case Configuration.ORIENTATION_PORTRAIT:
                if (mIsRight) {
                    mWmParams.x = mScreenWidth;
                    mWmParams.y = tempY;
                } else {
                    mWmParams.x = tempX;
                    mWmParams.y = tempY;
                }
                break;
            case Configuration.ORIENTATION_LANDSCAPE:
                if (mIsRight) {
                    mWmParams.x = mScreenWidth;
                    mWmParams.y = tempY;
                } else {
                    mWmParams.x = tempX;
                    mWmParams.y = tempY;
                }
                break;
        }

        mWindowManager.updateViewLayout(this, mWmParams);
    }

    /**
     * Finds the views by resource name through PW_ResourceUtils, wires the three menu buttons and
     * the logo, then measures with UNSPECIFIED specs so the view's natural size is computed before
     * it is returned.
     */
    private View createView(Context context) {
        View view = LayoutInflater.from(context).inflate(PW_ResourceUtils.getLayoutId(context, "pw_widget_float_view"), null);

        mFlFloatLogo = (FrameLayout) view.findViewById(PW_ResourceUtils.getId(context, "pw_float_view"));
        mIvFloatLogo = (ImageView) view.findViewById(PW_ResourceUtils.getId(context, "pw_float_view_icon_imageView"));
        mLlFloatMenu = (LinearLayout) view.findViewById(PW_ResourceUtils.getId(context, "pw_ll_menu"));

        mBtnAccount = (ImageButton)view.findViewById(PW_ResourceUtils.getId(context, "pw_account_exit"));
        mBtnFeedback = (ImageButton)view.findViewById(PW_ResourceUtils.getId(context, "pw_feedback_btn"));
        mBtnGift = (ImageButton)view.findViewById(PW_ResourceUtils.getId(context, "pw_gift_box_btn"));

        mBtnAccount.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                openUserCenter();
            }
        });
        mBtnFeedback.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                openFeedback();
            }
        });
        mBtnGift.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                openGiftCenter();
            }
        });

        // This class's onTouch receives the raw touch events for dragging.
        mFlFloatLogo.setOnTouchListener(this);
        // A drag ending over the logo also produces a click. mDragging makes that click leave the
        // menu as it is.
        mFlFloatLogo.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mDragging) {
                    return;
                }
                if (mLlFloatMenu.getVisibility() == View.VISIBLE) {
                    mLlFloatMenu.setVisibility(View.GONE);
                } else {
                    mLlFloatMenu.setVisibility(View.VISIBLE);
                }
            }
        });
        view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        return view;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // Any touch cancels the pending auto-dim task, so the button never dims while a finger is
        // on it; the lift starts a new task.
        removeTimerTask();
        // 获取相对屏幕的坐标，即以屏幕左上角为原点
        int x = (int) event.getRawX();
        int y = (int) event.getRawY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // 获取相对View的坐标，即以此View左上角为原点
                mTouchStartX = event.getX();
                mTouchStartY = event.getY();

                // On press the button shows the full image at full opacity, undoing any dim from
                // the timer.
                mIvFloatLogo.setImageResource(PW_ResourceUtils.getDrawableId(mContext, "pw_float_bg"));

                mWmParams.alpha = 1.0F;
                mWindowManager.updateViewLayout(this, mWmParams);
                mDragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float moveX = event.getX();
                float moveY = event.getY();
                // Counts as a drag when X or Y differs by more than 3 px from the down point.
                if (Math.abs(mTouchStartX - moveX) > 3 || Math.abs(mTouchStartY - moveY) > 3) {
                    mDragging = true;
                    // Subtracting the press offset keeps the finger at the same point inside the
                    // button, for example raw x 500 with a start offset of 20 puts the window at x
                    // 480.
                    mWmParams.x = (int) (x - mTouchStartX);
                    mWmParams.y = (int) (y - mTouchStartY);
                    mWindowManager.updateViewLayout(this, mWmParams);
                    mLlFloatMenu.setVisibility(View.GONE);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:

                // 抬起时吸附到较近的屏幕边缘
                if (mWmParams.x >= mScreenWidth / 2) {
                    // For example on a 1080 px wide screen, x 600 is at least 540, so x becomes
                    // 1080 and the button is right-docked; x 300 snaps to 0.
                    mWmParams.x = mScreenWidth;
                    mIsRight = true;
                } else if (mWmParams.x < mScreenWidth / 2) {
                    mIsRight = false;
                    mWmParams.x = 0;
                }

                mIvFloatLogo.setImageResource(PW_ResourceUtils.getDrawableId(mContext, "pw_float_bg"));

                refreshFloatMenu(mIsRight);
                // Starts the wait before the docked button dims, so it dims after 6 s without a
                // touch.
                timerForHide();

                mWindowManager.updateViewLayout(this, mWmParams);
                mTouchStartX = mTouchStartY = 0;
                break;
        }
        // Returning false leaves the event unconsumed, so the logo's click listener still gets the
        // click.
        return false;
    }

    /**
     * Cancels only the pending auto-dim task; mTimer stays usable for new tasks.
     */
    private void removeTimerTask() {
        if (mTimerTask != null) {
            mTimerTask.cancel();
            mTimerTask = null;
        }
    }

    private void removeFloatView() {
        try {
            // removeView throws when this view is not attached to the window manager; the catch
            // only prints the error.
            mWindowManager.removeView(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Hides the view, posts HIDE_LOGO, which only dims if mCanHide is set, and then cancels any
     * pending auto-dim task.
     */
    public void hide() {
        setVisibility(GONE);
        Message msg = mTimerHandler.obtainMessage();
        msg.what = HANDLER_TYPE_HIDE_LOGO;
        mTimerHandler.sendMessage(msg);
        removeTimerTask();
    }

    public void show() {
        // A second show() while visible returns here, so it neither resets the opacity nor
        // restarts the timer.
        if (getVisibility() == VISIBLE) {
            return;
        }
        setVisibility(VISIBLE);
        if (!mShowLoader) {
            return;
        }
        mIvFloatLogo.setImageResource(PW_ResourceUtils.getDrawableId(mContext, "pw_float_bg"));
        mWmParams.alpha = 1.0F;
        mWindowManager.updateViewLayout(this, mWmParams);
        timerForHide();
        mShowLoader = false;
        // 3s后取消动画
        mTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // The task only posts a message, so mShowLoader is changed on the handler's
                // thread.
                mTimerHandler.sendEmptyMessage(HANDLER_TYPE_CANCEL_ANIM);
            }
        }, 3000);
    }

    /**
     * Aligns the logo and its frame to the docked side and leaves a 45 dp gap at that side of the
     * menu: on the gift button's right when right-docked, on the account button's left when
     * left-docked. All other margins are 0 dp. For example at a density of 2.0, 45 dp becomes 90
     * px.
     */
    private void refreshFloatMenu(boolean right) {
        if (right) {
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mIvFloatLogo.getLayoutParams();
            params.gravity = Gravity.RIGHT;
            mIvFloatLogo.setLayoutParams(params);

            FrameLayout.LayoutParams params2 = (FrameLayout.LayoutParams) mFlFloatLogo.getLayoutParams();
            params2.gravity = Gravity.RIGHT;
            mFlFloatLogo.setLayoutParams(params2);

            int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    0, mContext.getResources().getDisplayMetrics());
            int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    45, mContext.getResources().getDisplayMetrics());

            LinearLayout.LayoutParams p = (LinearLayout.LayoutParams) mBtnAccount.getLayoutParams();
            p.rightMargin = padding;
            p.leftMargin = padding;
            mBtnAccount.setLayoutParams(p);

            LinearLayout.LayoutParams p2 = (LinearLayout.LayoutParams) mBtnFeedback.getLayoutParams();
            p2.rightMargin = padding;
            p2.leftMargin = padding;
            mBtnFeedback.setLayoutParams(p2);

            LinearLayout.LayoutParams p3 = (LinearLayout.LayoutParams) mBtnGift.getLayoutParams();
            p3.rightMargin = margin;
            p3.leftMargin = padding;
            mBtnGift.setLayoutParams(p3);
        } else {
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mIvFloatLogo.getLayoutParams();
            params.setMargins(0, 0, 0, 0);
            params.gravity = Gravity.LEFT;
            mIvFloatLogo.setLayoutParams(params);

            FrameLayout.LayoutParams params2 = (FrameLayout.LayoutParams) mFlFloatLogo.getLayoutParams();
            params2.gravity = Gravity.LEFT;
            mFlFloatLogo.setLayoutParams(params2);

            int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    0, mContext.getResources().getDisplayMetrics());
            int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    45, mContext.getResources().getDisplayMetrics());

            LinearLayout.LayoutParams p = (LinearLayout.LayoutParams) mBtnAccount.getLayoutParams();
            p.rightMargin = padding;
            p.leftMargin = margin;
            mBtnAccount.setLayoutParams(p);

            LinearLayout.LayoutParams p2 = (LinearLayout.LayoutParams) mBtnFeedback.getLayoutParams();
            p2.rightMargin = padding;
            p2.leftMargin = padding;
            mBtnFeedback.setLayoutParams(p2);

            LinearLayout.LayoutParams p3 = (LinearLayout.LayoutParams) mBtnGift.getLayoutParams();
            p3.rightMargin = padding;
            p3.leftMargin = padding;
            mBtnGift.setLayoutParams(p3);


        }
    }

    /**
     * Arms mCanHide and replaces any pending task with a new one that posts HIDE_LOGO.
     */
    private void timerForHide() {
        mCanHide = true;
        if (mTimerTask != null) {
            try {
                mTimerTask.cancel();
                mTimerTask = null;
            } catch (Exception e) {
            }
        }
        mTimerTask = new TimerTask() {
            @Override
            public void run() {
                Message msg = mTimerHandler.obtainMessage();
                msg.what = HANDLER_TYPE_HIDE_LOGO;
                mTimerHandler.sendMessage(msg);
            }
        };
        if (mCanHide) {
            // The first run comes after 6000 ms and then every 3000 ms until the task is
            // cancelled; only the first run dims, through the mCanHide check.
            mTimer.schedule(mTimerTask, 6000, 3000);
        }
    }

    /**
     * Closes the menu, then starts the activity from PW_MainService's activity instead of
     * mContext.
     */
    private void openUserCenter() {
        mLlFloatMenu.setVisibility(View.GONE);

        Intent i = new Intent(mContext, PW_LoginExitActivity.class);
        PW_MainService.getInstance().getActivity().startActivity(i);
    }

    /**
     * Only closes the menu.
     */
    private void openFeedback() {
        mLlFloatMenu.setVisibility(View.GONE);
    }

    /**
     * Only closes the menu.
     */
    private void openGiftCenter() {
        mLlFloatMenu.setVisibility(View.GONE);
    }

    /**
     * Hides the view, removes the window, cancels the pending task and ends the timer thread, then
     * drops any HIDE_LOGO still queued, so no dim step runs after teardown. mTimer is null
     * afterwards.
     */
    public void destroy() {
        hide();
        removeFloatView();
        removeTimerTask();
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }

        try {
            mTimerHandler.removeMessages(HANDLER_TYPE_HIDE_LOGO);
        } catch (Exception e) {
        }

    }

}
