/*
 * Builds browser addresses into the configured EAS portal. casEasUrl puts an already encoded
 * target into the portal's single sign-on address. buildEasWFUrl encodes the bill id into the
 * workflow flowchart address, then encodes that whole address again and passes it to casEasUrl as
 * the redirect.
 */
package kd.ssc.task.formplugin.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import kd.bos.form.IFormView;
import kd.ssc.task.eas.EASConfig;
import kd.ssc.task.eas.EasUrlSecurityUtil;

/**
 * EAS单点登录与流程图地址
 */
public class ViewFlowchartUtil {

    /**
     * @param redirectUrl 已编码的跳转地址
     * @return 配置的EAS上的单点登录地址, 登录后跳转到redirectUrl
     */
    public static String casEasUrl(IFormView view, String redirectUrl) {
        EASConfig eas = EASConfig.getConfig();
        // redirectUrl is appended unchanged, so callers must encode it first.
        return EasUrlSecurityUtil.buildUrl(eas.getIP(), eas.getPort(), "/portal/sso?redirectUrl=" + redirectUrl);
    }

    /**
     * @return 单据的EAS工作流流程图地址（经单点登录）
     */
    public static String buildEasWFUrl(String billID) {
        EASConfig eas = EASConfig.getConfig();
        try {
            String flowchart = EasUrlSecurityUtil.buildUrl(eas.getIP(), eas.getPort(), "/portal/workflow/flowchart?billId=" + URLEncoder.encode(billID, "UTF-8"));
            // The second encoding is needed because the flowchart address has its own ?billId=
            // query; left unencoded, its ? and = would mix into the sign-on query.
            return casEasUrl(null, URLEncoder.encode(flowchart, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            // Java always supports UTF-8, so this branch is not expected to run.
            throw new IllegalStateException(e);
        }
    }
}
