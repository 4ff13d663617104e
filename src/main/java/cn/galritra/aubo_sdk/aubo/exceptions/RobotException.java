package cn.galritra.aubo_sdk.aubo.exceptions;

/**
 * Raised by the SDK when the controller refuses a call or the client is not in a state to make
 * it. The message is the controller's own text when the controller answered with an error.
 */
public class RobotException extends Exception {

    public RobotException(String message) {
        super(message);
    }
}
