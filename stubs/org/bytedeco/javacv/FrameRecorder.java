// Stand-in for JavaCV's FrameRecorder on Arm, where JavaCV 0.9 has no natives. Pure Java.
package org.bytedeco.javacv;

/**
 * Declares no abstract methods, unlike JavaCV's FrameRecorder.
 */
public abstract class FrameRecorder {
    public static class Exception extends java.lang.Exception {
        public Exception(String message) { super(message); }
        public Exception(String message, Throwable cause) { super(message, cause); }
    }
}
