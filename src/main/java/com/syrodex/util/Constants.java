/*
 * Shared constant values that classes implementing this interface use without qualification, as
 * the activities do with Url_Prefix and OBTAIN_OK. They cover the server prefix, local cache
 * folder names, request codes, task type and state codes, Handler success and failure codes, and
 * the picture tags and codes for each task step. Codes are compared only by value, so each one
 * must differ from the others it is compared against.
 */
package com.syrodex.util;

public interface Constants {
	
	public String HOME = "home";
	
	/**
	 * Base of every server URL. Callers append "index.php?..." or a relative avatar path directly,
	 * so it must end with a slash.
	 */
	public String Url_Prefix = "http://203.0.113.10/";
	
	public String MyMsg = "MyMsg";
	
	public String liu_lan = "liulan";
	
	public String account = "account";
	
	public String ShenSu = "ShenSu";
	
	public String setting = "setting";
	
	public String help = "help";
	
	public String Dian_FU = "dianfu";
	
	/**
	 * Folder names start and end with a slash, so a file name can be appended directly.
	 */
	public String CACHE_DIR = "/xingwang/";
	
	public String IMG_CACHE_DIR = "/xingwang/images/";
	
	public String DOWNLOAD_DIR = "/xingwang/download/";
	
	public int PHOTO_PICKED_WITH_DATA = 3021;// 从相册中选择
	
	public int CAMERA_WITH_DATA = 3023;// 拍照
	
	public int REQCODE_SELECT_CITY = 9999;
	
	public int MODIFY_USER_HEAD = 1001;
	
	//任务类型，自买，淘宝
	public int Task_Taobao = 0;
	public int Task_PC_Taobao = 1;
	public int Task_tmall = 2;
	public int Task_JD = 3;
	public int Task_special = 4;
	public int Task_Liulan = 5;
	public int Task_PC_Liulan = 6;
	
	//任务状态待操作，待买单，待发货，待收货，待评价，已结束，已取消
	public int Task_State_Pending_Oper = 0;
	public int Task_State_Pending_Payback = 1;
	public int Task_State_Diliverying = 2;
	public int Task_State_Reviewed = 3;
	public int Task_State_Completed = 4;
	public int Task_State_Cancel = 5;
	public int Task_State_All = 6;
	
	//浏览任务状态待操作，待确认，已完成，已取消
	public int Task_LiuLan_State_Pending_Oper = 0;
	public int Task_LiuLan_State_Pending_Confirm = 1;
	public int Task_LiuLan_State_Completed = 4;
	public int Task_LiuLan_State_Cancel = 5;
	public int Task_LiuLan_State_All = 6;
	
	
	//成功返回的标识
			
	public int  Get_benjin_OK          =      2005;
			
	public int  Get_yongjin_OK         =      2006;
			
	public int  Get_notice_OK          =      2007;
			
	/**
	 * OBTAIN_OK and OBTAIN_FAILED are the codes UserLevelActivity's fetch thread sends to its
	 * handler; each other success code has a failure partner, such as 2005 with 2051.
	 */
	public int  OBTAIN_OK              =      2001;
			
	public int  Send_OK                =      2003;
	
	//失败返回的标识
	public int  Get_benjin_FAILED      =      2051;
			
	public int  Get_yongjin_FAILED     =      2061;
			
	public int  Get_notice_FAILED      =      2071;
			
	public int  OBTAIN_FAILED          =      2002;
			
	public int  Send_FAILED            =      2004;
	
	public int DOWNLOAD_COMPLETE = 2601;
	
	public int DOWNLOAD_FAIL = 2600;
	
	//更新头像服务返回
	public int  Upload_Pic_OK          =      800;
			
	public int  Upload_Pic_Fail        =      801;
			
	
	/**
	 * Tags that name each uploaded picture, grouped by task step.
	 */
	public String SecondStepPic1_Tag = "shop_goods_1";
	
	public String SecondStepPic2_Tag = "shop_goods_2";
	
	public String SecondStepPic3_Tag = "target_goods_head";
	
	public String SecondStepPic4_Tag = "target_goods_tail";
	
	public String SecondStepPic5_Tag = "attach_goods_1";
	
	public String SecondStepPic6_Tag = "attach_goods_2";
	
	public String SecondStepPic7_Tag = "attach_goods_3";
	
	public String SecondStepPic8_Tag = "attach_goods_4";
	
	public String ThirdStepPic1_Tag = "chat_clip";
	
	public String ThirdStepPic2_Tag = "order_pay_clip";
	
	public String FourStepPic1_Tag = "review_clip_1";
	
	public String FourStepPic2_Tag = "review_clip_2";
	public String SpecialPic1_Tag = "special_target_goods";
	
	public String SpecialPic2_Tag = "special_order_detail";
	public String LiuLanPic1_Tag = "liulan_1";
	public String LiuLanPic2_Tag = "liulan_2";
	public String LiuLanPic3_Tag = "liulan_3";
	public String LiulanCartPic1_Tag = "cart_1";
	public String LiulanCartPic2_Tag = "cart_2";
	public String LiulanCartPic3_Tag = "cart_3";
	
	//任务详情图片返回标识
	public  int  Task_Goods_Pic_OK      =      	      500;
			
	public  int  Task_Goods_Pic_Fail    	    =     501;
			
	public  int  Task_Shop_Pic_OK       =      	  502;
			
	public  int  Task_Shop_Pic_Fail     =      	  503;
			
	public  int  Task_Chat_Pic_OK       =      	  504;
			
	public  int  Task_Chat_Pic_Fail     =      	  505;
			
	public  int  Review_clip_OK         =      		506;
			
	public  int  Review_clip_Fail       =      	507;
	//特殊任务
	public int Task_Special_Pic_OK = 508;
	public int Task_Special_Pic_Fail = 509;

	//任务详情页—申诉页面下的图片
	public int   	Shensu_OK                	         =   608;
			
	public int   	Shensu_Fail                  	     =   609;
			
	public String  	Shensu_Me                   	     =   "mypost";
			
	public String  	Shensu_Seller                   	 =   "myget";
	
	
	
	
	public int   Spread_Type_Buyer                    =      5;    //Task_Liulan;
			
	public int   Spread_Type_Seller                   =      6;    //Task_PC_Liulan;
	
	//申诉图片
	public int Shensu_pic = 50012;
	
	public int Shensu_pic_2 = 50013;
	
	public int Replace_Pic_OK = 100;
	
	public int Replace_Pic_Fail = 101;
	//个人信息页面操作
	public int Type_benjin = 1;
	public int Type_yongjin = 2;
	public int Type_Oper_tixian = 3;
	public int Type_Oper_self = 4;
	
	/**
	 * Single-picture codes use 101 to 119, with the extra second-step pictures at 1041 to 1071,
	 * and the per-step "all" codes run from 201 to 207.
	 */
	public int First_step_pic_1 = 101;
	
	public int First_step_pic_2 = 102;
	
	public int First_step_pic_3 = 103;
	public int First_step_pic_all = 201;
	public int Second_step_pic_1 = 104;
	public int Second_step_pic_2 = 105;
	public int Second_step_pic_3 = 106;
	public int Second_step_pic_4 = 107;
	public int Second_step_pic_5 = 1041;
	public int Second_step_pic_6 = 1051;
	public int Second_step_pic_7 = 1061;
	public int Second_step_pic_8 = 1071;
	public int Second_step_pic_all = 202;
	
	public int Third_step_pic_1 = 108;
	
	public int Third_step_pic_2 = 109;
	public int Third_step_pic_all = 203;
	public int Four_step_pic_all = 204;
	
	public int Four_review_clip_1 = 110;
	
	public int Four_review_clip_2 = 111;
	
	//特殊任务多加两张图
	public int Special_task_clip_1 = 112;
	
	public int Special_task_clip_2 = 113;
	public int Special_task_clip_all = 205;
	
	//浏览任务
	public int LiuLan_task_clip_1 = 114;
	public int LiuLan_task_clip_2 = 115;
	public int LiuLan_task_clip_3 = 116;
	//浏览加入购物车
	public int LiuLan_task_Cart_clip_1 = 117;
	public int LiuLan_task_Cart_clip_2 = 118;
	public int LiuLan_task_Cart_clip_3 = 119;
	public int LiuLan_task_clip_all = 206;
	public int LiuLan_task_Cart_clip_all = 207;

	public int  ID_Card_front = 	 401;
	
	public int  ID_card_with_Photo = 	402;

	
	
}
