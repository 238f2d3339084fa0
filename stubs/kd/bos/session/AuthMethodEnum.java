// Stand-in for the host platform's ways a session was authorized.
package kd.bos.session;

public enum AuthMethodEnum {
    GUEST_AUTH_CODE, GUEST_KDEDCBA
}
