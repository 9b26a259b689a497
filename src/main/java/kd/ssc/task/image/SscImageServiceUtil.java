/*
 * Looks up the current user's mapped EAS user through system integration and returns it in a
 * one-entry map under the key EASuserID.
 */
package kd.ssc.task.image;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.sysint.servicehelper.SysIntegrationServiceHelper;

/**
 * 影像服务辅助类
 */
public class SscImageServiceUtil {

    /**
     * @return 当前用户对应的EAS用户ID, 键为EASuserID（没有映射时为空）
     */
    public static Map<String, String> NextToEAS() {
        Map<String, String> easUser = SysIntegrationServiceHelper.getExternalData(1L, "bos_user", RequestContext.get().getUserId(), null, null);
        Map<String, String> result = new HashMap<>(1);
        // The key is always present, and its value is null when there is no mapping, so callers
        // must test the value, not the key.
        result.put("EASuserID", easUser == null ? null : easUser.get("id"));
        return result;
    }
}
