/*
 * Base class for ERP task facades. Subclasses supply the ERP code, and getBillReturnJson flattens
 * bill data into a JSON object of property names to values.
 */
package kd.ssc.task.ierp;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;

/**
 * 任务接口的基类
 */
public abstract class TaskFacadeImpl {

    /**
     * @return 对接的ERP编码
     */
    protected abstract String getErpNumber();

    /**
     * 审批时回传ERP的单据Json: 单据ID、是否同意, 以及单据数据（不为空时）的各属性
     */
    protected String getBillReturnJson(DynamicObject bizData, String billId, boolean isPass) {
        Map<String, Object> billMap = new HashMap<>(16);
        if (bizData != null) {
            // Every property of the bill's entity type is copied, even when its value is null.
            for (String property : bizData.getDataEntityType().getProperties()) {
                billMap.put(property, bizData.get(property));
            }
        }
        // billId and isPass are written last, so they replace any bill property of the same name;
        // a null bizData gives just these two keys.
        billMap.put("billId", billId);
        billMap.put("isPass", isPass);
        return SerializationUtils.toJsonString(billMap);
    }
}
