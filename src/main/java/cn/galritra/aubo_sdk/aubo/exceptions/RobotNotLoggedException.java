package cn.galritra.aubo_sdk.aubo.exceptions;

/**
 * Raised when a robot or axis interface is asked for before login has registered its name.
 */
public class RobotNotLoggedException extends RobotException {

    public RobotNotLoggedException(String message) {
        super(message);
    }
}
