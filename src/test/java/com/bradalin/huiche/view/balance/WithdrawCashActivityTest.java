/*
 * Tests the cash withdrawal form. The balance comes in as the "income" extra, and the form fills
 * itself from the agent's saved bank details. Fields are checked one at a time on submit, and the
 * withdrawal is then posted. The server keeps money in hundredths, so a 920.0 balance reads back
 * from incomeNow() as 92000. Tests wait for the card field to fill before touching the form,
 * because the saved details load asynchronously.
 */
package com.bradalin.huiche.view.balance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;
import android.os.AsyncTask;
import android.widget.EditText;
import android.widget.Spinner;

import com.bradalin.huiche.AppCase;
import com.bradalin.huiche.R;
import com.bradalin.huiche.api.InfoApi;

import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import standin.BackendServer;

public class WithdrawCashActivityTest extends AppCase {

	private WithdrawCashActivity open(double income) {
		// The balance travels as a double extra; the amount field's hint shows it, as in
		// 您最多可提920.0元.
		Intent i = new Intent(RuntimeEnvironment.getApplication(), WithdrawCashActivity.class).putExtra("income", income);
		return Robolectric.buildActivity(WithdrawCashActivity.class, i).setup().get();
	}

	private static EditText field(WithdrawCashActivity a, int id) {
		return (EditText) a.findViewById(id);
	}

	private static Spinner bank(WithdrawCashActivity a) {
		return (Spinner) a.findViewById(R.id.bank);
	}

	/** The server's income list, page 1: its balance and newest record. */
	private static JSONObject incomeNow() throws Exception {
		return InfoApi.incomeList("" + GROUPID, 1, 10).getDataJSON();
	}

	private void submit(WithdrawCashActivity a, String expectedToast) {
		// The toast record is cleared first so that a toast from an earlier click cannot pass the
		// check; validation toasts appear during the click itself.
		ShadowToast.reset();
		a.findViewById(R.id.submit).performClick();
		assertEquals(expectedToast, ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void savedBankDetailsFillTheFormAndWithdrawalIsRecorded() throws Exception {
		loginSeedAgent();
		final WithdrawCashActivity a = open(920.0);
		waitFor(() -> field(a, R.id.card).length() > 0);
		assertEquals("6222020200112233445", field(a, R.id.card).getText().toString());
		assertEquals("王磊", field(a, R.id.name).getText().toString());
		assertEquals("110101198501011234", field(a, R.id.idnumber).getText().toString());
		// Position 0 of the spinner means no bank chosen, as the next test shows, so the saved
		// bank lands on position 1.
		assertEquals(1, bank(a).getSelectedItemPosition());
		assertEquals("中国工商银行", bank(a).getSelectedItem());
		assertEquals("北京朝阳支行", field(a, R.id.bank2).getText().toString());
		assertEquals("您最多可提920.0元", field(a, R.id.price).getHint().toString());

		// Withdrawing 100.5 from 920.00 is sent as 10050 hundredths, which leaves 92000 - 10050 =
		// 81950.
		field(a, R.id.price).setText("100.5");
		a.findViewById(R.id.submit).performClick();
		waitFor(() -> a.isFinishing());
		assertEquals("提交成功", ShadowToast.getTextOfLatestToast());
		JSONObject income = incomeNow();
		assertEquals(81950, income.getInt("income"));
		JSONObject newest = income.getJSONArray("incomelist").getJSONObject(0);
		// The newest record has type 2 and a negative cash amount in hundredths.
		assertEquals(2, newest.getInt("type"));
		assertEquals(-10050, newest.getInt("cash"));
	}

	@Test
	public void formIsCheckedInOrderUpToTheBalance() throws Exception {
		loginSeedAgent();
		final WithdrawCashActivity a = open(920.0);
		waitFor(() -> field(a, R.id.card).length() > 0);
		// Clearing every prefilled field and the spinner lets each submit reveal the next check,
		// in the order card, name, ID number, bank, branch, amount.
		for (int id : new int[] { R.id.card, R.id.name, R.id.idnumber, R.id.bank2 }) {
			field(a, id).setText("");
		}
		bank(a).setSelection(0);
		submit(a, "请输入卡号");
		field(a, R.id.card).setText("6222020200112233445");
		submit(a, "请输入姓名");
		field(a, R.id.name).setText("王磊");
		submit(a, "请输入身份证号");
		field(a, R.id.idnumber).setText("110101198501011234");
		submit(a, "请输入开户行");
		bank(a).setSelection(4);
		submit(a, "请输入开户行支行");
		field(a, R.id.bank2).setText("北京海淀支行");
		submit(a, "请输入金额");
		// A lone dot has no digits, so it gets the same toast as an empty amount.
		field(a, R.id.price).setText(".");
		submit(a, "请输入金额");
		// One hundredth over the 920.0 balance is refused before any request is made.
		field(a, R.id.price).setText("920.01");
		submit(a, "输入金额不能超过您的帐户余额!");
		// settle() gives any late request time to land, so the unchanged 92000 is meaningful.
		settle();
		assertFalse(a.isFinishing());
		assertEquals(92000, incomeNow().getInt("income"));

		// the whole balance may be drawn; the bank sent is the spinner's position
		field(a, R.id.price).setText("920");
		a.findViewById(R.id.submit).performClick();
		waitFor(() -> a.isFinishing());
		assertEquals(0, incomeNow().getInt("income"));
		// Reopening loads the details just saved, which shows that spinner position 4 was sent and
		// stored as that bank.
		final WithdrawCashActivity again = open(0);
		waitFor(() -> field(again, R.id.card).length() > 0);
		assertEquals("中国建设银行", bank(again).getSelectedItem());
		assertEquals("北京海淀支行", field(again, R.id.bank2).getText().toString());
	}

	@Test
	public void serverDownLeavesTheFormEmpty() throws Exception {
		loginSeedAgent();
		// BackendServer.down makes the server unreachable while the form loads its details.
		BackendServer.down(3000);
		final WithdrawCashActivity a = open(920.0);
		AtomicBoolean loaded = new AtomicBoolean();
		AsyncTask.SERIAL_EXECUTOR.execute(() -> loaded.set(true)); // runs after the bank details' load
		// SERIAL_EXECUTOR runs tasks one at a time in order, so when this marker has run the
		// earlier load is done; settle() then delivers its result to the main thread.
		waitFor(loaded::get);
		settle();
		assertEquals("", field(a, R.id.card).getText().toString());
	}

	@Test
	public void refusedWithdrawalKeepsTheFormOpen() throws Exception {
		loginSeedAgent();
		final WithdrawCashActivity a = open(920.0);
		waitFor(() -> field(a, R.id.card).length() > 0);
		// Zero passes the form's own checks but the server refuses it; the failure toast comes
		// later, so the test waits for that exact text.
		field(a, R.id.price).setText("0");
		a.findViewById(R.id.submit).performClick();
		waitFor(() -> "提交失败，请重试！".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(a.isFinishing());
		// On refusal nothing is cleared, and the balance stays at 92000.
		assertEquals("0", field(a, R.id.price).getText().toString());
		assertEquals("6222020200112233445", field(a, R.id.card).getText().toString());
		assertEquals(92000, incomeNow().getInt("income"));
	}
}
