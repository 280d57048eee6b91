/*
 * Covers its parent with one single-line text at the top, which scrolls without end in white on
 * translucent black. The line is made visible and given the current notice only by show(). A tap
 * opens the marquee URL in a viewer, but only when PW_MainService says the URL is usable.
 */
package com.selvodex.pwsdk.marquee;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selvodex.pwsdk.service.PW_MainService;

/**
 * A full-size overlay holding one scrolling line of notice text across the top. The line stays
 * hidden until show().
 */
public class PW_MarqueeAllView extends RelativeLayout {
	private TextView marqueeText;

	public PW_MarqueeAllView(final Activity activity) {
		super(activity);
		marqueeText = new TextView(activity);
		marqueeText.setSingleLine(true);
		marqueeText.setEllipsize(TextUtils.TruncateAt.MARQUEE);
		// -1 makes the marquee repeat without limit.
		marqueeText.setMarqueeRepeatLimit(-1);
		marqueeText.setTextColor(Color.WHITE);
		// Alpha 0xAA is 170 of 255, so the black background is about two-thirds opaque.
		marqueeText.setBackgroundColor(0xAA000000);
		marqueeText.setVisibility(View.GONE);
		marqueeText.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The URL is checked and read on each tap, so a change after the view was built
				// still applies.
				if (PW_MainService.getInstance().judgeMarqueeUrl()) {
					activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(PW_MainService.getInstance().getMarqueeUrl())));
				}
			}
		});
		// Full width and only as tall as the text, pinned to the top of the overlay.
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		addView(marqueeText, params);
	}

	public void show() {
		marqueeText.setVisibility(View.VISIBLE);
		// The text is fetched on each show, so a later call shows the latest notice.
		marqueeText.setText(PW_MainService.getInstance().getShowMarquee());
		// A marquee scrolls only while its view is selected.
		marqueeText.setSelected(true);
	}

	public void hide() {
		marqueeText.setVisibility(View.GONE);
	}
}
