/*
 * A plain FrameLayout that adds no window of its own. It holds a PW_NewFloatView and a menu with
 * three buttons, inflated from a compiled layout. Touches on the floating view pass a callback
 * that moves the menu to the reported X and Y and sets its visibility. A click lets clickAct
 * choose whether to show the menu; a shown menu is hidden by a HIDE message 3 s later. Each menu
 * button first hides the floating view, then opens the user info page or the login-exit activity.
 */
package com.selvodex.pwsdk.floatview;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.selvodex.playwahlesdk.R;
import com.selvodex.pwsdk.floatview.userinfo.PW_LoginExitActivity;
import com.selvodex.pwsdk.service.PW_MainService;
import com.selvodex.pwsdk.service.PW_UserInfoService;

public class PW_FloatViewMax extends FrameLayout {

    /**
     * The only message code mTimer-free auto-hide uses; handler drops the menu when it arrives.
     */
    private static final int HIDE = 0x0;
    private Context mContext;

    private ImageButton exitBtn;
    private ImageButton peopleBtn;
    private ImageButton giftBtn;
    private PW_NewFloatView pwNewFloatView;
    private LinearLayout linearLayout;

    private boolean isCanHide;

    /**
     * Bound to the looper of the thread that constructs this view. A HIDE message sets the menu
     * GONE.
     */
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == HIDE) {
                isCanHide = true;
                if (isCanHide) {
                    linearLayout.setVisibility(View.GONE);
                }
            }
        }
    };


    public PW_FloatViewMax(Context context) {
        super(context);
        init(context);
    }

    /**
     * Uses compiled R ids directly rather than looking resources up by name.
     */
    private void init(Context context) {

        mContext = context;
        View view = LayoutInflater.from(context).inflate(R.layout.pw_widget_float_view_max, null);

        exitBtn = (ImageButton) view.findViewById(R.id.pw_float_backBtn);
        peopleBtn = (ImageButton) view.findViewById(R.id.pw_float_peopleBtn);
        giftBtn = (ImageButton) view.findViewById(R.id.pw_float_giftBtn);

        pwNewFloatView = (PW_NewFloatView) view.findViewById(R.id.pw_new_float_view);

        linearLayout = (LinearLayout) view.findViewById(R.id.pw_float_ll_menu);

        addView(view);

        floatViewAct();
    }

    private void floatViewAct() {
        pwNewFloatView.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // A new callback is handed over on every touch event; returning false below lets
                // the click listener still fire.
                pwNewFloatView.startMove(new PW_FloatOnTouchInterface() {
                    @Override
                    public void touchMove(float X, float Y) {

                        linearLayout.setX(X);
                        linearLayout.setY(Y);
                    }

                    @Override
                    public void isMoveShow(Integer showLayout) {
                        // showLayout goes straight to setVisibility, so it must be VISIBLE,
                        // INVISIBLE or GONE; a null value throws on unboxing.
                        linearLayout.setVisibility(showLayout);
                    }
                });
                return false;
            }
        });
        pwNewFloatView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                pwNewFloatView.clickAct(new PW_FloatClickInterfacer() {
                    @Override
                    public void isClickAct(boolean isClick) {
                        // Dropping the queued HIDE first restarts the 3 s wait on each click:
                        // clicks at 0 s and 2 s hide the menu at 5 s, not 3 s.
                        handler.removeMessages(HIDE);
                        if (isClick) {
                            linearLayout.setVisibility(View.VISIBLE);
                            handler.sendEmptyMessageDelayed(HIDE,3000);
                        } else {
                            linearLayout.setVisibility(View.GONE);
                        }

                    }
                });
            }
        });
        peopleBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                // The floating view is hidden before the page opens.
                hide();
                openUserInfo();

            }
        });
        giftBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                hide();
                openUserInfo();
            }
        });
        exitBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                hide();

                // The activity is started from PW_MainService's context, not from mContext.
                Context context = PW_MainService.getInstance().getContext();
                context.startActivity(new Intent(context,PW_LoginExitActivity.class));
            }
        });
    }
    /**
     * Reads game_pack_id and user_id from PW_MainService's user info and passes them with the
     * fixed number 123456 to openUserInfoUrl. Both the people and gift buttons call this.
     */
    public void openUserInfo() {
        String game_pack_id = PW_MainService.getInstance().getPwUserInfo().game_pack_id;
        String user_id = PW_MainService.getInstance().getPwUserInfo().user_id;
        PW_UserInfoService.getInstance().openUserInfoUrl(game_pack_id, 123456, user_id);
    }

    /**
     * Changes only the floating view; the menu's visibility stays as it is.
     */
    public void show() {
        pwNewFloatView.setVisibility(View.VISIBLE);
        pwNewFloatView.showView();
    }

    public void hide() {
        pwNewFloatView.setVisibility(View.GONE);
        pwNewFloatView.hideView();
    }
}
