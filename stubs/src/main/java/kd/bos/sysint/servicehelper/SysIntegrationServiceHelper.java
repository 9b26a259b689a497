// Stand-in of the platform: the mapping of this platform's ids to an external system's, from its table sys_integration.
package kd.bos.sysint.servicehelper;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.db.DB;

public class SysIntegrationServiceHelper {

    /** {@code id}: the external id of the internal one; null where there is no mapping. */
    public static Map<String, String> getExternalData(long systemId, String entity, String internalId, String a, String b) {
        return find("externalid", "internalid", systemId, entity, internalId);
    }

    /** {@code id}: the internal id of the external one; null where there is no mapping. */
    public static Map<String, String> getInternalData(long systemId, String entity, String externalId, String a, String b) {
        return find("internalid", "externalid", systemId, entity, externalId);
    }

    private static Map<String, String> find(String wanted, String known, long systemId, String entity, String id) {
        List<Map<String, Object>> rows = DB.query("select " + wanted + " from sys_integration where systemid = ? and entity = ? and "
                + known + " = ?", Arrays.asList(systemId, entity, id));
        return rows.isEmpty() ? null : Collections.singletonMap("id", String.valueOf(rows.get(0).get(wanted)));
    }
}
