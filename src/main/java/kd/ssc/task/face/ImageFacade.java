/*
 * Declares the image calls the task platform makes on an external system: a viewing address, a
 * readiness check, and starting or cancelling a rescan.
 */
package kd.ssc.task.face;

import java.math.BigInteger;

/**
 * 影像接口
 */
public interface ImageFacade {

    String viewPhoto(BigInteger jobID, String handlerID, boolean allowRescan);

    boolean isImageReady(String extendERPId, String barCodeID);

    void imageRescan(String imageNumber, String billid, String operatorid, String operation) throws Exception;

    void cancelReScan(String imageNumber, String billid, String operatorid, String operation) throws Exception;
}
