/*
 * Same requirement page and layout as the Taobao one, with only the title and the text changed for
 * JD accounts.
 */
package com.syrodex.user;

/** 京东买号要求: what a JD account must meet to be bound. */
public class BindJDRequirement extends BindTaobaoRequirement {

	@Override
	protected String getPageTitle() {
		return "京东买号要求";
	}

	@Override
	protected String getContent() {
		return "1. 京东账号须实名认证，会员等级铜牌以上；\n2. 注册满三个月，近一个月有购物记录；\n3. 上传的信用截图须清晰完整；\n4. 一个买号只能绑定一个平台账号。";
	}
}
