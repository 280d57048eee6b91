/*
 * Shows and hides a full-screen marquee view laid over the main activity's content. initMarquee
 * must run first, since it builds the view on the UI thread and both openMarquee and closeMarquee
 * use that view directly. Showing also depends on enableMarquee, which PW_MainService sets only
 * when the server sends marquee text.
 */
package com.selvodex.pwsdk.service;

import android.app.Activity;
import android.content.Context;
import android.widget.RelativeLayout;

import com.selvodex.pwsdk.marquee.PW_MarqueeAllView;
import com.selvodex.pwsdk.util.PW_Util;

public class PW_MarqueeService {
    private static PW_MarqueeService _instance;

    /**
     * Package-private so PW_MainService can set it after a successful initialize response.
     */
    boolean enableMarquee =false;

    private PW_MarqueeAllView pwMarqueeAllView;

    private Context _mContext;

    public static PW_MarqueeService getInstance(){
        if(_instance ==null){
            _instance = new PW_MarqueeService();
        }
        return _instance;
    }

    /*初始化服务*/
    public void initMarquee(Context context){
        this._mContext = context;
        final Activity activity = PW_MainService.getInstance().getActivity();
        // The view is built and added on the UI thread, so it exists only after this runnable has
        // run, not when initMarquee returns.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                pwMarqueeAllView = new PW_MarqueeAllView(activity);
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                activity.addContentView(pwMarqueeAllView, params);
            }
        });

    }

    /*展示Marquee*/
    public void openMarquee(){
        // closeMarquee has no such check and hides the view whatever this flag is.
        if(!enableMarquee){
            return;
        }
        PW_Util.printMsg("PW_MarqueeService","pwMarqueeAllView" +"  ===" + pwMarqueeAllView);
        pwMarqueeAllView.show();
    }

    /*关闭Marquee*/
    public void closeMarquee(){
        pwMarqueeAllView.hide();
    }

}
