/*
 * Reuses the requirement page with its own layout, title and text for the ID card photos; only the
 * three hooks that BindTaobaoRequirement.onCreate reads are changed.
 */
package com.syrodex.user;

import com.syrodex.R;

/** 身份证认证要求: what the ID card photos must show. */
public class BindIDCardRequirement extends BindTaobaoRequirement {

	@Override
	protected int getLayoutId() {
		return R.layout.bind_id_card_requirement;
	}

	@Override
	protected String getPageTitle() {
		return "身份证认证要求";
	}

	@Override
	protected String getContent() {
		return "1. 姓名和身份证号须与本人身份证一致；\n2. 上传身份证正面照和手持身份证照，照片清晰、无遮挡；\n3. 身份证须在有效期内；\n4. 审核通过后不可修改。";
	}
}
