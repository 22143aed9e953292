/*
 * Drives LoginActivity through its real views. The tests cover the agreement notice, requesting an
 * SMS code from BackendServer and logging in with it, the local and server-side refusals, and the
 * agreement dialog opened by tapping the notice. Each test builds a fresh activity with open() and
 * waits on toasts or application state through waitFor.
 */
package com.bradalin.huiche;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.Layout;
import android.view.MotionEvent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.bradalin.huiche.view.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.BackendServer;

public class LoginActivityTest extends AppCase {

	private LoginActivity open() {
		// setup() takes the activity through create, start, resume and visible, so its views exist
		// and are laid out.
		return Robolectric.buildActivity(LoginActivity.class).setup().get();
	}

	private static void type(LoginActivity a, String phone, String code) {
		((EditText) a.findViewById(R.id.phone)).setText(phone);
		((EditText) a.findViewById(R.id.code)).setText(code);
	}

	@Test
	public void opensWithItsViewsAndNotice() {
		LoginActivity a = open();
		assertNotNull(a.findViewById(R.id.login_btn));
		assertNotNull(a.findViewById(R.id.getcode_btn));
		TextView notice = (TextView) a.findViewById(R.id.editText1);
		assertTrue(notice.getText().toString().contains("《车险管家用户协议》"));
	}

	@Test
	public void smsCodeLogsInAndOpensMain() throws Exception {
		final LoginActivity a = open();
		type(a, PHONE, "");
		final Button getcode = (Button) a.findViewById(R.id.getcode_btn);
		getcode.performClick();
		// The toast is the only visible sign that the code request has returned.
		waitFor(() -> "验证码已发送".equals(ShadowToast.getTextOfLatestToast()));
		// Once the code is sent, the button turns into a countdown ending in 秒后重试.
		assertTrue(getcode.getText().toString().endsWith("秒后重试"));
		// Reads the code the server issued for this phone, standing in for the SMS.
		String code = BackendServer.codeFor(PHONE);
		assertNotNull(code);

		type(a, PHONE, code);
		a.findViewById(R.id.login_btn).performClick();
		waitFor(() -> app.isLogin());
		assertEquals(Integer.valueOf(GROUPID), app.getLoginUser().groupid);
		assertEquals("王磊", app.getLoginUser().name);
		// A successful login finishes this activity and starts MainActivity.
		assertTrue(a.isFinishing());
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
	}

	@Test
	public void refusesBadPhoneShortCodeAndWrongCode() throws Exception {
		LoginActivity a = open();
		// A phone number refused before any request is made, so the toast is checked at once
		// without waiting.
		type(a, "2380013800", "");
		a.findViewById(R.id.getcode_btn).performClick();
		assertEquals("输入格式不正确", ShadowToast.getTextOfLatestToast());

		// A one-digit code is refused locally. Two toasts appear, and the general one comes last.
		type(a, PHONE, "1");
		a.findViewById(R.id.login_btn).performClick();
		assertEquals("检查输入是否正确", ShadowToast.getTextOfLatestToast());
		assertTrue(ShadowToast.showedToast("请输入正确的验证码"));

		// Six digits pass the local check but the server rejects them, and its reason follows the
		// colon in the toast.
		type(a, PHONE, "000000");
		a.findViewById(R.id.login_btn).performClick();
		waitFor(() -> ShadowToast.getTextOfLatestToast().startsWith("登录失败:"));
		assertTrue(ShadowToast.getTextOfLatestToast().length() > "登录失败:".length());
		assertTrue(!app.isLogin());
	}

	@Test
	public void noticeLinkShowsAgreementAndRefusalCloses() {
		LoginActivity a = open();
		TextView notice = (TextView) a.findViewById(R.id.editText1);
		// Idled so the notice has its Layout before character offsets are measured.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		// a finger taps the middle of 《车险管家用户协议》
		int at = notice.getText().toString().indexOf("《车险管家用户协议》") + 5;
		Layout layout = notice.getLayout();
		int line = layout.getLineForOffset(at);
		// The character's horizontal position plus the left padding gives x in the view's
		// coordinates.
		float x = notice.getTotalPaddingLeft() + layout.getPrimaryHorizontal(at);
		// y is the vertical middle of the line that holds the character.
		float y = notice.getTotalPaddingTop() + (layout.getLineTop(line) + layout.getLineBottom(line)) / 2f;
		touch(notice, MotionEvent.ACTION_DOWN, x, y);
		touch(notice, MotionEvent.ACTION_UP, x, y);
		// The link opens a dialog inside the same activity instead of starting another one.
		assertNull(shadowOf(a).getNextStartedActivity());
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals("file:///android_asset/2.htm",
				shadowOf((android.webkit.WebView) dialog.findViewById(R.id.webViewtt)).getLastLoadedUrl());
		// The positive button is the refusal, and pressing it closes the login screen.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertTrue(a.isFinishing());
	}
}
