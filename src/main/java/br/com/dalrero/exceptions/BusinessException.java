/*
 * Unchecked exception carrying a message, a cause, or both, so callers need not declare it.
 */
package br.com.dalrero.exceptions;

public class BusinessException extends RuntimeException {

	private static final long serialVersionUID = 8963284083138679488L;

	public BusinessException(String exceptionMsg) {
	    super(exceptionMsg);
	  }

	public BusinessException(Throwable cause) {
	    super(cause);
	  }

	  public BusinessException(String exceptionMsg, Throwable cause) {
	    super(exceptionMsg, cause);
	  }
}
