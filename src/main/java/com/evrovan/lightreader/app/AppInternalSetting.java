package com.evrovan.lightreader.app;

/**
 * 类描述：内部测试用设置
 */
public class AppInternalSetting {

    /**
     * 服务器地址
     */
    public static String getServerHost() {
        // Picks the server prefix that ApiConsts uses as HOST when Consts.DEBUG is true, so the
        // debug server can be switched through a stored preference.
        String prefix = null;
        if (Consts.DEBUG) {
            // Defaults to 1 when nothing is stored; any value outside 0 to 3 falls through to the
            // same host as case 1.
            int debugServer = NovelLightPreference.getInstance().getInt(NovelLightPreference.DEBUG_SERVER, 1);
            switch (debugServer) {
                case 0:
                    prefix = "http://10.129.232.136";
                    break;
                case 1:
                    prefix = "http://test.reader.example/light";
                    break;
                case 2:
                    prefix = "http://light.reader.example";
                    break;
                case 3:
                    // A custom address stored in preferences; it yields an empty prefix if none
                    // was saved.
                    prefix = NovelLightPreference.getInstance().getString(NovelLightPreference.DEBUG_SERVER_ADDR, "");
                    break;
                default:
                    prefix = "http://test.reader.example/light";
                    break;
            }
        } else {
            prefix = "http://www.reader.example/light/";
        }
        return prefix;
    }

}
