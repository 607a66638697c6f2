/*
 * Builds one ad tracking report and sends it: Builder collects a send-type id, one URL or a list
 * of URLs, click coordinates, a video play position and a callback, and build() turns them into a
 * ReportRule whose unset coordinates become -999. sendReportTrack() then runs each URL through the
 * three macro replacers in a fixed order (play time, click coordinates, timestamps) and puts the
 * result at the head of the HttpUtil queue. Results come back through a TaskEntity listener, which
 * only reacts when the returned task id equals this rule's sendTypeId.
 */
package com.prilador.sdk.report;

import com.joomob.b.b;
import com.prilador.sdk.ClickParser;
import com.prilador.sdk.interf.MacroReplace;
import com.prilador.sdk.net.HttpUtil;
import com.prilador.sdk.net.TaskEntity;
import com.prilador.sdk.utils.SDKLog;
import com.prilador.sdk.utils.Utils;

import java.util.ArrayList;

public class ReportRule implements MacroReplace {
    /**
     * Serves both as the HTTP task id and as the key that getSendTyepString maps to a log label;
     * -1 means Builder.sendTypeId was never called.
     */
    final int sendTypeId;
    b onSendReportListener;
    /**
     * Set once in the constructor; when true the list is sent and url is ignored.
     */
    private boolean isArray;
    /**
     * Coordinates substituted into every URL; a builder value of exactly 0 is stored as -999, so a
     * real touch at 0 cannot be told apart from no touch.
     */
    private final float dx, dy, ux, uy;
    private final ArrayList<String> arrayList;
    private final String url;
    private final int currentPosition;

    private ReportRule(Builder builder) {
        // Example: ClickXY(0, 30.5f, 0, 40f) yields dx=-999, dy=30.5, ux=-999, uy=40.
        if (builder.dx == 0) {//若没设置，则给默认值为-999
            dx = -999;
        } else {
            dx = builder.dx;
        }
        if (builder.dy == 0) {
            dy = -999;
        } else {
            dy = builder.dy;
        }
        if (builder.ux == 0) {
            ux = -999;
        } else {
            ux = builder.ux;
        }
        if (builder.uy == 0) {
            uy = -999;
        } else {
            uy = builder.uy;
        }
        if (builder.mOnSendReportListener != null) {
            this.onSendReportListener = builder.mOnSendReportListener;
        }
        // Only logs; the rule is still built and sent with id -1.
        if (builder.sendTypeId == -1) {
            SDKLog.d(this.getClass().getName() + "sendTypeId is err, value -1 ");
        }
        sendTypeId = builder.sendTypeId;

        // A non-empty list takes priority over url, so a null or empty list falls back to
        // single-URL mode.
        if (builder.arrayList != null && !builder.arrayList.isEmpty()) {
            isArray = true;
            arrayList = builder.arrayList;
        } else {
            arrayList = new ArrayList<>();
        }

        // In list mode url is copied as given, even if null, because it is never sent.
        if (!isArray && Utils.stringIsEmpty(builder.url)) {
            SDKLog.d(this.getClass().getName() + "url == null");
            url = "";
        } else {
            url = builder.url;
        }
        currentPosition = builder.currentPosition;
    }

    /**
     * replace {_PLAYMSEC_} 当广告为视频时，需将视频播放的时间（毫秒）替换到上报中的 {_PLAYMSEC_}
     *
     * @param url      广告上报url
     * @param playMsec 视频播放时间，单位为毫秒
     * @return replaced url
     */
    @Override
    public String replacePlayMsec(String url, String playMsec) {
        try {
            // Substitutes the play time only when it is non-empty and the marker exists; sendTrack
            // always passes at least "0", since currentPosition defaults to 0.
            if (!Utils.stringIsEmpty(playMsec) && url.contains("{_PLAYMSEC_}")) {
                url = url.replace("{_PLAYMSEC_}", playMsec);
                SDKLog.d("replace {_PLAYMSEC_} success  -->url:" + url);
            } else {
                SDKLog.i("no {_PLAYMSEC_}");
            }
        } catch (Throwable e) {
            SDKLog.e("replacePlayMsec err");
        }
        return url;
    }

    /**
     * replace click xy, __DWXY__, __UPXY__,IT_CLK_PNT_DOWN_X, IT_CLK_PNT_DOWN_Y, IT_CLK_PNT_UP_X, IT_CLK_PNT_UP_Y
     *
     * @param url 广告上报url
     * @param dx  down x point
     * @param dy  down y point
     * @param ux  up   x point
     * @param uy  up   y point
     * @return replaced url
     */
    @Override
    public String replaceClickXY(String url, float dx, float dy, float ux, float uy) {
        try {
            // Both markers must be present; if only one is, neither is replaced. Example: dx=12.5,
            // dy=30.0 turns __DWXY__ into "12.5x30.0".
            if (url.contains("__DWXY__") && url.contains("__UPXY__")) {
                // replaceAll reads the first argument as a regex, which works here because these
                // marker names hold no regex metacharacters.
                url = url.replaceAll("__DWXY__", dx + "x" + dy);
                url = url.replaceAll("__UPXY__", ux + "x" + uy);
                SDKLog.d("replace __DWXY__ success  -->url:" + url);
            } else {
                SDKLog.i("no __DWXY__ ");
            }
        } catch (Throwable e) {
            SDKLog.d("replace __DWXY__ err");
        }

        try {
            // All four IT_CLK_PNT markers are required; each receives the bare float text, e.g.
            // -999.0 for an unset coordinate.
            if (url.contains("IT_CLK_PNT_DOWN_X") && url.contains("IT_CLK_PNT_DOWN_Y") && url.contains("IT_CLK_PNT_UP_X") && url.contains("IT_CLK_PNT_UP_Y")) {
                url = url.replaceAll("IT_CLK_PNT_DOWN_X", dx + "");
                url = url.replaceAll("IT_CLK_PNT_DOWN_Y", dy + "");
                url = url.replaceAll("IT_CLK_PNT_UP_X", ux + "");
                url = url.replaceAll("IT_CLK_PNT_UP_Y", uy + "");
                SDKLog.d("replace IT_CLK_PNT_*** success  -->url:" + url);
            } else {
                SDKLog.i("no IT_CLK_PNT_***:");
            }
        } catch (Throwable e) {
            SDKLog.e("replace IT_CLK_PNT_*** err");
        }

        return url;
    }

    /**
     * replace __TMS__, __TMMS__
     *
     * @param url 广告上报url
     * @return replaced url
     */
    @Override
    public String replaceTMS(String url) {
        // One clock reading feeds both markers so __TMS__ and __TMMS__ describe the same instant.
        long currentTimeMillis = 0;
        try {
            currentTimeMillis = System.currentTimeMillis();
            if (url.contains("__TMS__")) {
                url = url.replace("__TMS__", currentTimeMillis + "");
            } else {
                SDKLog.i("no __TMS__" + "  -->url:" + url);
            }
        } catch (Throwable e) {
            SDKLog.e("replace __TMS__ err" + "  -->url:" + url);
            // Returning here skips the __TMMS__ step, so a failure in the first block leaves both
            // markers unreplaced.
            return url;
        }

        try {
            if (url.contains("__TMMS__")) {
                // Integer division drops the milliseconds: 12345 ms becomes 12.
                url = url.replace("__TMMS__", currentTimeMillis / 1000 + "");
            } else {
                SDKLog.i("no __TMMS__");
            }
        } catch (Throwable e) {
            SDKLog.e("replace __TMS__ err" + "  -->url:" + url);
        }

        return url;
    }

    /**
     * Each URL becomes its own queued request with its own timestamp; nothing is sent if the list
     * is absent and url was empty, except an empty string.
     */
    public void sendReportTrack() {
        if (isArray) {
            for (final String s : arrayList) {
                sendTrack(s);
            }
        } else {
            sendTrack(url);
        }
    }

    private void sendTrack(final String s) {
        try {
            SDKLog.d("sendType:" + getSendTyepString(sendTypeId) + "  url:" + s);
            //上报点击坐标
            String httpUrl = replaceClickXY(replacePlayMsec(s, "" + currentPosition), dx, dy, ux, uy);
            //上报时间戳
            httpUrl = replaceTMS(httpUrl);
            // Placed at the queue head rather than the tail; the original, unreplaced URL s is
            // what the success callback later receives.
            HttpUtil.AddTaskToQueueHead(httpUrl, sendTypeId, new ClickParser(), new TaskEntity.OnResultListener() {
                @Override
                public void onResult(Object o) {
                    try {
                        TaskEntity temp = (TaskEntity) o;
                        // Results are filtered by taskId, so a TaskEntity carrying another id is
                        // logged nowhere and does not reach the callback.
                        if (temp.taskId == sendTypeId) {
                            SDKLog.d("Send Track Success " + getSendTyepString(sendTypeId) + ":" + temp.baseUrl);
                            if (onSendReportListener != null) {
                                // Called once per successful URL, so a list of three URLs can
                                // trigger it up to three times.
                                onSendReportListener.a(s);
                            }
                        }
                    } catch (Throwable e) {
                        SDKLog.d("Send Track Success But onResult Parser Err :" + e.getMessage());
                    }
                }

                @Override
                public void onError(Object o) {
                    try {
                        TaskEntity temp = (TaskEntity) o;
                        // Errors are only logged; the callback is not told about failures.
                        if (temp.taskId == sendTypeId) {
                            SDKLog.d("Send Track onError :" + getSendTyepString(sendTypeId) + " erromsg--> " + temp.errorMsg);
                        }
                    } catch (Throwable e) {
                        SDKLog.d("Send Track onError But onError Parser Err :" + e.getMessage());
                    }
                }
            });
        } catch (Throwable e) {
            SDKLog.d("Send Track Err :" + e.getMessage());
        }
    }

    /**
     * Maps the ids 523 through 533 (529 excluded) to labels used only in log lines; any other id,
     * including the default -1, yields "send type err".
     */
    public String getSendTyepString(int sendTypeId) {

        String msg;

        if (sendTypeId == 523) {
            msg = "SEND_TYPE_IMP";
        } else if (sendTypeId == 524) {
            msg = "SEND_TYPE_CLICK";
        } else if (sendTypeId == 525) {
            msg = "SEND_TYPE_VS";
        } else if (sendTypeId == 526) {
            msg = "SEND_TYPE_VI";
        } else if (sendTypeId == 527) {
            msg = "SEND_TYPE_VC";
        } else if (sendTypeId == 528) {
            msg = "SEND_TYPE_ENDCARD_VC";
        } else if (sendTypeId == 530) {
            msg = "SEND_TYPE_DF";
        } else if (sendTypeId == 531) {
            msg = "SEND_TYPE_DA";
        } else if (sendTypeId == 532) {
            msg = "SEND_TYPE_DI";
        } else if (sendTypeId == 533) {
            msg = "SEND_TYPE_UNKNOWN";
        } else {
            msg = "send type err";
        }
        return msg;
    }

    /**
     * Setters may be called in any order and each returns the same builder; build() can be called
     * repeatedly, each call yielding an independent ReportRule that shares the same list
     * reference.
     */
    public static final class Builder {
        /**
         * Defaults to -1 so the constructor can detect that no type was set.
         */
        private int sendTypeId = -1;
        /**
         * Left at 0 unless ClickXY is called, which the constructor converts to -999.
         */
        private float dx, dy, ux, uy;
        private ArrayList<String> arrayList;
        private b mOnSendReportListener;
        private String url;
        private int currentPosition;

        /**
         * @param sendTypeId 上报类型，如曝光上报SEND_TYPE_IMP、点击上报SEND_TYPE_CLICK等
         * @return ReportRule.Builder
         */
        public Builder sendTypeId(int sendTypeId) {
            this.sendTypeId = sendTypeId;
            return this;
        }

        /**
         * @param arrayList 上报url数组
         * @return ReportRule.Builder
         */
        public Builder arrayList(ArrayList<String> arrayList) {
            this.arrayList = arrayList;
            return this;
        }

        /**
         * @param currentPosition 视频播放时间，单位为毫秒
         * @return ReportRule.Builder
         */
        public Builder currentPosition(int currentPosition) {
            this.currentPosition = currentPosition;
            return this;
        }

        /**
         * @param dx 手指点击按下时候的x坐标
         * @param dy 手指点击按下时候的y坐标
         * @param ux 手指点击抬起时候的x坐标
         * @param uy 手指点击抬起时候的y坐标
         * @return ReportRule.Builder
         */
        public Builder ClickXY(float dx, float dy, float ux, float uy) {
            this.dx = dx;
            this.dy = dy;
            this.ux = ux;
            this.uy = uy;
            return this;
        }

        /**
         * @param url 广告上报url
         * @return ReportRule.Builder
         */
        public Builder url(String url) {
            this.url = url;
            return this;
        }

        /**
         * Performs all defaulting and validation in the ReportRule constructor; nothing here
         * throws for missing fields.
         */
        public ReportRule build() {
            return new ReportRule(this);
        }

        /**
         * @param mOnSendReportListener 广告上报监听接口
         * @return ReportRule.Builder
         */
        public Builder setRequestListener(b mOnSendReportListener) {
            this.mOnSendReportListener = mOnSendReportListener;
            return this;
        }
    }
}
