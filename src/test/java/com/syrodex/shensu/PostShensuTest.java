/*
 * Tests the appeal form PostShensuActivity as an order's progress screen opens it. The reasons
 * load from the stub and one is picked in a dialog, and a picture comes back from
 * PhotoTakingDialog. Submitting stores an appeal row and marks the order as under appeal. The file
 * also checks the form's own refusals, the stub refusing a second open appeal on the same order,
 * and the toast shown when the reasons fail to load.
 */
package com.syrodex.shensu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.syrodex.R;
import com.syrodex.StubTest;
import com.syrodex.photo.PhotoTakingDialog;

import java.io.File;


import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class PostShensuTest extends StubTest {

	/** The appeal screen as an order's progress screen opens it (btn_shensu_task: extra orderid). */
	private static PostShensuActivity appealOn(String orderid) {
		// openShell runs first for its side effects; the screen it returns is not used.
		openShell();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), PostShensuActivity.class);
		intent.putExtra("orderid", orderid);
		return Robolectric.buildActivity(PostShensuActivity.class, intent).setup().get();
	}

	/** Opens the reason list once the reasons have come, and taps the one with this text. */
	private static void chooseReason(PostShensuActivity post, String reason) {
		// The tap is repeated inside the wait, because no dialog appears until the reasons have
		// arrived.
		waitUntil(() -> {
			post.findViewById(R.id.btn_shensu_type).performClick();
			return ShadowDialog.getLatestDialog() != null;
		});
		Dialog dialog = ShadowDialog.getLatestDialog();
		ViewGroup reasons = (ViewGroup) dialog.findViewById(R.id.main_container);
		// Children that are not TextViews are skipped, and every row whose text matches is tapped.
		for (int i = 0; i < reasons.getChildCount(); i++) {
			if (reasons.getChildAt(i) instanceof TextView
					&& ((TextView) reasons.getChildAt(i)).getText().toString().equals(reason)) {
				reasons.getChildAt(i).performClick();
			}
		}
		// Choosing a reason must close the dialog.
		assertFalse(dialog.isShowing());
	}

	private static void submit(PostShensuActivity post, String content) {
		((EditText) post.findViewById(R.id.etxt_shensu_content)).setText(content);
		// Clearing the toasts first stops a toast from an earlier step from satisfying a later
		// check.
		ShadowToast.reset();
		post.findViewById(R.id.btn_submit).performClick();
	}

	@Test
	public void fileAnAppealWithAPictureAndTheOrderIsUnderAppeal() throws Exception {
		PostShensuActivity post = appealOn("2025120006");
		chooseReason(post, "返款金额不符");
		assertEquals("返款金额不符", ((TextView) post.findViewById(R.id.btn_shensu_type)).getText().toString());

		post.findViewById(R.id.btn_shensu_pic).performClick();
		Intent pick = shadowOf(post).getNextStartedActivity();
		assertEquals(PhotoTakingDialog.class.getName(), pick.getComponent().getClassName());
		Intent picked = picture(20, 20);
		// The returned Intent is delivered as the picker's result; its file is later compared by
		// length with what the stub stored.
		shadowOf(post).receiveResult(pick, Activity.RESULT_OK, picked);

		submit(post, "返款少了10元");
		waitUntil(post::isFinishing);
		assertEquals("申诉已提交", ShadowToast.getTextOfLatestToast());
		JSONObject appeal = stub.state.find("appeals", "orderid", "2025120006");
		assertEquals("10001", appeal.optString("filer"));
		assertEquals("20001", appeal.optString("respondent"));
		assertEquals("返款金额不符", appeal.optString("statereason"));
		assertEquals("返款少了10元", appeal.optString("statedisplay"));
		String stored = appeal.getJSONArray("statepic").getString(0);
		// Two leading characters are cut from the stored path before the stub is asked for the
		// upload; equal lengths show the picture arrived at full size.
		assertEquals(new File(picked.getData().getPath()).length(), stub.state.uploaded(stored.substring(2)).length());
		assertEquals(1, stub.state.find("orders", "orderid", "2025120006").optInt("is_appealing"));
	}

	@Test
	public void anAppealNeedsTextAndAReasonAndOnlyOneIsOpenPerOrder() {
		PostShensuActivity post = appealOn("2025120004");
		// The text is checked before the reason, so an empty text gets its own toast even though
		// no reason is chosen.
		submit(post, "");
		assertEquals("请填写申诉内容", ShadowToast.getTextOfLatestToast());
		submit(post, "还是没有返款");
		assertEquals("请选择申诉类型", ShadowToast.getTextOfLatestToast());

		chooseReason(post, "商家未返款");
		submit(post, "还是没有返款");
		waitUntil(() -> ShadowToast.getLatestToast() != null);
		assertEquals("该订单已在申诉中", ShadowToast.getTextOfLatestToast());
		assertFalse(post.isFinishing());
		// Order 2025120004 already has an open appeal, so the stub refuses, the screen stays open
		// and the table still holds only its two appeals.
		assertEquals(2, stub.state.rows("appeals").size());
	}

	@Test
	public void reasonsThatFailToLoadAreToldOf() {
		// The reason request throws inside the stub, and the screen reports this with the
		// network-error string.
		stub.on("index", "getstatereason", req -> { throw new IllegalStateException("down"); });
		PostShensuActivity post = appealOn("2025120006");
		waitUntil(() -> post.getString(R.string.neterror).equals(ShadowToast.getTextOfLatestToast()));
	}
}
