// Stand-in for the Umeng social SDK's error (com.umeng.socialize.exception).
package com.umeng.socialize.exception;

public class SocializeException extends RuntimeException {
}
