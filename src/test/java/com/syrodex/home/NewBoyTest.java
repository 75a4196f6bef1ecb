/*
 * Robolectric tests of the novice area opened from the home shell: the training page, the bindings
 * checklist and the exam. Screens are chained by taking each intent that the previous screen
 * started and building the next activity from it. Bindings and exam results are set up or checked
 * through the stub's tables. Where the tests keep an `ActivityController`, they pause and resume
 * the screen so it reloads after the stub's data changes.
 */
package com.syrodex.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.syrodex.MainActivity;
import com.syrodex.R;
import com.syrodex.StubTest;
import com.syrodex.stub.StubServer;
import com.syrodex.user.BindIDCardDetail;
import com.syrodex.user.BindJDListActivity;
import com.syrodex.user.BindQQActivity;
import com.syrodex.user.BindTaobaoListActivity;
import com.syrodex.user.BindWechatActivity;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class NewBoyTest extends StubTest {



	private static <T extends Activity> T next(Activity from, Class<T> cls) {
		// `getNextStartedActivity` removes the intent it returns, so each call takes the next
		// screen started from `from`, and a second call for the same click would get nothing.
		return Robolectric.buildActivity(cls, shadowOf(from).getNextStartedActivity()).setup().get();
	}

	private ActivityController<NewBoyTask> openNoviceTasks() {
		MainActivity main = openShell();
		// Tapping the novice-task entry starts `NewBoyTask`; the controller is kept so tests can
		// pause and resume it.
		main.findViewById(R.id.newboy_task_container).performClick();
		ActivityController<NewBoyTask> tasks = Robolectric.buildActivity(NewBoyTask.class,
				shadowOf(main).getNextStartedActivity()).setup();
		// A non-empty binding-state label shows that the task screen has loaded its states.
		waitUntil(() -> text(tasks.get(), R.id.tv_bindtask_state).length() > 0);
		return tasks;
	}

	@Test
	public void theTrainingPageIsTheStubsNoviceGuide() throws Exception {
		MainActivity main = openShell();
		main.findViewById(R.id.newboy_training_container).performClick();
		NewBoyTraining training = next(main, NewBoyTraining.class);
		assertEquals("新手教学", text(training, R.id.tv_title));
		// Robolectric's WebView only records the URL it was asked to load, so the page content is
		// fetched separately below.
		String url = shadowOf((WebView) training.findViewById(R.id.wv_content)).getLastLoadedUrl();
		assertEquals("http://203.0.113.10/index.php?m=home&c=wapapp&a=getGreenHand", url);

		// Requests the same URL from the stub over real HTTP to check that it serves UTF-8 HTML
		// with the expected heading.
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		assertEquals("text/html; charset=utf-8", conn.getContentType());
		String html = new String(conn.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertTrue(html.contains("<h3>新手教学</h3>"));
	}

	@Test
	public void theBindingsChecklistShowsEachBindingAndOpensItsScreen() throws Exception {
		NewBoyTask tasks = openNoviceTasks().get();
		assertEquals("未完成", text(tasks, R.id.tv_bindtask_state));
		tasks.findViewById(R.id.bind_task_container).performClick();
		ActivityController<BindTaskActivity> bindScreen = Robolectric.buildActivity(BindTaskActivity.class,
				shadowOf(tasks).getNextStartedActivity()).setup();
		BindTaskActivity bind = bindScreen.get();
		// All four states are awaited together because the screen fills them from its loads after
		// setup.
		waitUntil(() -> text(bind, R.id.tv_taobao_state).equals("已绑定") && text(bind, R.id.tv_jd_state).equals("已绑定")
				&& text(bind, R.id.tv_bankcard_state).equals("已绑定") && text(bind, R.id.user_idcard_state).equals("审核通过"));
		assertEquals("440301199001011234", text(bind, R.id.user_idcard_number));
		assertEquals("招商银行", text(bind, R.id.bankcard_label));
		assertEquals("6225880012345678", text(bind, R.id.user_bankcard_number));
		assertEquals("未绑定", text(bind, R.id.tv_qq_state));
		ViewGroup taobao = (ViewGroup) bind.findViewById(R.id.taobao_list_container);
		assertEquals(1, taobao.getChildCount());
		assertEquals("联系人:张三", text(taobao.getChildAt(0), R.id.tv_contact_name));
		assertEquals("账号:tb_zhangsan", text(taobao.getChildAt(0), R.id.tv_account_num));
		ViewGroup jd = (ViewGroup) bind.findViewById(R.id.jd_list_container);
		assertEquals(1, jd.getChildCount());
		assertEquals("账号:jd_wangwu", text(jd.getChildAt(0), R.id.tv_account_num));

		// `rows[i]` must start `screens[i]`, so the two arrays must stay in the same order. Each
		// loop turn consumes the intent that its click started.
		int[] rows = { R.id.user_idcard_container, R.id.qq_num_container, R.id.wechat_num_container,
				R.id.taobao_num_container, R.id.jd_num_container };
		Class<?>[] screens = { BindIDCardDetail.class, BindQQActivity.class, BindWechatActivity.class,
				BindTaobaoListActivity.class, BindJDListActivity.class };
		for (int i = 0; i < rows.length; i++) {
			bind.findViewById(rows[i]).performClick();
			Intent intent = shadowOf(bind).getNextStartedActivity();
			assertEquals(screens[i].getName(), intent.getComponent().getClassName());
		}
		bind.findViewById(R.id.user_idcard_container).performClick();
		// A second click on the ID-card row checks that the extra passed to the detail screen
		// carries the holder's name.
		assertTrue(shadowOf(bind).getNextStartedActivity().getStringExtra("idcard").contains("张三"));

		// the approved Taobao account is frozen and the JD accounts are gone: back on the screen, none shows
		stub.state.find("accounts", "id", "1").put("state", 3);
		stub.state.rows("accounts").removeIf(a -> a.optInt("accounttype") == 1);
		// Pausing and resuming makes the screen reload; the lists must then rebuild from the
		// changed stub rows.
		bindScreen.pause().resume();
		waitUntil(() -> taobao.getChildCount() == 0 && jd.getChildCount() == 0);
		assertEquals("未绑定", text(bind, R.id.tv_taobao_state));
		assertEquals("未绑定", text(bind, R.id.tv_jd_state));
	}

	/** Ticks the option of the shown page and taps the next button; the page is found by its question. */
	private static void answer(ExamContentActivity exam, String question, String option) {
		// The pager keeps only some pages as child views, so the loop matches the page by its
		// question text. If none matches, nothing is ticked, but next is still tapped.
		ViewPager pager = (ViewPager) exam.findViewById(R.id.vp_exam_content);
		for (int i = 0; i < pager.getChildCount(); i++) {
			View page = pager.getChildAt(i);
			if (text(page, R.id.vp_item_title).equals(question)) {
				// Options are found by tags of the form `option_` plus the option letter.
				page.findViewWithTag("option_" + option).performClick();
			}
		}
		exam.findViewById(R.id.btn_next).performClick();
	}

	@Test
	public void passingTheExamRecordsItAndTheNoviceTaskShowsDone() {
		ActivityController<NewBoyTask> tasks = openNoviceTasks();
		assertEquals("未完成", text(tasks.get(), R.id.tv_examtask_state));
		tasks.get().findViewById(R.id.exam_task_container).performClick();
		ExamTaskActivity intro = next(tasks.get(), ExamTaskActivity.class);
		intro.findViewById(R.id.btn_exam_now).performClick();
		ExamContentActivity exam = next(intro, ExamContentActivity.class);
		// The question counter showing question 1 of 5 means the questions have loaded.
		waitUntil(() -> text(exam, R.id.exam_item_info).equals("第1题，共5题"));

		// Answers are given in the stub's row order, and each call moves the pager on one page.
		for (JSONObject q : stub.state.rows("questions")) {
			answer(exam, q.optString("question"), q.optString("answer"));
		}
		waitUntil(() -> exam.isFinishing());
		assertEquals("恭喜您通过考试", ShadowToast.getTextOfLatestToast());
		// The stub records the pass on the user row; pausing and resuming below makes the task
		// screen show it. The binding task stays undone.
		assertEquals(1, stub.state.find("users", "id", "10001").optInt("is_compexam"));

		tasks.pause().resume();
		waitUntil(() -> text(tasks.get(), R.id.tv_examtask_state).equals("已完成"));
		assertEquals("未完成", text(tasks.get(), R.id.tv_bindtask_state));
	}

	@Test
	public void theExamWantsAnAnswerPerQuestionAndRecordsNothingOnAWrongOne() {
		ExamContentActivity exam = openExam();

		// Tapping next with nothing ticked is refused with a toast, and the pager stays on
		// question 1.
		exam.findViewById(R.id.btn_next).performClick();
		assertEquals("请选择答案", ShadowToast.getTextOfLatestToast());
		assertEquals("第1题，共5题", text(exam, R.id.exam_item_info));

		for (JSONObject q : stub.state.rows("questions")) {
			// Question 3 gets option "a" while the others get their stored answer. The toast then
			// names question 3, the button changes to its finishing label, and no pass is stored.
			answer(exam, q.optString("question"), q.optInt("id") == 3 ? "a" : q.optString("answer"));
		}
		assertEquals("第3题答案错误,", ShadowToast.getTextOfLatestToast());
		assertEquals("完成答题", text(exam, R.id.btn_next));
		assertEquals(0, stub.state.find("users", "id", "10001").optInt("is_compexam"));
	}

	private ExamContentActivity openExam() {
		ActivityController<NewBoyTask> tasks = openNoviceTasks();
		tasks.get().findViewById(R.id.exam_task_container).performClick();
		ExamTaskActivity intro = next(tasks.get(), ExamTaskActivity.class);
		intro.findViewById(R.id.btn_exam_now).performClick();
		ExamContentActivity exam = next(intro, ExamContentActivity.class);
		waitUntil(() -> text(exam, R.id.exam_item_info).equals("第1题，共5题"));
		return exam;
	}

	@Test
	public void theExamGradesEveryPageWhateverTheQuestionIdsAndSkippedOnesFail() throws Exception {
		// Renumbers the seeded questions 1 to 5 as 7, 20, 21, 30 and 42, so grading must go by
		// page position rather than by question id.
		int[] ids = { 7, 20, 21, 30, 42 };
		for (int i = 0; i < ids.length; i++) {
			stub.state.find("questions", "id", String.valueOf(i + 1)).put("id", ids[i]);
		}
		ExamContentActivity exam = openExam();
		JSONObject first = stub.state.find("questions", "id", "7");
		answer(exam, first.optString("question"), first.optString("answer"));
		assertEquals("第2题，共5题", text(exam, R.id.exam_item_info));

		// swiped on to the last page, past questions 2 to 4
		((ViewPager) exam.findViewById(R.id.vp_exam_content)).setCurrentItem(4);
		JSONObject last = stub.state.find("questions", "id", "42");
		answer(exam, last.optString("question"), last.optString("answer"));
		// Pages 2 to 4 were never answered, so each one is listed as skipped and nothing is
		// submitted.
		assertEquals("第2题没有做,第3题没有做,第4题没有做,", ShadowToast.getTextOfLatestToast());
		assertFalse(exam.isFinishing());
		assertEquals(0, stub.state.find("users", "id", "10001").optInt("is_compexam"));
	}

	@Test
	public void aFailedExamSubmissionClosesTheProgressAndSaysSo() {
		ExamContentActivity exam = openExam();
		// The stub throws for the answer submission, so the app sees a failed request.
		stub.on("index", "answerquestion", req -> {
			throw new IllegalStateException("down");
		});
		for (JSONObject q : stub.state.rows("questions")) {
			answer(exam, q.optString("question"), q.optString("answer"));
		}
		// The latest dialog after the last answer is the progress dialog, which must close when
		// the request fails.
		ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
		waitUntil(() -> !progress.isShowing());
		assertEquals("网络连接失败，请检查网络后重试", ShadowToast.getTextOfLatestToast());

		// The stub now answers with HTML instead of JSON. This must lead to the same
		// network-failure toast, and the exam must stay open.
		stub.on("index", "answerquestion", req -> new StubServer.Page("<html>busy</html>"));
		// Clears earlier toasts so the assertion below can only pass on a toast from this retry.
		ShadowToast.reset();
		exam.findViewById(R.id.btn_next).performClick();
		ProgressDialog again = (ProgressDialog) ShadowDialog.getLatestDialog();
		waitUntil(() -> !again.isShowing());
		assertEquals("网络连接失败，请检查网络后重试", ShadowToast.getTextOfLatestToast());
		assertFalse(exam.isFinishing());
	}
}
