/*
 * Drives the messaging screens end to end against the stub server from StubTest. These are the
 * conversations page opened from the shell's menu, a conversation activity started from that page
 * or from an explicit intent, and the stub's "messages" table, which both screens read and write.
 * Loading is asynchronous, so every helper waits until the list adapter holds an exact row count
 * before the test asserts anything. The tests check what is rendered and what the stub stored:
 * read flags, sender and recipient ids, and the paging of older messages.
 */
package com.syrodex.user;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.syrodex.MainActivity;
import com.syrodex.R;
import com.syrodex.StubTest;
import com.syrodex.stub.StubState;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class MsgTest extends StubTest {


	/** The conversations page of whoever is logged in, once its rows are there. */
	private static MyMsgFragment messagesPage(MainActivity main, int rows) {
		// The page is found by its menu label, and the cast holds only if that menu entry opens a
		// MyMsgFragment.
		MyMsgFragment page = (MyMsgFragment) openMenuPage(main, "我的消息");
		waitUntil(() -> page.dataAdapter.getCount() == rows);
		return page;
	}

	private static MsgDetailActivity conversation(Intent intent, int rows) {
		// setup() takes the activity through create, start and resume, so its first load is
		// issued. The wait then needs exactly rows entries, so a wrong expected count makes the
		// wait time out instead of passing early.
		MsgDetailActivity detail = Robolectric.buildActivity(MsgDetailActivity.class, intent).setup().get();
		waitUntil(() -> detail.dataAdapter.getCount() == rows);
		return detail;
	}

	private static void send(MsgDetailActivity detail, String content, int rowsAfter) {
		((EditText) detail.findViewById(R.id.etxt_msg_content)).setText(content);
		detail.findViewById(R.id.btn_send).performClick();
		// The wait needs both a toast and the final row count. When a send is refused, the count
		// does not change, so the toast is what shows the reply has arrived.
		waitUntil(() -> ShadowToast.getLatestToast() != null && detail.dataAdapter.getCount() == rowsAfter);
	}

	private JSONObject lastMessage() {
		// The last row of the stub's table is taken as the newest insert.
		java.util.List<JSONObject> all = stub.state.rows("messages");
		return all.get(all.size() - 1);
	}

	@Test
	public void readAConversationFromMyMessagesAndAnswerIt() {
		MainActivity main = openShell();
		// The logged-in account sees two conversations in the stub's seed data, and the first is
		// with 20001.
		MyMsgFragment page = messagesPage(main, 2);
		View row = page.dataAdapter.getView(0, null, page.pullListView);
		assertEquals("20001", text(row, R.id.tv_item_title));
		assertEquals("今天内返款，请耐心等待。", text(row, R.id.tv_item_content));
		// The new-marker shows because the seeded message in that conversation is unread.
		assertEquals(View.VISIBLE, row.findViewById(R.id.tv_item_is_new).getVisibility());
		assertEquals("系统管理员", text(page.dataAdapter.getView(1, null, page.pullListView), R.id.tv_item_title));

		row.performClick();
		// Robolectric only records the started intent, so the test builds the activity from it.
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals("20001", next.getStringExtra("shopUserId"));
		MsgDetailActivity detail = conversation(next, 2);
		assertEquals("20001", text(detail.getWindow().getDecorView(), R.id.tv_title));
		assertEquals("订单2025120004什么时候返款？", text(detail.dataAdapter.getView(0, null, detail.pullListView), R.id.msg_item_txt));
		// Opening the conversation marks the stub row with id 3 as read, with is_read set to 1.
		assertEquals(1, stub.state.find("messages", "id", "3").optInt("is_read"));

		send(detail, "好的，谢谢", 3);
		assertEquals("发送成功", ShadowToast.getTextOfLatestToast());
		assertEquals("好的，谢谢", text(detail.dataAdapter.getView(2, null, detail.pullListView), R.id.msg_item_txt));
		// A successful send empties the input box.
		assertEquals("", text(detail.getWindow().getDecorView(), R.id.etxt_msg_content));
		JSONObject sent = lastMessage();
		// The sender is the logged-in account (10001) and the recipient is the conversation
		// partner; a new message is stored unread.
		assertEquals("10001", sent.optString("postuserid"));
		assertEquals("20001", sent.optString("touserid"));
		assertEquals(0, sent.optInt("is_read"));
	}

	@Test
	public void contactTheShopStartsAConversationTheShopSees() {
		openShell();
		// As TaskProgressActivity's btn_contact_seller starts it: extra shopUserId, the order's shopuserid.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MsgDetailActivity.class);
		intent.putExtra("shopUserId", "20002");
		MsgDetailActivity detail = conversation(intent, 0);
		// Sent with the keyboard's send key, which hands the listener no key event.
		((EditText) detail.findViewById(R.id.etxt_msg_content)).setText("请问什么时候发货？");
		((EditText) detail.findViewById(R.id.etxt_msg_content)).onEditorAction(EditorInfo.IME_ACTION_SEND);
		// No toast is awaited here; the single new row shows the send went through.
		waitUntil(() -> detail.dataAdapter.getCount() == 1);

		// A fresh MainActivity under the shop's account shows the same stub row from the other
		// side, titled with the sender id 10001 and flagged new.
		logIn("京东店主B", "123456");
		MainActivity shop = Robolectric.buildActivity(MainActivity.class).setup().get();
		MyMsgFragment page = messagesPage(shop, 1);
		View row = page.dataAdapter.getView(0, null, page.pullListView);
		assertEquals("10001", text(row, R.id.tv_item_title));
		assertEquals("请问什么时候发货？", text(row, R.id.tv_item_content));
		assertEquals(View.VISIBLE, row.findViewById(R.id.tv_item_is_new).getVisibility());
	}

	@Test
	public void pullDownPutsOlderMessagesAboveAndAnEmptyMessageIsRefused() throws Exception {
		// Twelve extra messages from 20001 get addtime values offset by i, so their order is fixed
		// and they sort after the two seeded messages.
		for (int i = 1; i <= 12; i++) {
			stub.state.insert("messages", "id", new JSONObject().put("postuserid", "20001").put("touserid", "10001")
					.put("content", "m" + i).put("addtime", StubState.now() + i).put("is_read", 0));
		}
		openShell();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MsgDetailActivity.class);
		intent.putExtra("shopUserId", "20001");
		// The first page holds the newest ten (m3 to m12), with the oldest at the top.
		MsgDetailActivity detail = conversation(intent, 10);
		assertEquals("m3", text(detail.dataAdapter.getView(0, null, detail.pullListView), R.id.msg_item_txt));
		assertEquals("m12", text(detail.dataAdapter.getView(9, null, detail.pullListView), R.id.msg_item_txt));

		// Pulling down loads the older rest: m1, m2 and the two seeded messages make 14. The
		// seeded ones are oldest, so they sit at rows 0 and 1, m1 at row 2 and m2 at row 3.
		detail.pullListView.pullRefresh();
		waitUntil(() -> detail.dataAdapter.getCount() == 14);
		assertEquals("订单2025120004什么时候返款？", text(detail.dataAdapter.getView(0, null, detail.pullListView), R.id.msg_item_txt));
		assertEquals("m2", text(detail.dataAdapter.getView(3, null, detail.pullListView), R.id.msg_item_txt));

		send(detail, " ", 10);
		assertEquals("消息内容不能为空", ShadowToast.getTextOfLatestToast());
		// A single space is refused as empty content, and nothing is stored, since the stub's last
		// message is still m12.
		assertEquals("m12", lastMessage().optString("content"));
	}
}
