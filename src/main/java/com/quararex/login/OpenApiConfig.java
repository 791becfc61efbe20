package com.quararex.login;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public final class OpenApiConfig {
    /**
     * Chooses between the two product variants. Each per-variant array below is indexed by it.
     */
    public static int envIndex = 0;
    /**
     * Each variant owns two adjacent host slots. Index 0 gives slots 0 and 1, and index 1 gives
     * slots 2 and 3. For this reason each host array holds four entries.
     */
    public static int envBase = envIndex * 2 + 0;
    public static int envBaseNext = envIndex * 2 + 1;

    public static final String[] rootPaths = {"/woa", "/woa"};
    /**
     * These static fields are computed once when the class loads. Changing envIndex later does not
     * update rootPath, appName, dbFileName, dataFileName or the env slots.
     */
    public static String rootPath = rootPaths[envIndex];

    public static final String[] appNames = {"WO", "YO"};
    public static String appName = appNames[envIndex];

    public static final String[] dbFileNames = {"/snda-wpayandroid-data.db", "/snda-yoa-android-data.db"};
    public static String dbFileName = dbFileNames[envIndex];

    public static final String[] testHosts = new String[]{
            "alpha.login.example", "alpha.login.example",
            "beta.login.example", "beta.login.example"
    };
    public static final String[] productionHosts = new String[]{
            "login.example", "login.example",
            "login.example", "login.example"
    };
    public static final String[] prepHosts = new String[]{
            "preview.login.example", "preview.login.example",
            "preview.login.example", "preview.login.example"
    };
    public static final String[] huiduHosts = new String[]{
            "canary.login.example", "canary.login.example",
            "canary.login.example", "canary.login.example"
    };
    public static final String[] devHosts = new String[]{
            "192.168.90.22:10090", "192.168.90.22:10090",
            "192.168.90.22:10090", "192.168.90.22:10090"
    };
    /**
     * Selects the host set for the active environment. Any replacement array must keep four
     * entries so envBase and envBaseNext stay in range.
     */
    public static String[] hosts = productionHosts;

    public static final int[] errorCodes = new int[]{
            -10256309, -10256310, -10256330,
            -10256331, -10256332, -10256334,
            -10256703, -10256701, -10256231
    };

    public static final String[] dataFileNames = {
            "woa2_sdk_data", "yoa2_sdk_data"
    };

    public static String dataFileName = dataFileNames[envIndex];

    /**
     * Holds codes kept apart from the normal error handling. It is filled in the static block
     * below.
     */
    public static final Set ignoredCodes = new HashSet(0);

    /**
     * Maps integer error codes to user-facing Chinese messages. A code not in this map has no
     * entry here.
     */
    public static final Map messages;

    static {
        // Sets are filled in the static initializer, which runs before any other code can read
        // them.
        ignoredCodes.add(-10256304);

        messages = new HashMap(0);

        // Code 0 means success. Every other key here is negative.
        messages.put(0, "成功");

        messages.put(-10801001, "未知错误");
        messages.put(-10801002, "处理失败");
        messages.put(-10801003, "网络异常");
        messages.put(-10801011, "等待安全校验");
        messages.put(-10801021, "盛大通行证登录中");
        messages.put(-10801004, "没有SIM卡");
        messages.put(-10801010, "需要密宝验证");
        messages.put(-10801020, "需要A8密宝验证");
        messages.put(-10801030, "需要安全卡验证");
        messages.put(-10801040, "需要验证码验证");
        messages.put(-10801005, "没有自动登录标识");
        messages.put(-10801006, "发送短信失败");
        messages.put(-10801101, "需要输入手机号码");
        messages.put(-10801102, "需要输入验证码");
        messages.put(-10801103, "请先使用通行证登录");
        messages.put(-10801099, "SDK没有初始化");
        messages.put(-10801007, "请先使用本机号码登录");
        messages.put(-10801008, "其他服务正在运行,请稍候重试");
        messages.put(-10801104, "需要输入通行证");
        messages.put(-10801009, "SIM卡所属运营商不是国内的");
        messages.put(-10801012, "超时");
        messages.put(-10801013, "SIM卡无效");
        messages.put(-10801014, "网络运营商不是国内的");
        messages.put(-10801015, "SIM卡不是国内的");
        messages.put(-10801016, "无法上行短信");
        messages.put(-10801017, "被取消");
        messages.put(-10801603, "应用程序禁止发送短信");
        messages.put(-10801303, "手机没有联网");
        // Several network codes share one message so the user sees the same text for any of them.
        messages.put(-10801304, "网络连接异常，请检测您的网络是否连接正常");
        messages.put(-10801305, "网络连接异常，请检测您的网络是否连接正常");
        messages.put(-10801306, "网络连接异常，请检测您的网络是否连接正常");
        messages.put(-10801307, "网络连接异常，请检测您的网络是否连接正常");
        messages.put(-10801308, "wifi连接异常,请检测您的网络");
        messages.put(-10801309, "您设置了飞行模式");
        messages.put(-10801019, "已经有其他服务在运行,请稍候再试");
        messages.put(-10801022, "已经存在自动登录标识");
        messages.put(-10801023, "参数无效");
        messages.put(-10801024, "无法读取短信内容");
        messages.put(-10801025, "自动登录标识被清除");
        messages.put(-10801026, "快速登录执行sessionid回调当前type未知");
        messages.put(-10801027, "快速登录执行ekey回调当前type未知");
        messages.put(-10801028, "快速登录执行ecard回调当前type未知");
        messages.put(-10801029, "sessionid生成失败");
        messages.put(-10801031, "应用不符合体验账号的要求");
        messages.put(-10801032, "没有用体验账号登录");
        messages.put(-10801018, "没有获取到配置信息，请检测您的网络是否连接正常");

        messages.put(-10801201, "密码长度小于6位，请重新输入");
        messages.put(-10801202, "密码长度大于30位，请重新输入");
        messages.put(-10801203,
                "密码字符只能包含字母、数字，请重新输入");
        messages.put(-10242221,
                "对不起，你的密码使用过，请使用其他密码");
        messages.put(-10801205,
                "您输入的号码长度不对，请重新输入");
        messages.put(-10801204,
                "首位含0为无效号码，请去掉后重新输入");
        messages.put(-10801207,
                "输入号码中，不要包含+号和国家码");
        messages.put(-10801206,
                "申请手机号码注册，请使用本手机号码登录注册");
    }
}
