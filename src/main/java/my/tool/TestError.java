/*
 * Turns a compiler "stray" character error in a message into a hint to retype with the input
 * method set to English.
 */
package my.tool;

/**
 * 对输入程序中的常见问题进行检测
 */
public class TestError {
    /**
     * 输入法中英文状态出现的错误
     *
     * @param message 错误信息
     */
    public static String isError(String message) {
        if (message.contains("error: stray '\\")) {
            return "存在非法符号,输入法切换英文状态重新输入\n错误消息：\n";
        }
        // Null means the message matched no known problem.
        return null;
    }
}
