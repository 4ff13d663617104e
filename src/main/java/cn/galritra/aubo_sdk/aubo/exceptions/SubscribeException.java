package cn.galritra.aubo_sdk.aubo.exceptions;

/**
 * Raised when an RTDE subscription cannot be set up or cancelled.
 */
public class SubscribeException extends RobotException {

    public SubscribeException(String message) {
        super(message);
    }
}
