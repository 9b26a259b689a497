// Stand-in of the ERP (EAS): its shared-service task centre service.
package easstub;

import java.util.Map;

public class WSSSCTaskCenterBaseSeviceFacade {

    public String imageRescan(String context, String imageNumber, String billId, String easUserId) {
        EasStub.call("imageRescan", true, context, imageNumber, billId, easUserId);
        return setImageState(billId, "rescan", imageNumber, easUserId);
    }

    public String imageCancelRescan(String context, String imageNumber, String billId, String easUserId) {
        EasStub.call("imageCancelRescan", true, context, imageNumber, billId, easUserId);
        return setImageState(billId, "normal", imageNumber, easUserId);
    }

    private String setImageState(String billId, String state, String imageNumber, String easUserId) {
        Map<String, Object> bill = EasStub.entry("bills", billId);
        bill.put("imageState", state);
        bill.put("imageNumber", imageNumber);
        bill.put("imageOperator", easUserId);
        return state;
    }
}
