package com.selvodex.pwsdk.pay;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import com.selvodex.playwahlesdk.R;
import com.selvodex.pwsdk.base.PW_BaseActivity;
import com.selvodex.pwsdk.service.PW_PayService;

/**
 * Web payment: shows PW_PayService's pay page. Closing it reports checkPay, since the page gives
 * no result of its own.
 */
public class PW_PayWebActivity extends PW_BaseActivity {

	private WebView webView;
	private Button closeBtn;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pw_pay_web_layout);
		webView = (WebView) findViewById(R.id.pw_pay_webview);
		closeBtn = (Button) findViewById(R.id.pw_pay_web_close_btn);
		// The pay page and the pages it leads to stay inside this WebView.
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient());
		webView.loadUrl(PW_PayService.getInstance().getPayUrl());
		closeBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PW_PayService.getInstance().checkPay();
				finish();
			}
		});
	}
}
