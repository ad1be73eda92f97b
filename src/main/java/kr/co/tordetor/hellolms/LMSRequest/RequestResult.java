/*
 * Package-visible holder for a request's error flag, message, message code and count.
 */
package kr.co.tordetor.hellolms.LMSRequest;

public class RequestResult {

    boolean isError;
    String message;
    String messageCode;
    int count;

}
