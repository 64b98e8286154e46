/*
 * Checked exception carrying a BillingResult. Every constructor ends in the (BillingResult,
 * Exception) one, which uses the result's message as the exception message and keeps the result
 * for getError.
 */
package dyna.logix.bookmarkbubbles.util;

public class CodedException extends Exception {
    BillingResult error;       
    
    public CodedException(BillingResult error){
        this(error, null);
    }
    public CodedException(int code, String msg){
        this(new BillingResult(code, msg));
    }
    public BillingResult getError() { return error; }
    public CodedException(BillingResult error, Exception ex){
        super(error.getMessage(),ex);
        this.error = error;        
    }
    public CodedException(int code, String msg, Exception ex){
        this(new BillingResult(code, msg), ex);
    }
}
