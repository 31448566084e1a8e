/*
 * An IOException whose cause is kept, so a SecurityException can travel through IOException-only
 * failure paths.
 */
package okhttp3;

import java.io.IOException;

public class SecurityIOWrapperException extends IOException {
    public SecurityIOWrapperException(String message, Throwable cause) {
        super(message, cause);
    }

    public SecurityIOWrapperException(Throwable cause) {
        super(cause);
    }
}
