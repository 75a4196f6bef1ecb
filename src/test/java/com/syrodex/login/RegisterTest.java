/*
 * Walks the registration and password-reset screens that LoginActivity opens, reading the SMS
 * codes the stub records in stub.state.smsCodes. Each result is confirmed by logging in over HTTP
 * with Utils.postInfo. The helpers chain: openFromLogin yields the screen, requestCode fetches a
 * code, and register fills the form and waits for the screen to finish. The last test shows that a
 * missing code and mismatched passwords are refused before the server rejects a wrong code.
 */
package com.syrodex.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.syrodex.R;
import com.syrodex.StubTest;
import com.syrodex.util.Utils;

import java.util.HashMap;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class RegisterTest extends StubTest {

	/** Opens the screen the login screen's button (and, for registration, the popup's choice) starts. */
	private <T extends Activity> T openFromLogin(int button, int choice, Class<T> screen) {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.findViewById(button).performClick();
		// A choice of 0 means no popup, because the forgot-password button starts its screen
		// directly.
		if (choice != 0) {
			ShadowDialog.getLatestDialog().findViewById(choice).performClick();
		}
		Intent intent = shadowOf(login).getNextStartedActivity();
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		// The target screen is built from the captured Intent so it receives whatever extras the
		// login screen set.
		return Robolectric.buildActivity(screen, intent).setup().get();
	}


	private String requestCode(Activity a, int button, String mobile) {
		a.findViewById(button).performClick();
		// The code exists only after the stub has received the request, so this waits for the
		// asynchronous send and then returns the stub's stored code for that number.
		waitUntil(() -> stub.state.smsCodes.containsKey(mobile));
		return stub.state.smsCodes.get(mobile);
	}

	private static boolean logsIn(String user, String pwd) {
		HashMap<String, String> p = new HashMap<String, String>();
		p.put("username", user);
		p.put("password", pwd);
		// Posts straight to the stub's login endpoint without any screen and reports whether
		// Utils.isSuccessful accepts the response.
		return Utils.isSuccessful(Utils.postInfo("http://203.0.113.10/index.php?m=home&c=user&a=login", p));
	}

	private void register(Activity reg, String mobile, String pwd) {
		type(reg, R.id.eTxt_username, mobile);
		type(reg, R.id.eTxt_verify_num, requestCode(reg, R.id.btn_get_confirm_code, mobile));
		type(reg, R.id.eTxt_reg_pwd, pwd);
		type(reg, R.id.eTxt_confirm_pwd, pwd);
		reg.findViewById(R.id.btn_reg_finish).performClick();
		// The screen finishing marks a completed registration; the success toast is checked
		// afterwards.
		waitUntil(reg::isFinishing);
		assertEquals("注册成功", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void registerWithoutInviterThenLogIn() {
		RegisterNoInviterActivity reg = openFromLogin(R.id.btn_register, R.id.btn_without_inviter,
				RegisterNoInviterActivity.class);
		// The contract button must start RegisterContractActivity; only the Intent is checked, and
		// that screen is never built.
		reg.findViewById(R.id.btn_reg_contract).performClick();
		assertEquals(RegisterContractActivity.class.getName(),
				shadowOf(reg).getNextStartedActivity().getComponent().getClassName());
		register(reg, "13911112222", "Pw1234");
		assertTrue(logsIn("13911112222", "Pw1234"));
	}

	@Test
	public void registerWithInviterRecordsTheInviter() {
		RegisterWithInviter reg = openFromLogin(R.id.btn_register, R.id.btn_with_inviter, RegisterWithInviter.class);
		type(reg, R.id.eTxt_inviter, "10001");
		register(reg, "13933334444", "Pw5678");
		// The inviter id typed on the form must be stored on the new user row as inviterid.
		JSONObject user = stub.state.find("users", "username", "13933334444");
		assertEquals("10001", user.optString("inviterid"));
		assertTrue(logsIn("13933334444", "Pw5678"));
	}

	@Test
	public void resetForgottenPasswordThenLogInWithIt() {
		ForgetPwdActivity forget = openFromLogin(R.id.btn_forget_pwd, 0, ForgetPwdActivity.class);
		type(forget, R.id.etxt_input_mobile, "13800000002");
		type(forget, R.id.etxt_verify_code, requestCode(forget, R.id.btn_get_verify_code, "13800000002"));
		type(forget, R.id.etxt_pwd_one, "New999");
		type(forget, R.id.etxt_confirm_pwd, "New999");
		forget.findViewById(R.id.btn_finish).performClick();
		waitUntil(forget::isFinishing);
		assertEquals("密码已重置", ShadowToast.getTextOfLatestToast());
		assertTrue(logsIn("13800000002", "New999"));
	}

	@Test
	public void registrationRefusesMismatchedPasswordsMissingOrWrongCodes() {
		RegisterNoInviterActivity reg = Robolectric.buildActivity(RegisterNoInviterActivity.class).setup().get();
		type(reg, R.id.eTxt_username, "13955556666");
		type(reg, R.id.eTxt_reg_pwd, "a1");
		type(reg, R.id.eTxt_confirm_pwd, "a1");
		// The code field is still empty, so this tap is refused with the missing-code toast even
		// though the passwords match.
		reg.findViewById(R.id.btn_reg_finish).performClick();
		assertEquals("请输入验证码", ShadowToast.getTextOfLatestToast());

		type(reg, R.id.eTxt_verify_num, "000000");
		// A code is now present, but the confirmation no longer matches the password.
		type(reg, R.id.eTxt_confirm_pwd, "a2");
		reg.findViewById(R.id.btn_reg_finish).performClick();
		assertEquals(reg.getString(R.string.password_isnotequal), ShadowToast.getTextOfLatestToast());

		String code = requestCode(reg, R.id.btn_get_confirm_code, "13955556666");
		// Picks a code sure to differ from the real one: if the stub issued 000000, 111111 is
		// typed instead.
		type(reg, R.id.eTxt_verify_num, code.equals("000000") ? "111111" : "000000");
		type(reg, R.id.eTxt_confirm_pwd, "a1");
		reg.findViewById(R.id.btn_reg_finish).performClick();
		waitUntil(() -> "验证码错误".equals(ShadowToast.getTextOfLatestToast()));
		// A wrong code leaves the stored code in place.
		assertNotNull(stub.state.smsCodes.get("13955556666"));
	}
}
