// Stand-in for the host platform: an error of the platform, with its error code; the message is the code's
// message, formatted with the arguments.
package kd.bos.exception;

public class KDException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public KDException(Throwable cause, ErrorCode errorCode, Object... args) {
		super(args.length == 0 ? errorCode.getMessage() : String.format(errorCode.getMessage(), args), cause);
	}
}
