/*
 * Bridge object that page JavaScript reaches as "javaint". goodDay forwards to FragmentView on a
 * new thread, and FragmentView's handler moves that work to the UI thread. The other methods only
 * log or do nothing.
 */
package my.tenet.fragment;

import android.util.Log;
import android.webkit.JavascriptInterface;

class MyJavaInterface {
	FragmentView mFragmentView;
	MyJavaInterface(FragmentView fragmentView) {
		mFragmentView = fragmentView;
	}

	@JavascriptInterface
	public void processHTML(String html) {
	}

	@JavascriptInterface
	public void goodDay() {
		new Thread(){
			@Override
			public void run() {
				mFragmentView.goodDay();
			}
		}.start();
	}

	@JavascriptInterface
	public void getPayment(Object object) {
		Log.d("JSIface", object.toString());
	}
	@JavascriptInterface
	public void getDocText(String text) {
		Log.d("JSIface", text);
	}
}
