/*
 * Keeps one floating button and its menu inside the current Activity's content, held in static
 * fields that every call shares. showView stores the context and, only the first time, inflates
 * the layout, lays it over the Activity's content and wires the touch and click listeners; later
 * calls just make the button visible again. Touches move the menu to the coordinates the button
 * reports, and clicks show or hide the menu on the UI thread. hideView relies on showView having
 * run first.
 */
package com.selvodex.pwsdk.floatview;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.selvodex.pwsdk.service.PW_MainService;
import com.selvodex.pwsdk.util.PW_ResourceUtils;

public class PW_FloatControlView {

    /**
     * getInstance returns this object, but all state and methods are static, so nothing is kept in
     * the instance.
     */
    private static PW_FloatControlView _instance = null;
    /**
     * Replaced on every showView call. createFloatView casts it to Activity, so it must be an
     * Activity.
     */
    private static Context mContext;
    private static View rootFloatView;
    private static PW_NewFloatView pwNewFloatView;
    private static LinearLayout linearLayout;
    private static ImageButton btn1;

    /**
     * Set true by showView and false by hideView; nothing in this class reads it.
     */
    public static  boolean isShow = false;


    public static PW_FloatControlView getInstance() {
        if (_instance == null) {
            _instance = new PW_FloatControlView();
        }
        return _instance;
    }

    /**
     * Builds the view only while pwNewFloatView is null, which holds only until the first
     * successful call. A context that is not an Activity fails at the cast that adds the layout.
     */
    private static void createFloatView() {
        if (pwNewFloatView == null) {
            rootFloatView = LayoutInflater.from(mContext).inflate(PW_ResourceUtils.getLayoutId(mContext, "test_activity_main"), null);
            pwNewFloatView = (PW_NewFloatView) rootFloatView.findViewById(PW_ResourceUtils.getId(mContext, "pw_new_float_view"));
            pwNewFloatView.setClickable(true);
            linearLayout = (LinearLayout) rootFloatView.findViewById(PW_ResourceUtils.getId(mContext, "pw_float_ll_menu"));
            ((Activity) mContext).addContentView(rootFloatView, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));

            // Runs after the finds above because both listeners use pwNewFloatView and
            // linearLayout.
            touchAction();
        }
    }

    /**
     * Needs createFloatView to have set the views first. Calling it again replaces both listeners.
     */
    public static void touchAction() {
        pwNewFloatView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // Each touch event hands startMove a new callback, which places the menu at the
                // reported X and Y.
                pwNewFloatView.startMove(new PW_FloatOnTouchInterface() {
                    @Override
                    public void touchMove(float X, float Y) {

                        linearLayout.setX(X);
                        linearLayout.setY(Y);
                    }

                    @Override
                    public void isMoveShow(Integer showLayout) {

                    }
                });
                // Returning false leaves the event unconsumed, so the click listener below still
                // fires.
                return false;
            }
        });
        pwNewFloatView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pwNewFloatView.clickAct(new PW_FloatClickInterfacer() {
                    @Override
                    public void isClickAct(boolean isClick) {
                        // Runs the change on PW_MainService's activity thread, so that activity
                        // must be set when the click arrives.
                        PW_MainService.getInstance().getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (isClick) {
                                    linearLayout.setVisibility(View.VISIBLE);
                                } else {
                                    linearLayout.setVisibility(View.GONE);
                                }
                            }
                        });

                    }
                });

            }
        });
    }


    public static void showView(Context context) {
        mContext = context;
        isShow = true;
        createFloatView();
        pwNewFloatView.setVisibility(View.VISIBLE);

    }

    public static void hideView() {
        isShow = false;
        pwNewFloatView.hideView();
    }
}
