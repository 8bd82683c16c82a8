// Stand-in for the host platform: a business error; its message reaches the user.
package kd.bos.exception;

public class KDBizException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public KDBizException(String message) {
		super(message);
	}

	public KDBizException(Throwable cause, ErrorCode errorCode, Object... args) {
		super(args.length == 0 ? errorCode.getMessage() : String.format(errorCode.getMessage(), args), cause);
	}
}
