package cn.galritra;

/**
 * Holds plain data classes only. Fields are public and unchecked, so null or empty values pass
 * through as given.
 */
public class AuboBridgeData {

    public static class ActivityData {
        public String url;
        public String title;
    }

    public static class JSPostData {
        public int code;
        public String data;
        public String id;
        public String action;
        public String response;
    }

    /**
     * Generic envelope where data carries a payload of type T, so one class serves every action.
     */
    public static class BodyData<T> {
        public String action;
        public T data;
        public String response;
    }

    public static class Data {
        public String authorization;
        public String deviceId;
        public String userId;
        public String appId;
        public int code;


    }


    //原生主动推送公共接口返回类
    public static class SourceChannelInfo {
        //原生渠道回传原始数据
        public String sourceInfo;

        public SourceChannelInfo(String sourceInfo) {
            this.sourceInfo = sourceInfo;
        }
    }




    /*
        --------------------------------------------- Apps Data Class ----------------------------------------------------
         */
    public static class DownloadInfo {
        public String url;
        public String path;
        public String httpMethod;
        public String timestamp;
    }

    /**
     * status holds one of the DOWNLOAD_STATUS_* codes, 1 to 4. download and total are byte counts,
     * for example 512 of 2048 bytes.
     */
    public static class DownloadStatus {
        // 下载状态常量，分别表示开始、下载中、下载成功和下载失败
        public static final int DOWNLOAD_STATUS_START = 1; // 开始下载
        public static final int DOWNLOAD_STATUS_DOWNLOADING = 2; // 下载中
        public static final int DOWNLOAD_STATUS_SUCCESS = 3; // 下载成功
        public static final int DOWNLOAD_STATUS_FAILED = 4;   // 下载失败

        // 下载状态
        public int status;
        // 已下载字节数
        public long download;
        // 总共下载的字节数
        public long total;
        // 时间戳
        public String timestamp;
    }

    /**
     * reqMiss starts at zero for each new instance, and nothing in this class changes it.
     */
    public static class DeviceInfoByUDP {
        //设备名称
        public String name;
        //设备 IP
        public String ip;
        //设备序列号
        public String serverId;
        //设备 ID
        public String id;
        // 运行模式
        public String runStatus;

        public String interfaceVersion;
        //连接状态
        public int status;

        //UDP请求未响应次数
        public int reqMiss = 0;
    }
}
