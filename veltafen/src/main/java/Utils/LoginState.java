package Utils;

/**
 * The outcome of a device login.
 */
public enum LoginState {
    LOGIN_OK,
    LOGIN_WRONG_PASSWORD,
    LOGIN_CONNECTION_TIMEOUT,
    LOGIN_DAEWEB_FOUND_BUT_SYS_XML_NOT_FOUND,
    LOGIN_INVALID_KEY_NUMBER
}
