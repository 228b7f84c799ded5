/*
 * Holds process-wide SDK constants: the version, preference keys sharing the "open." prefix,
 * handler result codes, SIM-support codes, web error codes and payment settings. A few members are
 * mutable static fields whose values are shared across the process. All constants are plain
 * literals, except the version code, which is derived from the version.
 */
package com.nearme.gamecenter.open.core.model;

public class Configuration {

    public final static String SDK_VERSION = "1.6.7";
    /**
     * Derived by removing the dots, so "1.6.7" becomes "167".
     */
    public final static String SDK_VERSION_CODE = SDK_VERSION.replace(".", "");
    /**
     * 基础前缀
     */
    public final static String PRE_TAG = "com.nearme.gamecenter.open";
    /**
     * 数据
     */
    public final static String PRE_DATA_TAG = "open.data";

    /**
     * Each of these keys carries the "open." prefix, the same as PRE_DATA_TAG.
     */
    public final static String PRE_DATA_APPCODE = "open.appcode";

    public final static String PRE_DATA_UCTOKEN_TAG = "open.uc_token_timeout";

    public final static String PRE_DATA_SD_TOKEN = "open.sd_token";
    public final static String PRE_DATA_SD_TOKENS = "open.sd_tokens";

    public final static String PRE_DATA_FIRSTGREET = "open.first_greet";

    /**
     * 每日滑动Notice次数
     */
    public final static String PRE_DATA_DAILY_NOTICE = "open.daily_notice";

    /**
     * 小人位置
     */
    public final static String PRE_DATA_BOY_POSITION = "open.boy_position";
    
    /**
     * 小人浮窗开关状态
     */
    public final static String PRE_DATA_FLOAT_WINDOW_STATUS = "open.float_window_status";

    /**
     * 首次启动游戏时间
     */
    public final static String PRE_DATA_LONG_FIRST_STRATED_TIME = "open.game_first_started_time";

    /**
     * 未读消息总个数
     */
    public static String msgCount = null;

    /**
     * 上次获取消息时间
     */
    public final static String PRE_DATA_LONG_LAST_GET_MSG_COUNT_TIME = "open.last_get_msg_time";

    public final static String PRE_DATA_SWITCH_ACCOUNT_TAG = "open.switch_account_tag";

    /**
     * 标识是否显示了logo提高显示性能
     */
    public static volatile Boolean HAS_SHOW_LOGO = false;

    /**
     * Result codes: 1 for success and 0 for failure.
     */
    public final static int GLOBAL_HANDLER_SUCCESS = 1;
    public final static int GLOBAL_HANDLER_FAILURE = 0;

    /**
     * APP启动标示
     */
    public volatile static boolean appStartTag = true;

    /**
     * 获取游戏消息条数条
     */
    public volatile static boolean getMsgTag = true;
    
    /**
     * Five distinct values from 1 to 5; 3 covers both SIM slots, while 1 and 2 each cover a single
     * slot.
     */
    public static final int CTR_SUPPORT_SIM1 = 1; //表示仅支持SIM1卡
    public static final int CTR_SUPPORT_SIM2 = 2; //表示仅支持SIM2卡
    public static final int CTR_SUPPORT_TWO_SIM = 3; //表示支持SIM1/SIM2卡
    public static final int CTR_SUPPORT_SINGAL = 4; //表示仅支持单卡
    public static final int NOT_SUPPORT_ONE_KEY_REG = 5;  //不支持一键注册
    
    public static final String PRE_DATA_LONG_MSG_SEND_TIME = "open.msg_send_time";
    
    // web error code
  	public final static int CODE_INVALID_PARAMS =  4004;
  	public final static int CODE_INVALID_VERSION = 4005;
  	public final static int CODE_MISS_PARAMS = 4006;
  	public final static int CODE_INVALID_TIME = 4007;
  	public final static int CODE_INVALID_JIAMI = 4008;
  	public final static  int CODE_INVALID_SIGNATURE = 4009;
  	public final static int CODE_SYSTEM_ERROR = 5000;
  	public final static int CODE_TOKEN_OVERTIME = 6001;
  	
  	public static final String PAY_CODE_DEV = "YOUR_PAY_CODE_DEV";
    public static final String PAY_CODE_RELEASE = "YOUR_PAY_CODE_RELEASE";
    public static final String PAY_RSA_PRIVATE_KEY_DEV = "YOUR_PAY_RSA_PRIVATE_KEY_DEV";
    public static final String PAY_RSA_PRIVATE_KEY_RELEASE = "YOUR_PAY_RSA_PRIVATE_KEY_RELEASE";

    public static String PAY_CODE = "5456925";
}
