// Stand-in of the ERP (EAS): its multi-approval service.
package easstub;

public class MultiapproveOpertationWebService {

    /** The assignment's performer becomes the person. */
    public void updateAssignmentPerformer(String solution, String dataCenter, String assignId, String personId) {
        EasStub.call("updateAssignmentPerformer", false, solution, dataCenter, assignId, personId);
        EasStub.entry("assignments", assignId).put("performer", personId);
    }
}
