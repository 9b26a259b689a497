/*
 * Builds KDException objects for task errors by wrapping a code and a message in an ErrorCode,
 * with message arguments passed through. The second form also keeps the underlying cause.
 */
package kd.ssc.exception;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;

/**
 * 构造任务模块的业务异常
 */
public class TaskKDExcetptionUtil {

    public static KDException createKDException(String code, String message, Object[] args) {
        return new KDException(new ErrorCode(code, message), args);
    }

    public static KDException createKDException(Throwable cause, String code, String message, Object[] args) {
        return new KDException(cause, new ErrorCode(code, message), args);
    }
}
