package com.syrodex.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syrodex.R;

import java.util.Set;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class SpecialTaskTest extends TaskFlowTest {


	@Test
	public void takeASpecialTaskFindTheGoodsByItsCodeUploadTheTwoShotsAndSubmit() throws Exception {
		MoneyTask list = openTaskList(R.id.mobile_special_task_container);
		TaskSpecialOrderTake take = takeFirstTask(list, TaskSpecialOrderTake.class, "tb_zhangsan(可接3单)");
		waitUntil(() -> text(take, R.id.tv_task_id).equals("1014"));
		assertEquals("1件|99.00元", text(take, R.id.tv_goods_price_each));
		TaskOrderProtocol protocol = next(TaskOrderProtocol.class);
		protocol.findViewById(R.id.btn_start_operate).performClick();
		TaskSpecialOrder special = next(TaskSpecialOrder.class);
		waitUntil(() -> text(special, R.id.btn_open_taobao).equals("打开淘口令"));
		LinearLayout searchPictures = (LinearLayout) special.findViewById(R.id.product_search_way_container);
		assertEquals(2, searchPictures.getChildCount());
		searchPictures.getChildAt(1).findViewById(R.id.iv_image).performClick();
		Intent big = shadowOf(special).getNextStartedActivity();
		assertEquals(TaskBigImage.class.getName(), big.getComponent().getClassName());
		assertEquals("./Uploads/seed/spec_1.jpg,./Uploads/seed/spec_2.jpg", big.getStringExtra("imgUrl"));
		assertEquals(1, big.getIntExtra("index", -1));

		special.findViewById(R.id.btn_upload_clip_pic).performClick();
		TaskSpecialUploadClip clip = next(TaskSpecialUploadClip.class);
		assertEquals("输入实际付款金额(参考金额为99.00元)", text(clip, R.id.task_second_step_desc));
		clip.findViewById(R.id.btn_upload_two_pic).performClick();
		pickSeveral(clip, 0, 60000);
		awaitToast("上传成功");
		((EditText) clip.findViewById(R.id.etxt_real_amount)).setText("99.00");
		clip.findViewById(R.id.btn_upload_task).performClick();
		waitUntil(clip::isFinishing);

		assertEquals("任务提交成功", ShadowToast.getTextOfLatestToast());
		assertTrue(take.isFinishing() && protocol.isFinishing() && special.isFinishing());
		JSONObject order = orderOf(protocol);
		assertEquals("1014", order.getString("missionid"));
		assertEquals(1, order.getInt("orderstate"));
		assertEquals(99, order.getInt("ordermoney"));
		assertEquals(Set.of("special_target_goods", "special_order_detail"), names(order.getJSONObject("goodspic")));
	}
}
