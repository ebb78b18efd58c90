/*
 * Holds app-wide constants: preference and extra keys, build and test switches, server and
 * agreement addresses, login and verification types, hearing-test limits and earbud parameter
 * codes. Other classes read them statically. DeviceSharedPreferences uses USERSAVENAMEKEY and
 * USERSAVEISAUTOKEY as shared-preference keys.
 */
package com.selmetix.data;

/**
 * 预定义常量
 */
public class HandRehabDefine {
    // 错误类型提示
    public final static String BACK_ERROR_HINT = "系统繁忙，稍后再试";
    /**
     * The boolean, int and String fields here are compile-time constants, so Java copies their
     * values into each class that reads them. Changing one requires recompiling those classes as
     * well.
     */
    public static final boolean isRelease = true;
    public static final boolean isEnvironmentTest = true ;

    // 是否是AI版本
    public final static String IS_AID = "IS_AID";
    public final static String SHOULD_PLAY_VIDEO = "SHOULD_PLAY_VIDEO";
    public final static String PLAY_VIDEO_TYPE_APP = "PLAY_VIDEO_TYPE_APP";
    public final static String PLAY_VIDEO_TYPE_WEAR = "PLAY_VIDEO_TYPE_WEAR";
    public final static String PLAY_VIDEO_TYPE_MAINTENANCE = "PLAY_VIDEO_TYPE_MAINTENANCE";
    public final static String PLAY_VIDEO_TYPE = "PLAY_VIDEO_TYPE";

    public final static String IS_USER_DIRECT_NOT_COMPLETE = "IS_USER_DIRECT_NOT_COMPLETE";
    public final static String EAR_TEST_HOSPITAL = "EAR_TEST_HOSPITAL";

    /**
     * 首页 连接状态
     */
    public static final String CONNECT_HOME = "CONNECT_HOME";
    /**
     * 听力状况问卷
     */
    public final static String TEST_PROGRESS_INDEX = "TEST_PROGRESS_INDEX";
    /**
     * 监听检测结果存储key
     */
    public final static String DEVICELISTENTESTKEY = "DEVICELISTENTESTKEY";

    /**
     * 是否测试蓝牙
     */
    public final static boolean ISTESTBLUETOOTH = false;

    public final static boolean ISTESTBLUETOOTHDATA = false;

    /**
     * 服务器基准地址
     */
    public final static String SERVER_BASE_URL = "https://api.example/v1";
    public final static String XIEYI_CN = "http://203.0.113.2/agreement/agreement_en.html";
    public final static String XIEYI_ZH = "http://203.0.113.2/agreement/agreement_zh.html";
    public final static String ZHENGCE_CN = "http://203.0.113.2/agreement/privacy_policy_ch.html";
    public final static String ZHENGCE_ZH = "http://203.0.113.2/agreement/privacy_policy_zh.html";

    /**
     * 服务器地址
     */
    public final static String SERVER_URL = "https://api.example/v1";

    /**
     * 服务器请求成功返回码
     */
    public final static int RET_OK = 200;

    /**
     * 注册验证码的key值
     */
    public static final String TYPE_REG_KEY = "TYPE_REG_KEY";

    /**
     * 注册
     */
    public final static int TYPE_REG = 1;

    /**
     * 忘记密码
     */
    public final static int TYPE_FORGET = 2;

    public final static String WEB_TITLE_KEY = "WEB_TITLE_KEY";

    public final static String WEB_CONNECT_KEY = "WEB_CONNECT_KEY";

    /**
     * The three login types are the exact lowercase strings "phone", "email" and "wx", so
     * String.equals comparisons against them are case-sensitive.
     */
    public final static String LOGIN_TYPE_PHONE = "phone";

    public final static String LOGIN_TYPE_EMAIL = "email";

    public final static String LOGIN_TYPE_WX = "wx";


    /**
     * 用户登录账号-对应服务器用户名
     */
    public final static String USERSAVEACCOUNT = "USERSAVEACCOUNT";
    /**
     * 用户登录账号-对应服务器用户名
     */
    public final static String USERSAVENAMEKEY = "USERSAVENAMEKEY";
    public final static String USERSAVEID = "USERSAVEID";
    public final static String USERSAVETOKEN = "USERSAVETOKEN";
    public final static String USERSAVESHOWOTA = "USERSAVESHOWOTA";
    public final static String USERSAVEREPORT = "USERSAVEREPORT";
    /**
     * Key of the user's own auto-mode choice. modeToDevice reads it as a boolean, defaulting to
     * false, to override the device's reported mode on firmware that is not AID JY-02 514 or
     * later.
     */
    public final static String USERSAVEISAUTOKEY = "USERSAVEISAUTOKEY";

    /**
     * 获取服务器图片保存的key
     */
    public final static String DEVICESAVEIMAGEKEY = "DEVICESAVEIMAGEKEY";
    /**
     * 获取服务器名称保存的key
     */
    public final static String DEVICESAVENAMEKEY = "DEVICESAVENAMEKEY";

    /**
     * 获取耳机型号保存的key
     */
    public final static String DEVICETYPE = "DEVICETYPE";


    /**
     * 最大频率数目
     */
    public final static int MAX_FREQUENCY_COUNT = 7;

    /**
     * 不舒服频率最大值
     */
    public final static int MAX_NOCOMFORT_FREQUENCY_COUNT = 4;


    /**
     * 当前测听步骤 左耳 右耳
     */
    public final static String SOUD_EAR_STATE = "SOUD_EAR_STATE";

    public final static String SOUD_OLD_EAR_STATE = "SOUD_OLD_EAR_STATE";

    public final static String SOUD_EAR_TEST_COUNT = "SOUD_EAR_TEST_COUNT";
    /**
     * The two values stored under SOUD_EAR_STATE to mark which ear is being tested.
     */
    public final static int SOUD_EAR_STATE_LEFT = 1;

    public final static int SOUD_EAR_STATE_RIGHT = 2;

    public final static String FISITPAGE = "FISITPAGE";

    public final static String JIUYEEPODKEY = "jiuyee earbuds";

    /**
     * The parameter codes are boxed Integer fields, not compile-time constants, so they cannot
     * serve as switch case labels. 0x064 is hexadecimal and equals 100; the leading zero does not
     * make it octal.
     */
    public final static Integer PARAM_DSP_ALM_FLAG = 1;

    public final static Integer PARAM_DSP_VOLUME_UP_FLAG = 248;
    public final static Integer PARAM_JY_DENOISE_MODE = 0x1B;
    public final static Integer   PARAM_JY_ONE_KEY_FIT_TIME = 0x10;//一键验配次数
    //调测模式
    public final static Integer PARAM_JY_DEBUG_MODE = 0x17;
    //血氧服务标识位
    public final static Integer PARAM_SENSOR_HX300X = 0xEC;
    public final static Integer PARAM_JY_ONE_KEY_FIT_DEFAULT_GAIN = 0x58;
    public final static Integer PARAM_JY_PAGE6_RESERVED_1_BYTE_01 = 0x59;//保留区域
    public final static Integer PARAM_JY_PAGE6_RESERVED_2_BYTE_01 = 0x064;//保留区域


    public static final boolean uncomfortableTestSkip = false;
}
