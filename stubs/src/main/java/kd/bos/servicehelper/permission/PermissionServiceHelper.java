// Stand-in of the platform: a user's permitted organisations, from its table perm_userorg.
package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.db.DB;

public class PermissionServiceHelper {

    public static List<Long> getUserOrgs(long userId) {
        List<Long> orgs = new ArrayList<>();
        for (Map<String, Object> row : DB.query("select orgid from perm_userorg where userid = ?",
                new ArrayList<>(Collections.singletonList((Object) userId)))) {
            orgs.add(((Number) row.get("orgid")).longValue());
        }
        return orgs;
    }
}
